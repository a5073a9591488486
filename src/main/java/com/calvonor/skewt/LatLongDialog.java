/*
 * Shows a dialog for entering a named latitude/longitude location and a data-source model, and
 * saves the choice to the default shared preferences when OK is pressed. onCreateDialog builds the
 * view and pre-fills it either from the current MyUtils.DataSource or from the saved default
 * model. The map button goes through GPSPermissionGateActivity when location permission is
 * missing, then StartMap launches MapLatLongPicker. onActivityResult receives both results: it
 * passes a granted permission on to StartMap and writes a picked point back into the text fields
 * as degrees, minutes and seconds. OnOK reads the widgets, so it relies on onCreateDialog having
 * assigned them.
 */
package com.calvonor.skewt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class LatLongDialog extends DialogFragment implements View.OnClickListener
{
    // TRUE = Load Defaults, FALSE = Load Saved
    boolean LoadDefaults = false;

    EditText Lat;
    EditText Long;
    EditText Name;
    Spinner Model;
    ImageButton LLPicker;
    /**
     * These request codes tell apart the two activities whose results both arrive in
     * onActivityResult.
     */
    static final int PICK_LATLNG_REQUEST=1;
    static final int GPS_PERMISSION=2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.graphdata_latlong, null);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK is the only path that writes preferences; the Cancel listener below does
                // nothing, so the dialog just closes.
                OnOK();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle(getString(R.string.LatLong));

        // Find Widgets
        Name = (EditText) view.findViewById(R.id.name);
        Lat = (EditText) view.findViewById(R.id.latitude);
        Long = (EditText) view.findViewById(R.id.longitude);
        Model = (Spinner) view.findViewById(R.id.dataSource);
        LLPicker = (ImageButton) view.findViewById(R.id.map);
        LLPicker.setOnClickListener(this);

        // In defaults mode all three text fields come from the current location; otherwise only
        // the spinner is set and the fields keep whatever the layout supplies.
        if (LoadDefaults) {
            Name.setText(MyUtils.DataSource.Airport.DisplayName);
            Lat.setText(LocationTag.FormatLatitude(MyUtils.DataSource.Airport.Latitude));
            Long.setText(LocationTag.FormatLongitude(MyUtils.DataSource.Airport.Longitude));
            // Find Default model and init
            String[] resArray = getResources().getStringArray(R.array.dataSourceValues);
            int n = 0;
            // The spinner position is taken as the index in dataSourceValues; if no value matches,
            // the spinner keeps its initial selection.
            for (String s : resArray) {
                if (s.equals(MyUtils.DataSource.WeatherModel)) {
                    Model.setSelection(n);
                    break;
                }
                n++;
            }
        }
        else {
            // Find saved model and init
            String[] resArray= getResources().getStringArray(R.array.dataSourceValues);
            SharedPreferences sharedPref
                    = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String defS=sharedPref.getString("prefDefaultDataSource", "");
            int n=0;
            for (String s:resArray) {
                if (s.equals(defS))
                {
                    Model.setSelection(n);
                    break;
                }
                n++;
            }
        }

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.map) {
            // Without location permission the gate activity runs first, and its RESULT_OK result
            // reopens the map through onActivityResult.
            if (!GPSPermissionGateActivity.HasPermission(getContext())) {
                Intent intent = new Intent(getContext(), GPSPermissionGateActivity.class);
                startActivityForResult(intent, GPS_PERMISSION);
            } else
                StartMap();
        }
    }

    private void StartMap()
    {
        Intent intent = new Intent(getActivity(), MapLatLongPicker.class);

        // pick up coordinates of center for map
        String LatStr=Lat.getText().toString();
        String LongStr=Long.getText().toString();
        // If either field is blank, both coordinates are sent as NaN so the picker starts without
        // a marker; otherwise text such as N40°01'30" is parsed to 40.025.
        if (LatStr.isEmpty() || LongStr.isEmpty())
        {
            intent.putExtra("latitude",Double.NaN);
            intent.putExtra("longitude",Double.NaN);
        }
        else
        {
            intent.putExtra("latitude",LocationTag.ParseLatOrLong(LatStr));
            intent.putExtra("longitude",LocationTag.ParseLatOrLong(LongStr));
        }

        startActivityForResult(intent, PICK_LATLNG_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two request codes are checked independently, and each branch acts only on its own
        // code with RESULT_OK.
        if ((requestCode == GPS_PERMISSION) && (resultCode == Activity.RESULT_OK))
            StartMap();

        // Check which request we're responding to
        if ((requestCode == PICK_LATLNG_REQUEST) && (resultCode == Activity.RESULT_OK)) {
            // Put in string
            Lat.setText(LocationTag.FormatLatitude(data.getDoubleExtra("latitude", Double.NaN)));
            Long.setText(LocationTag.FormatLongitude(data.getDoubleExtra("longitude", Double.NaN)));
        }
    }

    void OnOK()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor Editor=sharedPref.edit();
        // Assumes the spinner entries are in the same order as dataSourceValues, so the selected
        // position indexes straight into that array.
        int n=Model.getSelectedItemPosition();
        String[] resArray= getResources().getStringArray(R.array.dataSourceValues);
        Editor.putString("prefInputMethod","LatLong");
        Editor.putString("prefName",Name.getText().toString());
        // Latitude and longitude are stored as the text in the fields, not as parsed numbers.
        Editor.putString("prefLatitude",Lat.getText().toString());
        Editor.putString("prefLongitude",Long.getText().toString());
        Editor.putString("prefDataSource",resArray[n]);
        // Saving the model as the default as well means the next non-default opening of this
        // dialog preselects it.
        Editor.putString("prefDefaultDataSource", resArray[n]);
        // Choosing a new location resets the day offset to zero.
        Editor.putInt("prefDayOffset",0);
        Editor.apply();
    }
}
