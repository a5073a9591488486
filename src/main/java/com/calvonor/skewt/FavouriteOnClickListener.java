/*
 * Toggles the deletion tag of one entry in Favourites.DataSources when its row icon is tapped, and
 * redraws the icon to match.
 */
package com.calvonor.skewt;

import android.view.View;
import android.widget.ImageView;

class FavouriteOnClickListener implements View.OnClickListener {

    int FavIndex;
    /**
     * True only for index 0, the slot where the current data source is inserted when it is not yet
     * a favourite; while tagged, such an entry shows a plus instead of an empty star.
     */
    boolean UsePlus;

    public FavouriteOnClickListener(int index, View icon) {
        FavIndex = index;
        UsePlus = (index == 0);
        SetIcon(icon);
    }

    @Override
    public void onClick(View v) {
        Favourites.DataSources.get(FavIndex).TagForDeletion = !Favourites.DataSources.get(FavIndex).TagForDeletion;
        SetIcon(v);
    }

    /**
     * Tagged entries show the plus or the empty star, and untagged ones a filled star; once index
     * 0 has been untagged it behaves like any other favourite.
     */
    void SetIcon(View icon) {
        if (Favourites.DataSources.get(FavIndex).TagForDeletion) {
            if (UsePlus)
                ((ImageView) icon).setImageResource(R.drawable.ic_action_new);
            else
                ((ImageView) icon).setImageResource(R.drawable.ic_action_star_off);
        } else {
            ((ImageView) icon).setImageResource(R.drawable.ic_action_star);
            //subsequent clicks will simply toggle
            if (FavIndex == 0) UsePlus = false;
        }
    }

}
