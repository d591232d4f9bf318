// Stand-in for the Tencent GDT SDK InterstitialAD: loadAD reports onADReceive on the main looper;
// show() opens a plain placeholder dialog, kept in lastShown.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAD {
	// 最后一次 show() 打开的对话框
	public static AlertDialog lastShown;

	private Activity activity;
	private AbstractInterstitialADListener listener;

	public InterstitialAD(Activity activity, String appId, String posId) {
		this.activity = activity;
	}

	public void setADListener(AbstractInterstitialADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onADReceive();
			}
		});
	}

	public void show() {
		lastShown = new AlertDialog.Builder(activity).setTitle("GDT Interstitial")
				.setMessage("GDT Interstitial").setPositiveButton("OK", null).show();
	}
}
