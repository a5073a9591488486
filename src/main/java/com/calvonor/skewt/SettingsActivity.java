/*
 * Preference screen built from R.xml.settings. While resumed it listens for changes and shows each
 * list preference's chosen entry as its summary. The version row shows the package version name,
 * and its fifth click starts the intent returned by LOG.EmailLog.
 */
package com.calvonor.skewt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    SettingsActivity This;
    int ClickCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With false, the XML defaults are applied only if they never were before, so stored
        // choices survive.
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.settings, false);
        addPreferencesFromResource(R.xml.settings);
        setTitle("Settings");
       
        // Kept so the anonymous click listener below can reach the activity.
        This=this;
        
        Preference version = findPreference("prefAppVersion");
		try {
			version.setSummary
			 (this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (Exception e) {}

		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference p) {
				// easter egg -- click on app version to email the debug log!! 
				++ClickCount;
				// Only the fifth click fires, because the count keeps rising after it. Returning
				// false leaves the click to default handling.
				if (ClickCount==5) {
					This.startActivity(LOG.EmailLog(This.getApplicationContext()));                	                	
				}
				return false;
			}
		});
		
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // Refreshed here because the listener is unregistered while paused, so changes made then
        // were not heard.
        initSummary("prefTimeUnit");
        initSummary("prefTempUnit");
        initSummary("prefAltitudeUnit");
        initSummary("prefWindDirUnit");
        initSummary("prefWindSpeedUnit");
        initSummary("prefWindGraphRedLineUnit");
        initSummary("prefDefaultThermalTrigger");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        initSummary(key);
    }

    private void initSummary(String key) {
        Preference p = findPreference(key);
        // Missing keys and non-list preferences are skipped, since findPreference gives null for
        // unknown keys and null fails instanceof.
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }

    }
}
