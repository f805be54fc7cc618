/*
 * Game activity that publishes itself in the static app field for static callers such as
 * getPowerStr, keeps a connectivity receiver registered while it lives, and queues JavaScript for
 * the engine's GL thread.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity {

	public static AppActivity app;

	ListenNetStateBroadcastReceiver netStateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getPowerStr reads app, so it only works after onCreate has run.
		app = this;
		netStateReceiver = new ListenNetStateBroadcastReceiver();
		registerReceiver(netStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(netStateReceiver);
		super.onDestroy();
	}

	/**
	 * Hands the script to the engine on its GL thread.
	 */
	public void evalString(final String js) {
		runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(js);
			}
		});
	}

	/**
	 * Battery level 0-100 as text, from the sticky battery intent.
	 */
	static String getPowerStr(String v) {
		// A null receiver only fetches the last sticky battery intent, so there is nothing to
		// unregister.
		Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Multiplying first keeps integer precision: level 40 of scale 50 gives 4000 / 50 = 80,
		// while 40 / 50 * 100 would give 0.
		return level * 100 / scale + "";
	}
}
