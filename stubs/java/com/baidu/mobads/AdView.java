// Stand-in for the Baidu Mobads SDK ad view: a placeholder banner (solid colour, network name).
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("Baidu Mobads");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF2932E1);
		setGravity(Gravity.CENTER);
		setPadding(20, 20, 20, 20);
	}
}
