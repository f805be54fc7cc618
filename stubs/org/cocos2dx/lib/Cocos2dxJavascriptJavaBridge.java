// Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge: there is no JavaScript engine
// here, so a script handed to it is logged under the tag below.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

	public static final String TAG = "Cocos2dxJsBridge";

	public static void evalString(String script) {
		Log.i(TAG, script);
	}
}
