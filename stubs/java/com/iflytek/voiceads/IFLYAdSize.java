// Stand-in for the iFLYTEK voiceads SDK ad sizes.
package com.iflytek.voiceads;

public enum IFLYAdSize {
	BANNER
}
