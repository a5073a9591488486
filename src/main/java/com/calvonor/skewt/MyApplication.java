package com.calvonor.skewt;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    // True when the process starts, so the drawer opens on the first start only (GraphFragment.onStart clears it)
    static boolean OpenDrawerOnCreate;
    private static Context AppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext = getApplicationContext();
        OpenDrawerOnCreate = true;
    }

    static Context context() {
        return AppContext;
    }
}
