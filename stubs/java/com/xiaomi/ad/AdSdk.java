// Stand-in for the Xiaomi ad SDK (AdSdk): initialize only records that it was called.
package com.xiaomi.ad;

import android.content.Context;

public class AdSdk {
	public static boolean initialized = false;

	public static void initialize(Context context, String appId) {
		initialized = true;
	}
}
