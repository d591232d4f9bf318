// Stand-in for the iFLYTEK voiceads SDK error type (only named by IFLYAdListener.onAdFailed).
package com.iflytek.voiceads;

public class AdError {
}
