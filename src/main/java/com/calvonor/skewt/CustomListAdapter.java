/*
 * Drives a navigation list whose rows are, in order: the current data source, a New header,
 * Airport ID, an optional Waypoint row, an optional Here row, Lat/Long, a Favourites header, then
 * one row per entry in Favourites.DataSources. getCount and getView must agree on that order,
 * which the static MainActivity.WaypointEnabled and HereEnabled flags control. getView stores
 * where the favourites start in the static FirstFavIndex, and isEnabled reads it to disable the
 * second header. The constructor may add the current source to the shared favourites list, tagged
 * for deletion.
 */
package com.calvonor.skewt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class CustomListAdapter extends ArrayAdapter<String> {
    Context context;
    /**
     * Position of the first favourite row; 7 is the value when both optional rows are shown
     * (header at 6). It is shared by every instance and only updated by getView, so isEnabled uses
     * whatever the last getView computed.
     */
    static int FirstFavIndex = 7;
    boolean ShowWeatherModel;

    String DataSourceName(GraphDataSource ds) {

        if (!ShowWeatherModel)
            return ds.ShortName();
        else
            return ds.LongName();
    }


    /**
     * Adding the current source at index 0 already tagged for deletion makes it show a plus icon
     * through FavouriteOnClickListener. Unless the user taps that icon, the tag stays set and
     * Favourites.Purge would remove the entry.
     */
    public CustomListAdapter(Context context, boolean ShowWeatherModel) {
        super(context, R.layout.drawer_list_item);
        this.context = context;
        this.ShowWeatherModel = ShowWeatherModel;
        //if currently selected DataSource isn't a favourite, push it to the list
        if (!MyUtils.DataSource.isFavourite()) {
            int index = MyUtils.DataSource.setFavourite(true);
            Favourites.DataSources.get(index).TagForDeletion = true;
        }
    }

    @Override
    public int getCount() {
        // Five fixed rows (current, two headers, Airport ID, Lat/Long), plus Here and Waypoint
        // when enabled, plus the favourites. For example, both flags on with 3 favourites gives 6
        // + 1 + 3 = 10.
        return (MainActivity.HereEnabled ? 6 : 5) + (MainActivity.WaypointEnabled ? 1 : 0) + Favourites.DataSources.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 1 is always the New header, and FirstFavIndex - 1 is the Favourites header,
        // e.g. 4 when neither optional row is shown.
        return (position != 1) && (position != (FirstFavIndex - 1));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // tag walks the fixed rows in display order and advances past an optional row only when
        // its flag is set, so each position matches at most one branch.
        int tag = 0;
        View rowView = convertView;
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        if (position == tag) {
            rowView = inflater.inflate(R.layout.drawer_list_current, parent, false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            textView.setText(DataSourceName(MyUtils.DataSource));

            textView.setText(MyUtils.DataSource.ShortName());
            ((TextView) rowView.findViewById(R.id.model)).setText(MyUtils.DataSource.WeatherModel);
        }
        tag++;

        if (position == tag) {
            rowView = inflater.inflate(R.layout.drawer_list_header, parent, false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            textView.setText(context.getString(R.string.New));
        }
        tag++;
        if (position == tag) {
            rowView = inflater.inflate(R.layout.drawer_list_airport_id, parent, false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            textView.setText(context.getString(R.string.AirportID));
        }
        tag++;
        if (MainActivity.WaypointEnabled) {
            if (position == tag) {
                rowView = inflater.inflate(R.layout.drawer_list_waypoint, parent, false);
                TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
                textView.setText("Waypoint");
            }
            tag++;
        }
        if (MainActivity.HereEnabled) {
            if (position == tag) {
                rowView = inflater.inflate(R.layout.drawer_list_here, parent, false);
                TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
                textView.setText(context.getString(R.string.Here));
            }
            tag++;
        }
        if (position == tag) {
            rowView = inflater.inflate(R.layout.drawer_list_lat_long, parent, false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            textView.setText(context.getString(R.string.LatLong));
        }
        tag++;
        if (position == tag) {
            rowView = inflater.inflate(R.layout.drawer_list_header, parent, false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            textView.setText(context.getString(R.string.Favourites));
        }

        // After the walk, tag is the Favourites header position. With both optional rows shown it
        // is 6 and favourites start at 7; with neither it is 4 and they start at 5.
        FirstFavIndex = tag + 1;

        if (position >= FirstFavIndex) {
            rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            textView.setText(Favourites.DataSources.get(position - FirstFavIndex).ShortName());
            ((TextView) rowView.findViewById(R.id.model)).setText(Favourites.DataSources.get(position - FirstFavIndex).WeatherModel);

            ImageView icon = ((ImageView) rowView.findViewById(R.id.icon));
            // Each favourite icon gets a listener bound to its index in Favourites.DataSources,
            // and tapping it toggles that entry's deletion tag.
            icon.setOnClickListener(new FavouriteOnClickListener(position - FirstFavIndex, icon));
        }

        return rowView;
    }
}
