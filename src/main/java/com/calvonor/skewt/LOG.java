package com.calvonor.skewt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

// The app's debug log: each line goes to Android's log and is kept for this run, to be emailed.
class LOG {
    private static final String TAG = "SkewT";
    private static final StringBuffer DebugLog = new StringBuffer();

    static void i(String Message) {
        Log.i(TAG, Message);
        DebugLog.append(Message).append('\n');
    }

    static void e(String Message, Throwable e) {
        Log.e(TAG, Message, e);
        DebugLog.append(Message).append(": ").append(Log.getStackTraceString(e)).append('\n');
    }

    // An email carrying the debug log, with the system log added first
    static Intent EmailLog(Context c) {
        Utils.DumpLog();
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.app_name) + " debug log, " + Utils.getDeviceName());
        email.putExtra(Intent.EXTRA_TEXT, DebugLog.toString());
        return Intent.createChooser(email, "Email the debug log");
    }
}
