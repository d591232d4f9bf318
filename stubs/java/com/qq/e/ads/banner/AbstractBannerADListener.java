// Stand-in for the Tencent GDT SDK banner listener.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
	public abstract void onADReceiv();

	public abstract void onNoAD(int errorCode);

	public void onADExposure() {
	}

	public void onADClicked() {
	}

	public void onADClosed() {
	}
}
