/*
 * Robolectric tests of the parcel inspector and the chart's touch handling, each on a newly
 * launched MainActivity with the drawer closed. Draw renders the panel once into an off-screen
 * bitmap so that Artist lays out the chart and works out the ceiling. The tests then read
 * Inspector and Artist fields and the readout text views. Touch input is built by hand with a
 * shared event clock in Down and T. Send makes one event, Gesture strings one finger's down, moves
 * and up a second after the last gesture, Tap maps chart coordinates to the screen through
 * Artist.M, and Pinch spreads two fingers apart.
 */
package com.calvonor.skewt;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InspectorTest {
    /**
     * The event clock shared by Send. T advances 100 ms per event, and Down holds the time of the
     * last ACTION_DOWN, used as every event's down time.
     */
    private long Down, T;

    // The spot starts at the surface, the chart finds the ceiling, the readouts show both
    @Test
    public void InspectsSurfaceAndCeiling() throws Exception {
        MainActivity a = Launch().get();
        Artist A = Draw(AppHarness.Panel(a));
        Inspector I = A.m_Inspector;
        // The first reading of the displayed sounding is taken as its lowest level. With no saved
        // point, the inspector starts there.
        Reading Low = A.mSoundings.m_Data.get(A.DisplayIndex).m_Readings.get(0);

        assertEquals(MyUtils.PressureToAltitude(Low.Pressure), I.m_Spot.m_Altitude);
        assertEquals(Low.Temp, I.m_Spot.m_ObservedTemp, 1e-9);
        assertEquals(Low.Temp, I.m_Spot.m_Temperature, 1e-9);
        // Drawing lets Artist find the cloud base or the lift top, and Ceiling returns whichever
        // of them is lower.
        SpotReading C = I.Ceiling();
        assertTrue(C == I.m_CloudBase || C == I.m_LiftTop);
        assertTrue(C.m_Altitude > I.m_Spot.m_Altitude && C.m_Altitude < 99999);
        assertEquals(MyUtils.FormatAltitude(C.m_Altitude), Text(a, R.id.ceiling_altitude));
        assertEquals(MyUtils.FormatTemperature(C.m_ObservedTemp), Text(a, R.id.ceiling_temp));
        assertEquals(MyUtils.FormatAltitude(I.m_Spot.m_Altitude), Text(a, R.id.altitude));
    }

    // The inspector's rules
    @Test
    public void InspectorRules() throws Exception {
        ActivityController<MainActivity> c = Launch();
        Artist A = AppHarness.Panel(c.get()).A;
        Inspector I = A.m_Inspector;

        // With only the cloud base found, it is the ceiling. A lift top at 15000 ft is lower and
        // takes over. At 25000 ft the cloud base is lower again.
        I.m_CloudBase.m_Altitude = 20000;
        assertSame(I.m_CloudBase, I.Ceiling());
        I.m_LiftTop.m_Altitude = 15000;
        assertSame(I.m_LiftTop, I.Ceiling());
        I.m_LiftTop.m_Altitude = 25000;
        assertSame(I.m_CloudBase, I.Ceiling());
        // between the sample's 700 mb -6.9 C and 648 mb -10.8 C levels, linear in log-pressure
        double P = MyUtils.AltitudeToPressure(11000);
        // SetPoint clears both found levels to 99999 so that Artist looks for them again, so
        // Ceiling is null until the next draw.
        I.SetPoint(11000, -1.0);
        assertNull(I.Ceiling());
        // For 11000 ft, P lies between the 700 and 648 mb levels. The fraction f = ln(700/P) /
        // ln(700/648) goes from 0 at 700 mb to 1 at 648 mb. The observed temperature is then -6.9
        // + f × (-3.9).
        assertEquals(-6.9 + Math.log(700 / P) / Math.log(700 / 648.0) * (-10.8 + 6.9), I.m_Spot.m_ObservedTemp, 1e-9);
        assertEquals(-1.0, I.m_Spot.m_Temperature, 0);
        // Index 99 is clamped to the last sounding. SetDisplayIndex applies the saved point again,
        // so the altitude and the set temperature carry over.
        I.SetDisplayIndex(99);
        assertEquals(A.mSoundings.m_Data.size() - 1, I.m_DisplayIndex);
        assertEquals(11000, I.m_Spot.m_Altitude);
        assertEquals(-1.0, I.m_Spot.m_Temperature, 0);

        // Both 99999: the spot moves to the surface and its temperature becomes the observed one
        // plus the thermal trigger.
        I.SetPoint(99999, 99999);
        // The assertions expect the spot to be recomputed after the preference change. The 5
        // degree trigger is read as Fahrenheit while temperatures are shown in F, and as Celsius
        // once the unit is C.
        Prefs("prefDefaultThermalTrigger", "5");   // in F while shown in F
        Reading Low = A.mSoundings.m_Data.get(I.m_DisplayIndex).m_Readings.get(0);
        assertEquals(I.MinAltitude(), I.m_Spot.m_Altitude);
        assertEquals(Low.Temp + MyUtils.DeltaFtoC(5), I.m_Spot.m_Temperature, 1e-9);
        Prefs("prefTempUnit", "C");
        assertEquals(Low.Temp + 5, I.m_Spot.m_Temperature, 1e-9);
        // 500 ft below the surface is clamped up to the surface altitude.
        I.SetPoint(I.MinAltitude() - 500, 2.0);
        assertEquals(I.MinAltitude(), I.m_Spot.m_Altitude);

        I.SetPoint(11000, -1.0);
        // Stopping the activity saves the set point, and a new Inspector starts from it.
        c.pause().stop();
        I = new Inspector(A.mSoundings);
        assertEquals(11000, I.m_Spot.m_Altitude);
        assertEquals(-1.0, I.m_Spot.m_Temperature, 0);
    }

    // A drag moves the spot and the readouts; taps on the chart or the wind graph show a tip
    @Test
    public void DragsSpotAndTapsShowTips() throws Exception {
        MainActivity a = Launch().get();
        DrawingPanel p = AppHarness.Panel(a);
        Artist A = Draw(p);
        Inspector I = A.m_Inspector;
        // The spot's screen position. Dragging 80 pixels up moves it to a higher altitude.
        float x = A.InspectorAt[0], y = A.InspectorAt[1];
        Gesture(p, x, y, x, y - 40, x, y - 80);
        assertTrue(I.m_Spot.m_Altitude > I.MinAltitude() + 1000);
        assertEquals(MyUtils.FormatAltitude(I.m_Spot.m_Altitude), Text(a, R.id.altitude));

        // Chart coordinates beside both graphs, so no tip is shown.
        Tap(p, 1200, 400);   // beside both graphs: no tip
        assertEquals(0, A.DrawInspectorHintAlpha);
        SpotReading Last = A.HintSpot;
        // x 950 falls on the wind graph, which shows a wind tip for a new spot.
        Tap(p, 950, 400);
        assertEquals(Artist.HintTypes.HINT_WIND, A.HintType);
        assertTrue(A.DrawInspectorHintAlpha > 0 && A.HintSpot != Last);
        Tap(p, 1200, 400);
        Last = A.HintSpot;
        // x 400 falls on the chart, which shows a spot tip.
        Tap(p, 400, 400);
        assertEquals(Artist.HintTypes.HINT_SPOT, A.HintType);
        assertTrue(A.DrawInspectorHintAlpha > 0 && A.HintSpot != Last);
    }

    // Pinch zoom, drag to pan, double tap and Toggle Zoom
    @Test
    public void ZoomsAndPans() throws Exception {
        MainActivity a = Launch().get();
        DrawingPanel p = AppHarness.Panel(a);
        Artist A = Draw(p);
        // c is a point on the chart and s a point near its top left, both in chart coordinates,
        // mapped to the screen before use.
        float[] c = {400, 400}, s = {100, 100};
        A.M.mapPoints(c);
        // The fingers go from 220 to 560 pixels apart. That asks for more zoom than allowed, so
        // the scale stops at Zoomed_Scale.
        Pinch(p, c[0], c[1]);   // out past the limit
        assertTrue(A.MagnificationScale == A.Zoomed_Scale && A.Zoomed_Scale > A.Default_Scale);

        // Mapped only now, because the zoom changed M.
        A.M.mapPoints(s);
        GraphCoordConverter Was = new GraphCoordConverter(A.CoordHelper);
        // A one-finger drag of 40 pixels in each direction pans the chart, moving both origins.
        Gesture(p, s[0], s[1], s[0] - 20, s[1] - 20, s[0] - 40, s[1] - 40);
        assertTrue(A.CoordHelper.m_OriginX != Was.m_OriginX && A.CoordHelper.m_OriginY != Was.m_OriginY);

        Gesture(p, c[0], c[1]);
        // The second down comes 100 ms after the first tap's up, close enough to make a double
        // tap.
        Send(p, ACTION_DOWN, c[0], c[1]);   // the second tap of a double tap
        Send(p, ACTION_UP, c[0], c[1]);
        // The double tap returns to the default magnification.
        assertEquals(A.Default_Scale, A.MagnificationScale, 0);
        assertEquals(1.0, A.CoordHelper.m_Scale, 0);
        // Toggle Zoom goes back to the zoomed scale, which User_Zoom reports as current.
        shadowOf(a).clickMenuItem(R.id.toggle_zoom);
        assertEquals(A.Zoomed_Scale, A.MagnificationScale, 0);
        assertTrue(p.User_Zoom.IsCurrent(A));
    }

    // Started, with the drawer closed
    private static ActivityController<MainActivity> Launch() throws Exception {
        AppHarness.NewProcess(AppHarness.SoundingServer());
        ActivityController<MainActivity> c = AppHarness.Launch();
        AppHarness.CloseDrawer(c.get());
        return c;
    }

    private static Artist Draw(DrawingPanel p) {
        // A bitmap the size of the panel, so layout uses the panel's real width and height.
        p.draw(new Canvas(Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        return p.A;
    }

    private static void Prefs(String key, String value) {
        // commit writes at once, and idling runs whatever the change posts to the main looper.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context()).edit().putString(key, value).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String Text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // One event; xy holds each finger's x and y
    private void Send(DrawingPanel p, int action, float... xy) {
        // One pointer per x and y pair, with pointer ids 0 to n-1.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (pp[i] = new PointerProperties()).id = i;
            (pc[i] = new PointerCoords()).x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        T += 100;
        if (action == ACTION_DOWN) Down = T;
        p.onTouchEvent(obtain(Down, T, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    // One finger, a second after the last: down at the first point, through the others, up at the last
    private void Gesture(DrawingPanel p, float... xy) {
        // One second past both the last event and the system clock, so that gestures never combine
        // into a double tap.
        T = Math.max(T, SystemClock.uptimeMillis()) + 1000;
        Send(p, ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            Send(p, ACTION_MOVE, xy[i], xy[i + 1]);
        Send(p, ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A tap at a point in graph coordinates
    private void Tap(DrawingPanel p, float x, float y) {
        float[] xy = {x, y};
        p.A.M.mapPoints(xy);
        Gesture(p, xy[0], xy[1]);
    }

    // Two fingers either side of (x, y), spreading apart
    private void Pinch(DrawingPanel p, float x, float y) {
        // Pointer index 1 shifted into the action, marking the second finger's down and up.
        int Second = 1 << ACTION_POINTER_INDEX_SHIFT;
        T = Math.max(T, SystemClock.uptimeMillis()) + 1000;
        // The fingers start 220 pixels apart, spread to 280 and then to 560, and lift in reverse
        // order.
        Send(p, ACTION_DOWN, x - 110, y);
        Send(p, ACTION_POINTER_DOWN | Second, x - 110, y, x + 110, y);
        Send(p, ACTION_MOVE, x - 140, y, x + 140, y);
        Send(p, ACTION_MOVE, x - 280, y, x + 280, y);
        Send(p, ACTION_POINTER_UP | Second, x - 280, y, x + 280, y);
        Send(p, ACTION_UP, x - 280, y);
    }
}
