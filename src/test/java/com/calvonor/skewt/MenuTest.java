/*
 * Drives MainActivity's options menu under Robolectric and checks what each item leads to: the
 * settings screen and its version clicks, the quick start guide, the debug-log email chooser, and
 * a remove-favourite click followed by a swipe on the drawing panel. Each test begins from a new
 * AppHarness process pointed at the sounding server, with the drawer closed. ClickMenu returns the
 * intent the click started, which the tests then build into an activity or inspect directly. The
 * fling test swaps the JVM security manager so the exit at the end of the reload animation becomes
 * a catchable exception, then puts the old manager back.
 */
package com.calvonor.skewt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.security.Permission;

// The options menu: settings, the quick start guide, emailing the debug log; and the fling that reloads
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Set anew by Start before every test; all the tests click menus and read views through it.
     */
    MainActivity activity;

    @Before
    public void Start() throws Exception {
        // The process is set up before the activity starts, so the activity is created against the
        // server address given here.
        AppHarness.NewProcess(AppHarness.SoundingServer());
        activity = AppHarness.Start();
        // The drawer opens on a first start (see StartTest); closing it leaves the graph and its
        // readouts to work with.
        AppHarness.CloseDrawer(activity);
    }

    Intent ClickMenu(int id) {
        // Fails the test unless the click is handled; the shadow then returns the intent it
        // started, or null if it started none.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void SettingsChangeUnitsAndShowVersion() throws Exception {
        Intent intent = ClickMenu(R.id.menu_settings);
        // Builds the settings screen from the menu's own intent, so it gets whatever extras the
        // menu put in.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Each key must be present; the key is the failure message, naming the missing one.
        for (String key : new String[] { "prefTimeUnit", "prefTempUnit", "prefAltitudeUnit", "prefWindDirUnit",
                "prefWindSpeedUnit", "prefWindGraphRedLineUnit", "prefDefaultThermalTrigger", "prefFullGraphLines",
                "prefShow24Hours", "prefStartWithDrawerOpen" })
            assertTrue(key, settings.findPreference(key) != null);
        assertEquals("1.0", settings.findPreference("prefAppVersion").getSummary());

        ListPreference temperature = (ListPreference) settings.findPreference("prefTempUnit");
        temperature.setValue("C");
        // After a value is set, the summary shows the entry chosen, not the stored value.
        assertEquals(temperature.getEntry(), temperature.getSummary());
        // The unit change reaches MainActivity through shared preferences; the readout is only
        // checked once the reload ends.
        AppHarness.AwaitLoad(activity);
        String shown = ((TextView) activity.findViewById(R.id.temperature)).getText().toString();
        // The temperature readout must end with the degree sign and C.
        assertTrue(shown, shown.endsWith("\u00B0C"));

        // Five clicks on the version email the debug log, four don't
        Preference version = settings.findPreference("prefAppVersion");
        // The listener is called directly, four times, with no activity started in between.
        for (int n = 0; n < 4; n++)
            version.getOnPreferenceClickListener().onPreferenceClick(version);
        assertNull(shadowOf(settings).getNextStartedActivity());
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        // The fifth click starts a chooser from the settings screen itself.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void QuickStartShowsGuide() {
        Intent intent = ClickMenu(R.id.menu_quick_start);
        QuickStartActivity guide = Robolectric.buildActivity(QuickStartActivity.class, intent).setup().get();
        String text = ((TextView) guide.findViewById(android.R.id.text1)).getText().toString();
        assertTrue(text, text.startsWith("SkewT Quick Start"));
    }

    @Test
    public void EmailsDebugLog() {
        Intent chooser = ClickMenu(R.id.email_me);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(Utils.getDeviceName()));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Load data file : " + GraphFragment.This.CacheFileName(0)));
    }

    @Test
    public void FlingReloads() {
        // Removing a favourite leaves the favourites with unsaved changes, which the reload must
        // write out (checked below).
        ClickMenu(R.id.remove_favourite);   // a change for the fling to save
        DrawingPanel panel = AppHarness.Panel(activity);
        // A horizontal swipe: down at x 100, move to 200, up at 300, 20 ms in all, y fixed at 200.
        long t = SystemClock.uptimeMillis();
        panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        panel.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        panel.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 200, 0));
        // The swipe starts an animation on the panel rather than reloading at once.
        assertTrue(panel.getAnimation() != null);

        // The restart ends the process: stop it there
        SecurityManager previous = System.getSecurityManager();
        // The empty checkPermission lets everything else through, including putting the old
        // manager back in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            // Any System.exit becomes a SecurityException instead of ending the test JVM.
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            // The frames a device draws run the animation to its end
            Animation jump = panel.getAnimation();
            assertThrows(SecurityException.class, () -> {
                // The first call at time 0 starts the animation; the second, 10 s later, is past
                // its end, and that end leads to the exit.
                jump.getTransformation(0, new Transformation());
                jump.getTransformation(10000, new Transformation());
            });
        } finally {
            // Restored even when the assertion fails, so later tests run with the usual manager.
            System.setSecurityManager(previous);
        }
        // Before exiting, the reload leaves the marker that SoundingTest shows makes the next
        // start refetch, saves the favourites and clears their dirty flag.
        assertTrue(new File(activity.getCacheDir(), "ReloadMarker.tag").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SkewT/favourites.json").exists());
        assertFalse(Favourites.Dirty);
        // A restart is scheduled through the alarm manager; its pending intent must target
        // MainActivity.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
