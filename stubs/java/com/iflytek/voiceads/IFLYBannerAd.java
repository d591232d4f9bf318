// Stand-in for the iFLYTEK voiceads SDK banner: a placeholder view (solid colour, network name),
// hidden until showAd(); loadAd reports onAdReceive on the main looper, or onAdFailed once a test's
// own call has cleared fill.
package com.iflytek.voiceads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class IFLYBannerAd extends TextView {
	public static boolean fill = true;

	private IFLYBannerAd(Context context) {
		super(context);
		setText("iFLYTEK Ads");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFFE53935);
		setGravity(Gravity.CENTER);
		setPadding(20, 20, 20, 20);
		setVisibility(INVISIBLE);
	}

	public static IFLYBannerAd createBannerAd(Context context, String adUnitId) {
		return new IFLYBannerAd(context);
	}

	public void setAdSize(IFLYAdSize size) {
	}

	public void setParameter(String key, String value) {
		Log.i("IFLYBannerAd", key + "=" + value);
	}

	public void loadAd(final IFLYAdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (fill) {
					listener.onAdReceive();
				} else {
					listener.onAdFailed(new AdError());
				}
			}
		});
	}

	public void showAd() {
		setVisibility(VISIBLE);
	}
}
