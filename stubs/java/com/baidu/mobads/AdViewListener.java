// Stand-in for the Baidu Mobads SDK listener: the callbacks BaiduMobadsAdapter implements.
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {
	void onAdClick(JSONObject json);

	void onAdFailed(String msg);

	void onAdReady(AdView adView);

	void onAdShow(JSONObject json);

	void onAdSwitch();

	void onVideoClickAd();

	void onVideoClickClose();

	void onVideoClickReplay();

	void onVideoError();

	void onVideoFinish();

	void onVideoStart();
}
