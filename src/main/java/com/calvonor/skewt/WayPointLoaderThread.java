/*
 * Runs the waypoint file load off the UI thread and passes the progress callback to
 * WayPoints.LoadWayPointFiles. Once loading returns, it posts the completion callback to the UI
 * thread.
 */
package com.calvonor.skewt;

import android.app.Activity;

class WayPointLoaderThread extends Thread
{
	Runnable m_Callback;
	Runnable m_CompletedCallback;
	Activity m_Activity;

	WayPointLoaderThread(Activity activity, Runnable runnable, Runnable completedCallback)
	{
		m_CompletedCallback = completedCallback;
		m_Callback = runnable;
		m_Activity = activity;
	}

	@Override
	public void run()
	{
		WayPoints.LoadWayPointFiles(m_Activity, m_Callback);
		// Posted even when loading returned early because the store already existed.
		m_Activity.runOnUiThread(m_CompletedCallback);
	}
}
