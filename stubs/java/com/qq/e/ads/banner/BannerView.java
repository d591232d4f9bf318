// Stand-in for the Tencent GDT SDK BannerView: a placeholder view (solid colour, network name);
// loadAD reports onADReceiv on the main looper, and again every setRefresh seconds until destroy.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView {
	private AbstractBannerADListener listener;
	private int refresh;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable load = new Runnable() {
		@Override
		public void run() {
			listener.onADReceiv();
			if (refresh > 0) {
				handler.postDelayed(this, refresh * 1000L);
			}
		}
	};

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
		setText("GDT Banner");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF12B7F5);
		setGravity(Gravity.CENTER);
		setPadding(20, 20, 20, 20);
	}

	public void setRefresh(int seconds) {
		refresh = seconds;
	}

	public void setADListener(AbstractBannerADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		handler.post(load);
	}

	public void destroy() {
		handler.removeCallbacks(load);
	}
}
