/*
 * Shows a full-screen dialog that lists the waypoints read from files by a background loader. When
 * OK is pressed, it saves the picked waypoint's name, latitude, longitude and the chosen data
 * source to the default shared preferences. onCreateDialog starts a WayPointLoaderThread only when
 * none is running. The loader's progress callback refreshes the list count, and its completion
 * callback drops the "Loading..." title and clears the static _thread and Showing fields. Because
 * Showing is static and set by each new dialog, a loader started for an earlier dialog still
 * updates the latest one. OK starts disabled; a list click enables it and records SelectedWayPoint
 * for OnOK.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.io.File;

public class WayPointDialog extends DialogFragment
{
	WayPointListAdapter Adapter;
	static WayPointLoaderThread _thread;
	static WayPointDialog Showing; // The loader's callbacks update the dialog last created
	AlertDialog dialog;
	WayPoint SelectedWayPoint = null;
	View v;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Set before any loader starts, so both callbacks can reach this dialog's Adapter and
		// dialog fields.
		Showing = this;
		// A load already in progress is kept, not restarted; its callbacks reach this dialog
		// through Showing.
		if (_thread == null)
		{
			_thread = new WayPointLoaderThread(getActivity(),
											   new Runnable()
											   {
												   public void run()
												   {
													   Showing.Adapter.UpdateCount();
												   }
											   },
											   new Runnable()
											   {
												   public void run()
												   {
													   if (Showing.dialog.isShowing())
														   Showing.dialog.setTitle(Showing.getString(R.string.Waypoints));
													   // Clearing both statics lets a later dialog start a
													   // loader again; WayPoints.LoadWayPointFiles returns
													   // at once once its store exists, so that later run
													   // reads no files.
													   _thread = null;
													   Showing = null;
												   }
											   });

			_thread.start();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		v = inflater.inflate(R.layout.graphdata_waypoint, null);

		builder.setView(v);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				OnOK();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		// While the dialog is showing, the completion callback replaces this with the plain title.
		builder.setTitle(getString(R.string.Waypoints) + " - Loading...");

// Set the default data source
		Spinner dataSources = (Spinner) v.findViewById(R.id.dataSource);
		String[] dataSourceVals = getResources().getStringArray(R.array.dataSourceValues);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		String defaultSource = prefs.getString("prefDefaultDataSource", "");
		// The index in dataSourceValues is used as the spinner position, here and in OnOK; with no
		// match the spinner keeps its initial selection.
		int i = 0;
		for (String s : dataSourceVals)
		{
			if (s.equals(defaultSource))
			{
				dataSources.setSelection(i);
				break;
			}
			i++;
		}

		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// OK stays disabled until a waypoint is picked
				Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				b.setEnabled(false);
			}
		});

		Window window = dialog.getWindow();
		// Fills the screen in both directions.
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

		ListView list = (ListView) v.findViewById(R.id.waypoints);

		Adapter = new WayPointListAdapter(getActivity());
		list.setAdapter(Adapter);
		// Shows whatever the static store already holds, which may be everything if an earlier
		// load finished.
		Adapter.UpdateCount();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Button b = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
				b.setEnabled(true);
				// ArrayAdapter reports each item's position as its id, so id is the flat index
				// across all loaded sets.
				SelectedWayPoint = WayPoints.GetWayPoint((int) id);
				File file = WayPoints.GetWayPointFile((int) id);
				// The title names the file the picked waypoint came from.
				dialog.setTitle(getString(R.string.Waypoints) + " - " + file.getName());

			}
		});

		return dialog;
	}

	void OnOK()
	{
		// OK is only enabled after a click, but this still keeps a null waypoint from being saved.
		if (SelectedWayPoint == null)
			return;

		// And save the settings to the default shared preferences.

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();

		Spinner dataSources = (Spinner) v.findViewById(R.id.dataSource);
		int index = dataSources.getSelectedItemPosition();

		String[] dataSourceVals = getResources().getStringArray(R.array.dataSourceValues);

		editor.putString("prefInputMethod", "LatLong");
		editor.putString("prefName", SelectedWayPoint.m_Name);
		editor.putString("prefLatitude", LocationTag.FormatLatitude(SelectedWayPoint.m_Latitude));
		editor.putString("prefLongitude", LocationTag.FormatLongitude(SelectedWayPoint.m_Longitude));
		// The current and the default data source both take the spinner choice, so the next dialog
		// opens with the same source selected.
		editor.putString("prefDataSource", dataSourceVals[index]);
		editor.putString("prefDefaultDataSource", dataSourceVals[index]);

		editor.putInt("prefDayOffset", 0);

		// apply writes the preferences in the background and does not report failure.
		editor.apply();
	}
}
