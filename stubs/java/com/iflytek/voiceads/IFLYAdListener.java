// Stand-in for the iFLYTEK voiceads SDK listener.
package com.iflytek.voiceads;

public interface IFLYAdListener {
	void onAdReceive();

	void onAdClick();

	void onAdClose();

	void onAdFailed(AdError error);
}
