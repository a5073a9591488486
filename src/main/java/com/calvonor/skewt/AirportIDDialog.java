/*
 * Builds an OK/Cancel dialog that asks for an airport name and a data source, and on OK writes the
 * choice into the default shared preferences. onCreateDialog inflates the layout into the field v
 * and prefills it, and OnOK later reads that same v, so OnOK only works after the dialog has been
 * created. When LoadDefaults is set, the name and model come from MyUtils.DataSource. Otherwise
 * only the spinner is preset, from the stored default data source.
 */
package com.calvonor.skewt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class AirportIDDialog extends DialogFragment {
    View v;
    /**
     * Set this before the dialog is shown to prefill from the current MyUtils.DataSource instead
     * of the saved preference; only onCreateDialog reads it.
     */
    boolean LoadDefaults = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        v = inflater.inflate(R.layout.graphdata_airportid, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        OnOK();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        builder.setTitle(getString(R.string.AirportID));

        // Both branches find the spinner position by exact string match against
        // R.array.dataSourceValues. If no entry matches, the loop ends without calling
        // setSelection and the spinner keeps its initial selection.
        if (LoadDefaults) {
            ((TextView) v.findViewById(R.id.name)).setText(MyUtils.DataSource.Airport.DisplayName);
            Spinner spinner = (Spinner) v.findViewById(R.id.dataSource);
            String[] values = getResources().getStringArray(R.array.dataSourceValues);
            int index = 0;
            for (String value : values) {
                if (value.equals(MyUtils.DataSource.WeatherModel)) {
                    spinner.setSelection(index);
                    break;
                }
                index++;
            }
        } else {
            Spinner spinner = (Spinner) v.findViewById(R.id.dataSource);
            String[] values = getResources().getStringArray(R.array.dataSourceValues);
            // An empty string is returned when the preference was never written, and it matches no
            // entry.
            String DefaultValue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("prefDefaultDataSource", "");
            int index = 0;
            for (String value : values) {
                if (value.equals(DefaultValue)) {
                    spinner.setSelection(index);
                    break;
                }
                index++;
            }
        }
        return builder.create();
    }

    void OnOK() {
        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        EditText editText = (EditText) v.findViewById(R.id.name);
        Spinner spinner = (Spinner) v.findViewById(R.id.dataSource);
        // The position indexes the same dataSourceValues array the spinner was preset from, so the
        // stored string comes from that array rather than from the spinner item itself.
        int model = spinner.getSelectedItemPosition();

        String[] values = getResources().getStringArray(R.array.dataSourceValues);

        sharedPref.putString("prefInputMethod", "AirportID");
        sharedPref.putString("prefAirport", editText.getText().toString());
        sharedPref.putString("prefDataSource", values[model]);
        // The same value is saved as both the current and the default data source, so the next
        // dialog opened without LoadDefaults presets to this choice; the day offset is reset to 0.
        sharedPref.putString("prefDefaultDataSource", values[model]);
        sharedPref.putInt("prefDayOffset", 0);
        sharedPref.apply();
    }
}
