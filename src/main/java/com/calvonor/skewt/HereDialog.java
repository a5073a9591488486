/*
 * Shows the device's GPS position in a dialog and, on OK, saves it as the lat/long location, with
 * the chosen data source, in the default shared preferences. onCreateDialog inflates the layout
 * and preselects the spinner from prefDefaultDataSource. It then either starts the permission gate
 * activity for a result, or looks up the position at once. onActivityResult resumes the lookup
 * when the gate answers OK. FindPosition passes the last known fix through onLocationChanged and
 * asks for one update when there is none, and each fix is kept in Position and shown. onDestroy
 * stops the update request.
 */
package com.calvonor.skewt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

// The device's GPS position as the current location
public class HereDialog extends DialogFragment implements LocationListener {
    /**
     * The inflated dialog layout. onLocationChanged and OnOK find their views in it, so it is set
     * before FindPosition can run.
     */
    View v;
    /**
     * The latest GPS fix. It stays null until one arrives, and OnOK writes nothing while it is
     * null.
     */
    Location Position = null;
    /**
     * Request code for the permission gate, checked again in onActivityResult.
     */
    static final int GPS_PERMISSION = 2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        v = inflater.inflate(R.layout.graphdata_here, null);

        builder.setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        OnOK();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setTitle(getString(R.string.Here));

        Spinner spinner = (Spinner) v.findViewById(R.id.dataSource);
        String[] values = getResources().getStringArray(R.array.dataSourceValues);
        String DefaultValue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("prefDefaultDataSource", "");
        // Spinner positions are taken to follow the order of dataSourceValues, which OnOK also
        // relies on. When no value matches, no selection is made and the spinner keeps its first
        // item.
        int index = 0;
        for (String value : values) {
            if (value.equals(DefaultValue)) {
                spinner.setSelection(index);
                break;
            }
            index++;
        }

        // Without permission the gate activity runs first, and the lookup waits for its result.
        if (!GPSPermissionGateActivity.HasPermission(getContext()))
            startActivityForResult(new Intent(getContext(), GPSPermissionGateActivity.class), GPS_PERMISSION);
        else
            FindPosition();

        return builder.create();
    }

    // The last GPS fix, or one update asked for when there is none
    private void FindPosition() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation can give null, which onLocationChanged ignores, so Position stays
        // null.
        onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        // One update is asked for only when there is no cached fix. With a null looper its
        // callback comes on the calling thread's looper.
        if (Position == null)
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the gate answers anything but OK, Position stays null and OK stores nothing.
        if ((requestCode == GPS_PERMISSION) && (resultCode == Activity.RESULT_OK))
            FindPosition();
    }

    // A dialog closed before its fix stops waiting for it
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        Position = location;
        ((TextView) v.findViewById(R.id.location)).setText(String.format("%s,%s",
                LocationTag.FormatLatitude(location.getLatitude()), LocationTag.FormatLongitude(location.getLongitude())));
    }

    void OnOK() {
        if (Position == null)
            return;

        SharedPreferences.Editor Editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The selected position indexes the value array, so position 2 stores the third value.
        int n = ((Spinner) v.findViewById(R.id.dataSource)).getSelectedItemPosition();
        String[] resArray = getResources().getStringArray(R.array.dataSourceValues);
        // Lat/long input with an empty name makes the stored coordinates the location.
        Editor.putString("prefInputMethod", "LatLong");
        Editor.putString("prefName", "");
        Editor.putString("prefLatitude", LocationTag.FormatLatitude(Position.getLatitude()));
        Editor.putString("prefLongitude", LocationTag.FormatLongitude(Position.getLongitude()));
        Editor.putString("prefDataSource", resArray[n]);
        // Also saved as the default, so the next dialog preselects the same source.
        Editor.putString("prefDefaultDataSource", resArray[n]);
        Editor.putInt("prefDayOffset", 0);
        Editor.apply();
    }
}
