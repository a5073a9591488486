/*
 * Robolectric tests that drive the drawer's Airport ID, Lat/Long and Here dialogs through
 * MainActivity. Each test starts a new app state against the sounding server from AppHarness and
 * clicks a drawer row. It then finds the dialog fragment by its tag, edits the fields, presses OK
 * and waits for the reload. Finally it checks MyUtils.DataSource and the action bar title. The map
 * picker test follows the activity-for-result chain from the Lat/Long dialog's map button to
 * MapLatLongPicker and back, including the permission gate. The Here test feeds GPS fixes through
 * the shadow LocationManager. The helpers idle the main looper so that posted work and fragment
 * transactions have run before anything is asserted.
 */
package com.calvonor.skewt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// The drawer's Airport ID, Lat/Long and Here dialogs, and the map picker
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * The Robolectric application. Its shadow grants and denies permissions, and its default
     * preferences are the ones the dialogs write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void AirportIDDialogSetsDataSource() throws Exception {
        // The saved default model is Bak40. Only a dialog opened for a new entry preselects it.
        MainActivity activity = Start("prefDefaultDataSource", "Bak40");
        // Row 0 edits the current location, so the dialog shows the loaded airport and its model
        // rather than the saved default.
        DialogFragment d = Open(activity, 0, "airportid");   // the current location, filled in
        assertEquals("KBDU", Text(d, R.id.name));
        assertEquals("Op40", Model(d).getSelectedItem());
        d.dismiss();

        // Row 2 opens a new entry, so the model comes from prefDefaultDataSource.
        d = Open(activity, 2, "airportid");
        assertEquals("Bak40", Model(d).getSelectedItem());
        ((TextView) d.getDialog().findViewById(R.id.name)).setText("kden");
        // Position 2 in the model list, which the assertion below reads back as GFS.
        Model(d).setSelection(2);
        OK(activity, d);
        assertEquals("KDEN", MyUtils.DataSource.Airport.DisplayName);
        assertEquals("GFS", MyUtils.DataSource.WeatherModel);
        // The server has no sounding for this airport, so the title reports it.
        assertEquals("No data found for KDEN", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void LatLongDialogSetsDataSource() throws Exception {
        MainActivity activity = Start("prefDefaultDataSource", "Bak40");
        // The Lat/Long row moves down by one for each optional row shown above it.
        DialogFragment d = Open(activity, LatLongRow(), "latlong");
        assertEquals("Bak40", Model(d).getSelectedItem());
        // Degrees, minutes and a hemisphere letter: 39 45 N is 39 + 45/60 = 39.75. 104.5W is west,
        // so it becomes -104.5.
        Fill(d, "Field", "39 45 N", "104.5W");
        // Position 3, which reads back as FIM.
        Model(d).setSelection(3);
        OK(activity, d);
        assertEquals("Field", MyUtils.DataSource.Airport.DisplayName);
        assertEquals(39.75, MyUtils.DataSource.Airport.Latitude, 1e-9);
        assertEquals(-104.5, MyUtils.DataSource.Airport.Longitude, 1e-9);
        // NOAAFormat joins latitude and longitude with a comma and no spaces.
        assertEquals("39.75,-104.5", MyUtils.DataSource.Airport.NOAAFormat);
        assertEquals("FIM", MyUtils.DataSource.WeatherModel);
        assertEquals("No data found for Field", activity.getActionBar().getTitle().toString());

        // Now that the location is in lat/long mode, row 0 opens the Lat/Long dialog, filled with
        // the current location.
        d = Open(activity, 0, "latlong");   // lat/long mode: the current location, filled in
        assertEquals("Field", Text(d, R.id.name));
        assertEquals(LocationTag.FormatLatitude(39.75), Text(d, R.id.latitude));
        assertEquals(LocationTag.FormatLongitude(-104.5), Text(d, R.id.longitude));
        assertEquals("FIM", Model(d).getSelectedItem());
    }

    @Test
    public void MapPickerFillsLatLongDialog() throws Exception {
        MainActivity activity = Start();
        // With fine location granted, the map button goes straight to the picker instead of the
        // gate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DialogFragment d = Open(activity, LatLongRow(), "latlong");
        Fill(d, "", "40.5", "-105.25");
        // The map button starts the picker for a result from the activity, so the request is read
        // from the activity's shadow.
        d.getDialog().findViewById(R.id.map).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapLatLongPicker.class.getName(), request.intent.getComponent().getClassName());

        // Built with the requested intent, which carries the dialog's coordinates that the camera
        // is centred on.
        MapLatLongPicker picker = Robolectric.buildActivity(MapLatLongPicker.class, request.intent).setup().get();
        MapFragment fragment = (MapFragment) picker.getFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // The assertions below need this callback to have run by the time getMapAsync returns.
        fragment.getMapAsync(m -> map[0] = m);
        assertEquals(40.5, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(-105.25, map[0].getCameraPosition().target.longitude, 1e-9);
        View view = fragment.getView();
        // 100 pixels right of and 50 pixels below the centre, away from the marker placed there.
        Tap(view, view.getWidth() / 2f + 100, view.getHeight() / 2f + 50);   // off the marker
        // At zoom 10 the world is 256 × 1024 = 262144 pixels wide, so one pixel is about 0.00137
        // degrees. The tap therefore adds about 0.137 degrees of longitude and removes about 0.069
        // degrees of latitude. The same figure is used for both axes.
        double degrees = 360.0 / (256 * 1024);   // a pixel at zoom 10
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(40.5 - 50 * degrees, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-105.25 + 100 * degrees, result.getDoubleExtra("longitude", 0), 1e-9);
        // The picker saves its camera as JSON under prefCamera, with Latitude and Zoom among the
        // keys.
        JSONObject camera = new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("prefCamera", ""));
        assertEquals(40.5, camera.getDouble("Latitude"), 1e-9);
        assertEquals(10, camera.getDouble("Zoom"), 1e-9);

        // The result goes to the main activity, which passes the coordinates on to the open
        // dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Idle();
        assertEquals(LocationTag.FormatLatitude(40.5 - 50 * degrees), Text(d, R.id.latitude));
        assertEquals(LocationTag.FormatLongitude(-105.25 + 100 * degrees), Text(d, R.id.longitude));

        // Permission taken away since: the picker still sets its marker and camera, and answers taps
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        picker = Robolectric.buildActivity(MapLatLongPicker.class, request.intent).setup().get();
        view = picker.getFragmentManager().findFragmentById(R.id.map).getView();
        // A tap on the marker at the centre finishes the picker with RESULT_CANCELED.
        Tap(view, view.getWidth() / 2f, view.getHeight() / 2f);   // on the marker
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());

        // Without permission the gate comes first; once it answers OK, the map picker starts by itself
        d.getDialog().findViewById(R.id.map).performClick();
        // With the permission denied, the map button starts the gate activity instead.
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GPSPermissionGateActivity.class.getName(), request.intent.getComponent().getClassName());
        // Granted before the gate's OK is delivered, as would be the case once the user has
        // agreed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Idle();
        // getNextStartedActivity shows that the picker was started without another click.
        assertEquals(MapLatLongPicker.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void HereDialogSetsGPSPosition() throws Exception {
        // Permission and the GPS provider are set up before launch, so the drawer includes the
        // Here row and HereEnabled is true.
        AppHarness.NewProcess(AppHarness.SoundingServer());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = AppHarness.Start();
        assertTrue(MainActivity.HereEnabled);
        // The Here row follows the optional waypoint row, so it is row 4 or row 3.
        int row = MainActivity.WaypointEnabled ? 4 : 3;
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // The row's view is built from the adapter to check its label.
        View here = list.getAdapter().getView(row, null, list);
        assertEquals(activity.getString(R.string.Here), ((TextView) here.findViewById(android.R.id.text1)).getText());

        // No fix is known yet, so OK stores nothing and the location stays KBDU.
        DialogFragment d = Open(activity, row, "here");   // no fix: OK changes nothing
        OK(activity, d);
        assertEquals("KBDU", MyUtils.DataSource.Airport.NOAAFormat);

        d = Open(activity, row, "here");   // a fix that comes while the dialog is up
        // The fix reaches the listener registered by requestSingleUpdate; Idle lets it be
        // delivered.
        shadowOf(manager).simulateLocation(Fix(40.25, -105.5));
        Idle();
        String shown = LocationTag.FormatLatitude(40.25) + "," + LocationTag.FormatLongitude(-105.5);
        assertEquals(shown, Text(d, R.id.location));
        // Dismissing the dialog destroys it, which removes that listener.
        d.dismiss();

        // Set before opening, so FindPosition shows this fix at once without asking for an update.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Fix(39.5, -104.75));
        d = Open(activity, row, "here");
        shown = LocationTag.FormatLatitude(39.5) + "," + LocationTag.FormatLongitude(-104.75);
        assertEquals(shown, Text(d, R.id.location));
        Model(d).setSelection(2);
        OK(activity, d);
        // Position 2 gives GFS. The empty name makes the title use the formatted coordinates.
        assertTrue(MyUtils.DataSource.Airport.isLatLongMode());
        assertEquals("39.5,-104.75", MyUtils.DataSource.Airport.NOAAFormat);
        assertEquals("GFS", MyUtils.DataSource.WeatherModel);
        assertEquals("No data found for " + shown, activity.getActionBar().getTitle().toString());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission taken away, opening the dialog starts the gate.
        Open(activity, row, "here");
        assertEquals(GPSPermissionGateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // A new process with these settings (key, value, ...), started
    private MainActivity Start(String... settings) throws Exception {
        // Settings are written after NewProcess and before launch, so the app reads them when it
        // starts.
        AppHarness.NewProcess(AppHarness.SoundingServer());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Arguments come in key and value pairs, so an odd count would index past the end of the
        // array.
        for (int i = 0; i < settings.length; i += 2)
            editor.putString(settings[i], settings[i + 1]);
        editor.commit();
        return AppHarness.Start();
    }

    private static int LatLongRow() {
        // Three fixed rows come first, then the waypoint and Here rows when shown. With both shown
        // the Lat/Long row is 5.
        return 3 + (MainActivity.WaypointEnabled ? 1 : 0) + (MainActivity.HereEnabled ? 1 : 0);
    }

    private static DialogFragment Open(MainActivity activity, int row, String tag) {
        // Idle runs the fragment transaction, so findFragmentByTag can find the dialog. The cast
        // result is null if the row opened a dialog with another tag.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(row);
        Idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void OK(MainActivity activity, DialogFragment d) throws InterruptedException {
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click calls the dialog's OK handler. Idle runs what it posts, and AwaitLoad then
        // waits for the download to be loaded.
        Idle();
        AppHarness.AwaitLoad(activity);
    }

    private static void Fill(DialogFragment d, String name, String latitude, String longitude) {
        ((TextView) d.getDialog().findViewById(R.id.name)).setText(name);
        ((TextView) d.getDialog().findViewById(R.id.latitude)).setText(latitude);
        ((TextView) d.getDialog().findViewById(R.id.longitude)).setText(longitude);
    }

    private static String Text(DialogFragment d, int id) {
        return ((TextView) d.getDialog().findViewById(id)).getText().toString();
    }

    private static Spinner Model(DialogFragment d) {
        return (Spinner) d.getDialog().findViewById(R.id.dataSource);
    }

    private static Location Fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Given the current time, like a real GPS fix.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void Tap(View view, float x, float y) {
        // Only an ACTION_UP is sent; the map view's tap handling reacts to it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Idle();
    }

    private static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
