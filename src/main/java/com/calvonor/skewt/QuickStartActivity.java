/*
 * Shows the quick start guide, an HTML raw resource rendered into a TextView, or an error string
 * when it cannot be read.
 */
package com.calvonor.skewt;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;

public class QuickStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_start_layout);
        setTitle(getString(R.string.quick_start_guide));
        this.SetContent();
    }

    public void SetContent() {
        TextView tv = (TextView)findViewById(android.R.id.text1);
        CharSequence MessageText = getString(R.string.error_cant_show_help);

        try (InputStream is =getResources().openRawResource(R.raw.quick_state_guide)) {
            // The buffer is sized from available() and filled by a single read; an empty read or
            // any exception leaves the error text in place.
            byte[] b = new byte[is.available()];
            if (is.read(b)>0) {
                MessageText= Html.fromHtml(new String(b));
            }
        } catch (Exception e) {
        }
        tv.setText(MessageText);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
