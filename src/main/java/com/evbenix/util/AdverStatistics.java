/*
 * Keeps a lasting counter for each key, raised by one on each addupOnce call.
 */
package com.evbenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/*
 * 广告事件统计: 次数存在 "adver_statistics" 里, 键为 network_event
 */
public class AdverStatistics {

	private SharedPreferences sp;

	public AdverStatistics(Activity activity) {
		sp = activity.getSharedPreferences("adver_statistics", Context.MODE_PRIVATE);
	}

	// 该网络该事件的次数加一
	public void addupOnce(String network, String event) {
		String key = network + "_" + event;
		// Reads the count, adds one and commits synchronously, so the first call for a key stores
		// 1.
		sp.edit().putInt(key, sp.getInt(key, 0) + 1).commit();
	}
}
