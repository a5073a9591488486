/*
 * Checks how sounding data gets from the server or a cache file into the graph and its readouts:
 * the download is cached line for line, a recent cache file loads without a download, an old or
 * marked one is fetched again, and a failed download falls back to the old file. Further tests
 * cover the time slider, the day picker for each data source, the row filtering in
 * Soundings.LoadData, and the formatting and location parsing in MyUtils and LocationTag. The
 * activity tests start from Open, change shared preferences to make GraphFragment load again, and
 * wait with AppHarness.AwaitLoad. Sample copies the first lines of SAMPLE into a file to make a
 * smaller set: 28 lines hold one sounding, 57 hold two.
 */
package com.calvonor.skewt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SoundingTest {
    /**
     * Read from disk relative to the working directory; it is the same text the server sends.
     */
    private static final Path SAMPLE = Path.of("stubs/server/data/Op40_KBDU.txt");
    /**
     * Three data rows in which 99999 marks a missing value: the second has no temperature or dew
     * point, the third no height.
     */
    private static final String ROWS = "      9   8400   1613     40    -80    290      8\n"
            + "      4   8000   2006  99999  99999    290     11\n"
            + "      5   7630  99999    -25   -147    295     13\n";
    /**
     * A header whose month field is not a month, so the load finds no valid sounding (see
     * SoundingsKeepValidRowsOnly).
     */
    private static final String BAD_MONTH = "Op40        18     10      XYZ    2026\n" + ROWS;

    @Test
    public void FetchesAndShowsSounding() throws Exception {
        MainActivity a = Open();
        // The argument is a day offset: 0 today, -1 yesterday, 1 tomorrow, as the day picker test
        // uses them.
        File cache = new File(a.getCacheDir(), GraphFragment.This.CacheFileName(0));
        assertEquals(Files.readAllLines(SAMPLE), Files.readAllLines(cache.toPath()));
        assertEquals("KBDU (Op40)", Title(a));
        // Three soundings give slider positions 0 to 2.
        assertEquals(2, ((SeekBar) a.findViewById(R.id.timebar)).getMax());
        View w = a.getWindow().getDecorView();   // drawing works out the ceiling
        // The ceiling readouts are worked out while drawing, so a frame is drawn into a bitmap the
        // size of the window.
        w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs the tasks the drawing posted, so the readouts are updated before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] { R.id.altitude, R.id.temperature, R.id.wind,
                R.id.ceiling_altitude, R.id.ceiling_temp, R.id.ceiling_wind })
            assertFalse(Text(a, id), Text(a, id).contains("--"));
        assertTrue(Text(a, R.id.load_date).startsWith("Graph data fetched "));
    }

    @Test
    public void FetchesOnlyWhenCacheIsStale() throws Exception {
        MainActivity a = Open();
        // The panel's Artist holds the loaded soundings, so counts are read from it directly.
        Artist A = AppHarness.Panel(a).A;
        File cache = new File(a.getCacheDir(), GraphFragment.This.CacheFileName(0));

        // The server has no data for KXXX, so the title says so.
        Prefs().putString("prefInputMethod", "AirportID").putString("prefAirport", "KXXX").commit();
        AppHarness.AwaitLoad(a);
        assertEquals("No data found for KXXX", Title(a));

        // A recent cache file (1 sounding; the server has 3) loads at once, without a download
        Sample(cache, 28);
        Prefs().putString("prefAirport", "KBDU").commit();
        // Checked without waiting: the recent cache file is read at once.
        assertEquals(1, A.mSoundings.m_Data.size());

        // An old one (from 5 past an hour) is fetched again
        long old = (System.currentTimeMillis() / 3600000 - 2) * 3600000 + 5 * 60000;
        cache.setLastModified(old);
        Refetch(a);
        assertEquals(3, A.mSoundings.m_Data.size());

        // A fling's marker drops the recent file, and goes
        Sample(cache, 28);
        File marker = new File(a.getCacheDir(), "ReloadMarker.tag");
        marker.createNewFile();
        Refetch(a);
        // The refetch deletes the marker as well as replacing the file with the full three
        // soundings.
        assertFalse(marker.exists());
        assertEquals(3, A.mSoundings.m_Data.size());

        // A file without a valid sounding is no data
        Files.writeString(cache.toPath(), BAD_MONTH);
        Refetch(a);
        assertEquals("No data found for KBDU", Title(a));

        // A failed download of an old file still shows it
        Sample(cache, 28);
        cache.setLastModified(old);
        // Nothing listens on port 1, so the download fails.
        Prefs().putString("prefSoundingServer", "http://127.0.0.1:1").commit();
        // The preference change clears the soundings before the new load ends.
        assertNull(A.mSoundings);
        AppHarness.AwaitLoad(a);
        assertEquals(1, A.mSoundings.m_Data.size());
        // The fallback keeps the old file's time, and the readout shows it with its 5 minutes past
        // the hour.
        assertEquals(old, A.mFileDate.getTime());
        assertTrue(Text(a, R.id.load_date), Text(a, R.id.load_date).matches("Graph data fetched .* \\d+:05 [AP]M"));

        // SkewT/debug.txt (2 soundings) overrides the cache
        File debug = new File(Environment.getExternalStorageDirectory(), "SkewT/debug.txt");
        Sample(debug, 57);
        Refetch(a);
        // Two soundings from debug.txt rather than the three from the server.
        assertEquals(2, A.mSoundings.m_Data.size());
    }

    @Test
    public void TimeSliderPicksSounding() throws Exception {
        MainActivity a = Open();
        Artist A = AppHarness.Panel(a).A;
        SeekBar bar = (SeekBar) a.findViewById(R.id.timebar);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i <= 2; i++) {
            bar.setProgress(i);
            // Moving the slider sets DisplayIndex to the same position.
            assertEquals(i, A.DisplayIndex);
            Calendar zulu = A.mSoundings.m_Data.get(i).m_Zulu;
            assertEquals("Time: " + MyUtils.FormatTime(a, zulu), Text(a, R.id.timebar_label));
            shown.add(Text(a, R.id.temperature) + Text(a, R.id.wind));
        }
        // Three different temperature and wind pairs: each position shows its own sounding.
        assertEquals(3, shown.size());
        Prefs().putString("prefTimeUnit", "Z").commit();
        // With the Z unit the label for position 2 shows the sounding time in zulu with a trailing
        // z.
        assertEquals("Time: 20:00z", Text(a, R.id.timebar_label));
    }

    @Test
    public void DayPickerOffersForecastAndPastDays() throws Exception {
        MainActivity a = Open();
        Spinner day = (Spinner) a.findViewById(R.id.day);
        // Op40 with no past cache file offers today and tomorrow only.
        assertEquals(Arrays.asList("Today", "Tomorrow"), Entries(day));

        // A cache file for yesterday, which makes Yesterday appear once back on Op40.
        Sample(new File(a.getCacheDir(), GraphFragment.This.CacheFileName(-1)), 28);
        Prefs().putString("prefDataSource", "GFS").commit();
        assertEquals(5, Entries(day).size());
        AppHarness.AwaitLoad(a);

        Prefs().putString("prefDataSource", "Op40").commit();
        assertEquals(Arrays.asList("Yesterday", "Today", "Tomorrow"), Entries(day));
        File tomorrow = new File(a.getCacheDir(), GraphFragment.This.CacheFileName(1));
        assertFalse(tomorrow.exists());
        // Position 2 is Tomorrow; idling delivers the selection to its listener before the load is
        // awaited.
        day.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.AwaitLoad(a);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("prefDayOffset", 0));
        // Tomorrow gets its own cache file, absent before the selection.
        assertTrue(tomorrow.exists());
    }

    @Test
    public void SoundingsKeepValidRowsOnly() {
        // MyUtils.DataSource is static; a new GraphDataSource gives the parse a known source
        // whatever earlier tests left there.
        MyUtils.DataSource = new GraphDataSource();
        Soundings s = Load("Op40        18     10      DEC    2026\n" + ROWS);
        assertEquals(1, s.m_Data.size());
        assertEquals(2, s.m_Data.get(0).m_Readings.size());   // the 99999 height row is dropped
        assertFalse(s.m_Data.get(0).m_Readings.get(1).isValidTempDewPt());   // 9999.9 temperature
        assertNull(Load(BAD_MONTH).m_Data);
        // A header without its year field also gives no data.
        assertNull(Load("Op40        18     10      DEC\n" + ROWS).m_Data);
    }

    @Test
    public void FormatsReadoutsAndParsesLocations() {
        // Both flags are static and apply to all the formatting below.
        MyUtils.DisplayAsCompass = true;
        MyUtils.DisplayAsF = true;
        assertEquals("NNW", MyUtils.FormatDirection(340));
        // 340 degrees shows NNW, while 350 and 360 both show N.
        assertEquals("N", MyUtils.FormatDirection(350));
        assertEquals("N", MyUtils.FormatDirection(360));
        // Deltas of 0 and -3 both show as empty text.
        assertEquals("", MyUtils.FormatTemperatureDelta("+", 0) + MyUtils.FormatTemperatureDelta("+", -3));
        // With DisplayAsF set, a delta of 2 shows +4, which matches 2 × 1.8 = 3.6 rounded.
        assertEquals("+4", MyUtils.FormatTemperatureDelta("+", 2));
        assertEquals("N/A", MyUtils.FormatAltitude(99999));
        // 18000 ft gives about 506 within 1; the loop checks that each altitude survives the round
        // trip through pressure within 1.
        assertEquals(506, MyUtils.AltitudeToPressure(18000), 1);
        for (int alt : new int[] { 0, 5000, 18000 })
            assertEquals(alt, MyUtils.PressureToAltitude(MyUtils.AltitudeToPressure(alt)), 1);

        // Spaces and the dash are dropped and the letters upper-cased.
        assertEquals("KBDU", new LocationTag(" k-bdu ").NOAAFormat);
        LocationTag dms = new LocationTag("Boulder", "40 02 21N", "105 13 32W");
        // 40 02 21N is 40 + 2/60 + 21/3600 = 40.0392; W makes 105 13 32 negative, -105.2256.
        assertEquals(40.0392, dms.Latitude, 1e-4);
        assertEquals(-105.2256, dms.Longitude, 1e-4);
        // A "latitude,longitude" string in decimal degrees is parsed as it stands.
        assertEquals(-105.2255, new LocationTag("40.0391,-105.2255").Longitude, 1e-9);
        // S makes the value negative: 33 + 52/60 = 33.8667.
        assertEquals(-33.8667, LocationTag.ParseLatOrLong("33 52 S"), 1e-4);
    }

    private static MainActivity Open() throws Exception {
        AppHarness.NewProcess(AppHarness.SoundingServer());
        return AppHarness.Start();
    }

    private static SharedPreferences.Editor Prefs() {
        // The application's default preferences, the same ones MainActivity and GraphFragment
        // listen to; each caller commits its own edits.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    // Any changed setting makes GraphFragment fetch again
    private static void Refetch(MainActivity a) throws InterruptedException {
        // A new nanoTime value each call, so the key always changes.
        Prefs().putLong("Refetch", System.nanoTime()).commit();
        AppHarness.AwaitLoad(a);
    }

    private static void Sample(File to, int lines) throws Exception {
        // The first lines of the sample, overwriting the target file.
        Files.write(to.toPath(), Files.readAllLines(SAMPLE).subList(0, lines));
    }

    /**
     * Parses text with no activity; m_Data is null when no valid sounding is found.
     */
    private static Soundings Load(String text) {
        Soundings s = new Soundings();
        s.LoadData(new BufferedReader(new StringReader(text)));
        return s;
    }

    private static List<String> Entries(Spinner s) {
        List<String> l = new ArrayList<>();
        // The spinner's items as strings, in order.
        for (int i = 0; i < s.getCount(); i++) l.add((String) s.getItemAtPosition(i));
        return l;
    }

    private static String Title(MainActivity a) { return a.getActionBar().getTitle().toString(); }

    private static String Text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
