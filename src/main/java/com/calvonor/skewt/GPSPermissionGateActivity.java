/*
 * Waits on the fine-location permission. It asks as soon as it is created, returns RESULT_OK and
 * closes once the permission is held, and otherwise shows a button to ask again. Leaving with Back
 * returns RESULT_CANCELED, so the caller can tell the two outcomes apart.
 */
package com.calvonor.skewt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class GPSPermissionGateActivity extends Activity implements View.OnClickListener {
    private static final String PermissionString = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final int MY_PERMISSIONS_REQUEST = 42;
    private Button AskAgainButton = null;

    /**
     * Static so callers can check the permission without starting this activity.
     */
    public static boolean HasPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gps_permission_gate);

        AskAgainButton = (Button) findViewById(R.id.fab_recheck);
        AskAgainButton.setOnClickListener(this);
        // Hidden until a request comes back without the permission.
        AskAgainButton.setVisibility(View.GONE);

        RequestPermissions();
    }

    private void RequestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{PermissionString}, MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The current permission state is checked instead of grantResults or requestCode, so any
        // result callback that arrives once the permission is held closes the activity.
        if (HasPermission(this)) {
            setResult(RESULT_OK);
            finish();
        } else {
            AskAgainButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        RequestPermissions();
    }

    @Override
    public void onBackPressed() {
        //if we want out of here - permission denied
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
