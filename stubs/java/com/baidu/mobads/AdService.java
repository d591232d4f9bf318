// Stand-in for the Baidu Mobads SDK AdService: puts a placeholder AdView into the container,
// then reports onAdReady and onAdShow to the listener on the main looper.
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONObject;

public class AdService {
	public AdService(Context context, ViewGroup container, ViewGroup.LayoutParams lp,
			final AdViewListener listener) {
		final AdView adView = new AdView(context);
		container.addView(adView, lp);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdReady(adView);
				listener.onAdShow(new JSONObject());
			}
		});
	}
}
