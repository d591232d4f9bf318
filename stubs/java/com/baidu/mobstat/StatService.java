// Stand-in for Baidu Mobile Statistics (StatService): each call only logs the event.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void onEvent(Context context, String eventId, String label, int acc) {
		Log.i(TAG, "onEvent " + eventId + " " + label + " " + acc);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
