/*
 * Checks a first start and what the app asks for: GraphFragment in the content frame, the drawer
 * open with its rows, the title when no server answers, a permission gate when INTERNET is denied,
 * and the receiver declared in the manifest. The drawer test then starts again in the same
 * process, and again after turning the drawer preference off, to see the drawer stay shut both
 * times.
 */
package com.calvonor.skewt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void StartsWithGraphAndOpenDrawer() throws Exception {
        AppHarness.NewProcess("http://127.0.0.1:1");   // nothing listens there: no data
        MainActivity activity = AppHarness.Start();

        // The graph fragment fills the content frame on start.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof GraphFragment);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertTrue(AppHarness.Drawer(activity).isDrawerOpen(drawer));
        // Five fixed rows, plus one each for the Here and Waypoint entries when enabled, plus one
        // row per favourite.
        assertEquals(5 + (MainActivity.HereEnabled ? 1 : 0) + (MainActivity.WaypointEnabled ? 1 : 0)
                + Favourites.DataSources.size(), drawer.getAdapter().getCount());
        assertEquals("No data found for KBDU", activity.getActionBar().getTitle().toString());
        int[] chart = new int[2];   // the chart starts below the action bar
        AppHarness.Panel(activity).getLocationInWindow(chart);
        // The panel's top in window coordinates is at least the action bar's height.
        assertTrue(chart[1] + " under " + activity.getActionBar().getHeight(), chart[1] >= activity.getActionBar().getHeight());
        // With permissions granted, nothing else is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Not on a second start in this process, nor in a new one when the setting is off
        MainActivity again = AppHarness.Start();
        assertFalse(AppHarness.Drawer(again).isDrawerVisible(again.findViewById(R.id.left_drawer)));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefStartWithDrawerOpen", false).commit();
        // Set as it would be in a new process, so only the preference keeps the drawer shut.
        MyApplication.OpenDrawerOnCreate = true;
        again = AppHarness.Start();
        assertFalse(AppHarness.Drawer(again).isDrawerVisible(again.findViewById(R.id.left_drawer)));
    }

    @Test
    public void AsksForNetworkPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHarness.NewProcess("http://127.0.0.1:1");
        // Denying INTERNET makes the start open the permission gate.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        MainActivity activity = AppHarness.Start();
        Intent gate = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionGateActivity.class.getName(), gate.getComponent().getClassName());

        PermissionGateActivity asking = Robolectric.buildActivity(PermissionGateActivity.class, gate).setup().get();
        // Results of -1 (denied) and 0 (granted): with one denied the gate stays open.
        asking.onRequestPermissionsResult(42, PermissionGateActivity.CriticalPermissions, new int[] { -1, 0 });
        assertFalse(asking.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        asking.onRequestPermissionsResult(42, PermissionGateActivity.CriticalPermissions, new int[] { 0, 0 });
        // With the permission granted and both results 0, the gate finishes.
        assertTrue(asking.isFinishing());
    }

    @Test
    public void RegistersReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MyReceiver.class.getName(), app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers[0].name);
        // Passes as long as handling a Status and Height broadcast throws nothing.
        new MyReceiver().onReceive(app, new Intent().putExtra("Status", "ok").putExtra("Height", 1500.0));
    }
}
