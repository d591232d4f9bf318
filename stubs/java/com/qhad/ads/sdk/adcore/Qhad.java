// Stand-in for the 360 Qhad ad SDK: showBanner adds a placeholder banner (solid colour, network
// name) to the container.
package com.qhad.ads.sdk.adcore;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class Qhad {
	public static void showBanner(ViewGroup container, Activity activity, String adSpaceId,
			boolean test) {
		TextView banner = new TextView(activity);
		banner.setText("Qhad Banner");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(0xFF19B955);
		banner.setGravity(Gravity.CENTER);
		banner.setPadding(20, 20, 20, 20);
		container.addView(banner);
	}
}
