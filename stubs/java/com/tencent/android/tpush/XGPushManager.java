// Stand-in for Tencent XG push (XGPushManager): each call only logs.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class XGPushManager {
	private static final String TAG = "XGPushManager";

	/**
	 * Nothing is registered here, unlike the real SDK's device registration.
	 */
	public static void registerPush(Context context) {
		Log.i(TAG, "registerPush " + context.getPackageName());
	}

	public static void onActivityStarted(Activity activity) {
		Log.i(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
	}

	public static void onActivityStoped(Activity activity) {
		Log.i(TAG, "onActivityStoped " + activity.getClass().getSimpleName());
	}
}
