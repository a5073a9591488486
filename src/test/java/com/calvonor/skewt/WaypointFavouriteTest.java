/*
 * Covers picking a waypoint from files under SkewT/Waypoints and keeping favourites across a
 * restart. The waypoint test adds a file, opens the picker from the drawer, waits for its loading
 * thread, selects a row and checks the chosen point becomes the current LocationTag in lat/long
 * mode. The favourites test adds, selects and removes entries through the menu and drawer and
 * checks both Favourites.DataSources and favourites.json. Two tests with no activity fill
 * WayPoints.m_Store or Favourites.DataSources directly to check index lookup across files and what
 * setFavourite returns.
 */
package com.calvonor.skewt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaypointFavouriteTest {
    @Test
    public void PicksWaypointFromFiles() throws Exception {
        AppHarness.NewProcess(AppHarness.SoundingServer());
        MainActivity activity = AppHarness.Start();

        File dir = new File(Environment.getExternalStorageDirectory(), "SkewT/Waypoints");
        // The app writes readme.txt into the waypoint folder on start.
        assertTrue(new File(dir, "readme.txt").length() > 0);
        File hnd = new File(dir, "Boulder.hnd");
        List<String> lines = new ArrayList<>(Files.readAllLines(hnd.toPath()));
        lines.add(1, "");   // a blank line between waypoints
        Files.write(hnd.toPath(), lines);
        // 4001.500N is 40° 1.5' = 40.025 and 10525.200W is 105° 25.2', so -105.42, as checked
        // after loading.
        Files.write(new File(dir, "Mine.cup").toPath(),
                "\"Sugarloaf\",\"SUGR\",US,4001.500N,10525.200W,2600m,1\n".getBytes(StandardCharsets.UTF_8));

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Row 3 of the drawer opens the waypoint picker.
        assertEquals("Waypoint", RowText(drawer, 3));
        shadowOf(drawer).performItemClick(3);
        Idle();

        WayPointDialog dialog = (WayPointDialog) activity.getSupportFragmentManager().findFragmentByTag("waypoint");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ListView list = (ListView) alert.findViewById(R.id.waypoints);
        // Waits up to 500 × 10 ms = 5 s for the loading thread to clear _thread, running posted
        // tasks each time so the list fills.
        for (int i = 0; i < 500 && WayPointDialog._thread != null; i++) {
            Thread.sleep(10);
            Idle();
        }
        assertEquals(7, list.getAdapter().getCount());   // six from Boulder.hnd, one from Mine.cup

        // Rows are found by name, as their order is not checked.
        int boulder = -1, sugarloaf = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (RowText(list, i).equals("Boulder Municipal")) boulder = i;
            if (RowText(list, i).equals("Sugarloaf")) sugarloaf = i;
        }
        // Shown as degrees, minutes and seconds with hemisphere letters.
        assertEquals("N40\u00b002'21\",W105\u00b013'33\"", ((TextView) list.getAdapter()
                .getView(boulder, null, list).findViewById(R.id.location)).getText().toString());

        Button ok = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled until a row is chosen.
        assertFalse(ok.isEnabled());
        shadowOf(list).performItemClick(sugarloaf);
        assertTrue(ok.isEnabled());
        // The title names the file the chosen waypoint came from.
        assertEquals("Waypoints - Mine.cup", shadowOf(alert).getTitle().toString());
        ok.performClick();
        Idle();
        AppHarness.AwaitLoad(activity);

        LocationTag current = MyUtils.DataSource.Airport;
        assertEquals("Sugarloaf", current.DisplayName);
        assertEquals(40.025, current.Latitude, 1e-9);
        assertEquals(-105.42, current.Longitude, 1e-9);
        // A waypoint sets a latitude and longitude location rather than an airport ID.
        assertTrue(current.isLatLongMode());
    }

    @Test
    public void KeepsFavourites() throws Exception {
        AppHarness.NewProcess(AppHarness.SoundingServer());
        // A controller rather than the activity, so the test can pause it.
        ActivityController<MainActivity> started = AppHarness.Launch();
        MainActivity activity = started.get();
        assertEquals(Arrays.asList("KBDU Op40", "Omarama NZ GFS"), Names());   // the defaults
        AppHarness.CloseDrawer(activity);

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("prefInputMethod", "AirportID").putString("prefAirport", "KDEN").commit();
        AppHarness.AwaitLoad(activity);
        // The new favourite goes to the front of the list.
        shadowOf(activity).clickMenuItem(R.id.add_favourite);
        assertEquals(Arrays.asList("KDEN Op40", "KBDU Op40", "Omarama NZ GFS"), Names());
        // Pausing writes favourites.json.
        started.pause();
        File json = new File(Environment.getExternalStorageDirectory(), "SkewT/favourites.json");
        assertTrue(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).contains("KDEN"));

        // A new process reads the favourites back from the file.
        AppHarness.NewProcess(AppHarness.SoundingServer());
        activity = AppHarness.Start();
        assertEquals(Arrays.asList("KDEN Op40", "KBDU Op40", "Omarama NZ GFS"), Names());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        OpenDrawer(activity);
        // Favourite rows are the last ones in the drawer; this is the position of the first.
        int first = drawer.getAdapter().getCount() - Favourites.DataSources.size();
        assertEquals("Omarama NZ", RowText(drawer, first + 2));
        shadowOf(drawer).performItemClick(first + 2);
        AppHarness.SettleDrawer(activity);
        AppHarness.AwaitLoad(activity);
        assertEquals("Omarama NZ GFS", Name(MyUtils.DataSource));

        // Removing drops the current source from the favourites.
        shadowOf(activity).clickMenuItem(R.id.remove_favourite);
        assertEquals(Arrays.asList("KDEN Op40", "KBDU Op40"), Names());

        // The drawer offers the current location first, tagged for deletion until starred
        OpenDrawer(activity);
        assertEquals(Arrays.asList("Omarama NZ GFS", "KDEN Op40", "KBDU Op40"), Names());
        assertTrue(Favourites.DataSources.get(0).TagForDeletion);
        first = drawer.getAdapter().getCount() - Favourites.DataSources.size();
        // Clicking the icon on the current, tagged row keeps it; on the KDEN row it marks that
        // one, and closing the drawer removes it.
        drawer.getAdapter().getView(first, null, drawer).findViewById(R.id.icon).performClick();
        drawer.getAdapter().getView(first + 1, null, drawer).findViewById(R.id.icon).performClick();
        AppHarness.CloseDrawer(activity);
        assertEquals(Arrays.asList("Omarama NZ GFS", "KBDU Op40"), Names());
    }

    @Test
    public void FindsWayPointByIndexAcrossFiles() {
        // Two files of two and one points: index 1 is A1 in the first file, index 2 is B0 in the
        // second.
        WayPoints.m_Store = new ArrayList<>();
        File a = new File("a.hnd"), b = new File("b.cup");
        WayPoints.m_Store.add(Set(a, "A0", "A1"));
        WayPoints.m_Store.add(Set(b, "B0"));
        assertEquals("A1", WayPoints.GetWayPoint(1).m_Name);
        assertEquals(a, WayPoints.GetWayPointFile(1));
        assertEquals("B0", WayPoints.GetWayPoint(2).m_Name);
        assertEquals(b, WayPoints.GetWayPointFile(2));
    }

    @Test
    public void SetFavouriteTellsWhereItIs() {
        Favourites.DataSources = new ArrayList<>();
        GraphDataSource op40 = new GraphDataSource(), gfs = new GraphDataSource();
        gfs.WeatherModel = "GFS";
        // New favourites go to index 0, so adding gfs pushes op40 to 1.
        assertEquals(0, op40.setFavourite(true));
        assertEquals(0, gfs.setFavourite(true));   // another model: another favourite
        assertEquals(1, op40.setFavourite(true));  // already there: its index, no copy
        assertEquals(2, Favourites.DataSources.size());
        // Removing returns -1 and leaves only gfs.
        assertEquals(-1, op40.setFavourite(false));
        assertEquals(Arrays.asList("KBDU GFS"), Names());
    }

    private static WayPointSet Set(File file, String... names) {
        // Only the file and the names are set; that is all the index lookups read.
        WayPointSet set = new WayPointSet();
        set.m_File = file;
        set.m_Points = new ArrayList<>();
        for (String name : names) {
            WayPoint wp = new WayPoint();
            wp.m_Name = name;
            set.m_Points.add(wp);
        }
        return set;
    }

    private static String Name(GraphDataSource ds) {
        // Short name and weather model, the form all the list checks compare against.
        return ds.ShortName() + " " + ds.WeatherModel;
    }

    private static List<String> Names() {
        List<String> names = new ArrayList<>();
        for (GraphDataSource ds : Favourites.DataSources) names.add(Name(ds));
        return names;
    }

    private static String RowText(ListView list, int position) {
        // The text1 view of a freshly built row for that position.
        TextView text = (TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1);
        return text.getText().toString();
    }

    private static void OpenDrawer(MainActivity activity) {
        AppHarness.Drawer(activity).openDrawer(GravityCompat.START);
        // Lets the drawer animation finish before rows are clicked.
        AppHarness.SettleDrawer(activity);
    }

    private static void Idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
