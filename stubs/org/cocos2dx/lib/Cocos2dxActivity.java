// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is a host, not rebuilt here):
// a plain Activity, with no GL thread, so runOnGLThread runs its task on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
