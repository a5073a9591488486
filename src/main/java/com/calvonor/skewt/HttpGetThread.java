package com.calvonor.skewt;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

// Downloads a sounding into the cache file that GraphFragment.LoadGraphData reads, then tells the UI.
class HttpGetThread extends Thread {
    URL _website;
    String _FileName;
    Context _Context;
    Handler _Notifier;
    private volatile boolean _Running = false;

    HttpGetThread(URL website, String FileName) {
        _website = website;
        _FileName = FileName;
    }

    void setRunning(boolean running) {
        _Running = running;
    }

    @Override
    public void run() {
        try {
            String Text = DataFetch.get(_website);
            try (FileWriter out = new FileWriter(new File(_Context.getCacheDir(), _FileName))) {
                out.write(Text);
            }
        } catch (Exception e) {
            // Load anyway: an older cache file, or the no data title
            LOG.e("Download " + _website, e);
        }
        if (_Running) _Notifier.sendEmptyMessage(0);
    }
}
