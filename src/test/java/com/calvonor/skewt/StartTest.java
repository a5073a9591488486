package com.calvonor.skewt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void StartsWithGraphAndOpenDrawer() throws Exception {
        AppHarness.NewProcess("http://127.0.0.1:1");   // nothing listens there: no data
        MainActivity activity = AppHarness.Start();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof GraphFragment);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertTrue(AppHarness.Drawer(activity).isDrawerVisible(drawer));
        assertTrue(drawer.getAdapter().getCount() >= 6);
        assertEquals("No data found for KBDU", activity.getActionBar().getTitle().toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }
}
