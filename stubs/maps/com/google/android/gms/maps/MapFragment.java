// Stands in for Google's MapFragment (Maps SDK for Android, not served here):
// a framework Fragment whose view is a blank clickable View; it owns one stand-in
// GoogleMap, hands it to getMapAsync callbacks at once, and passes taps (ACTION_UP)
// on its view to that map as clicks.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        map.context = getActivity();
        callback.onMapReady(map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view here, unlike the SDK's MapFragment, which draws the map.
        View view = new View(inflater.getContext());
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    map.tap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
                    v.performClick();
                }
                return true;
            }
        });
        return view;
    }
}
