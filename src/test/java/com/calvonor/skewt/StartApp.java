package com.calvonor.skewt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the app as a user would here (mvn test -Dtest=StartApp): MainActivity under Robolectric,
// with the stand-in sounding server serving its sample. It draws the window into target/screen.png
// and prints the title and the readouts; it asserts nothing.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void Run() throws Exception {
        AppHarness.NewProcess(AppHarness.SoundingServer());
        MainActivity activity = AppHarness.Start();
        // The drawer opens on a first start and would cover the chart in the picture.
        AppHarness.CloseDrawer(activity);

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        AppHarness.AwaitLoad(activity);
        window.draw(new Canvas(screen));   // again, with the readouts the first drawing worked out
        // FileOutputStream throws if the target folder does not exist, so run from the project
        // folder.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless; Android ignores the quality of 100 for it.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + activity.getActionBar().getTitle());
        int[] readouts = { R.id.load_date, R.id.timebar_label, R.id.altitude, R.id.temperature, R.id.temp_delta,
                R.id.wind, R.id.ceiling_altitude, R.id.ceiling_temp, R.id.ceiling_temp_delta, R.id.ceiling_wind };
        for (int id : readouts)
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        System.out.println("Screen: target/screen.png");
    }
}
