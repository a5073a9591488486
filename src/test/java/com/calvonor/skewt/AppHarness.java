package com.calvonor.skewt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;

// The host's part for tests and the start: a new process's static state, the permissions Android
// grants, the drawing surface a device creates, the main looper, and the stand-in sounding server.
class AppHarness {
    /**
     * Started once and shared by every test in this JVM.
     */
    private static String Server;

    // http://127.0.0.1:PORT of the stand-in server from stubs/, serving its sample data
    static synchronized String SoundingServer() throws IOException {
        // synchronized so concurrent callers still start only one server.
        if (Server == null) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/SoundingServer.java", "0", "stubs/server/data")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Reads the server's first line of output. Its last space-separated word is taken as
            // host:port. If the server exits before printing, Line is null and the next line
            // throws.
            String Line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            Server = "http://" + Line.substring(Line.lastIndexOf(' ') + 1);
            // Stops the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        }
        return Server;
    }

    // The app's statics as a new process has them, the server setting, and the normal permissions
    static void NewProcess(String server) {
        // Robolectric runs every test in one JVM, so statics left by an earlier test must be reset
        // here.
        Favourites.Loaded = false;
        Favourites.Dirty = false;
        Favourites.DataSources = new ArrayList<>();
        WayPoints.m_Store = null;
        WayPoints.Loaded = false;
        WayPointDialog._thread = null;
        MyUtils.DataSource = new GraphDataSource();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefSoundingServer", server).commit();
        // Location is not granted here. The tests that need it grant it themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    static MainActivity Start() throws InterruptedException {
        return Launch().get();
    }

    // Starts MainActivity, creates the drawing surface and waits for the first load
    static ActivityController<MainActivity> Launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DrawingPanel panel = Panel(activity);
        // The callbacks are called by hand, as a device does when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(panel.getHolder());
        SettleDrawer(activity);
        AwaitLoad(activity);
        return controller;
    }

    // Runs the drawer's slide to its end, as frames drawn on a device do
    static void SettleDrawer(MainActivity activity) {
        // 50 frames of 20 ms give the slide one second of looper time.
        for (int frame = 0; frame < 50; frame++) {
            Drawer(activity).computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void CloseDrawer(MainActivity activity) {
        Drawer(activity).closeDrawers();
        SettleDrawer(activity);
    }

    static DrawingPanel Panel(MainActivity activity) {
        return (DrawingPanel) activity.findViewById(R.id.grid);
    }

    static DrawerLayout Drawer(MainActivity activity) {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    // Runs the main looper until the download thread has handed its file to LoadGraphData
    static void AwaitLoad(MainActivity activity) throws InterruptedException {
        Artist A = Panel(activity).A;
        // Waits at most 500 × 10 ms, about 5 s. It stops early once data or a failure is recorded.
        // The sleep lets the download thread run, and idle runs what it posted. A timeout returns
        // without failing.
        for (int i = 0; i < 500 && A.mSoundings == null && !A.mLoadFailed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs whatever the load queued on its last pass.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
