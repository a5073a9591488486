/*
 * Receives a broadcast and reads its Status, Blarg and Height extras into local values, with
 * Height NaN when absent.
 */
package com.calvonor.skewt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String Stat=intent.getStringExtra("Status");
        String Blarg=intent.getStringExtra("Blarg");
        double H=intent.getDoubleExtra("Height",Double.NaN);
    }
}
