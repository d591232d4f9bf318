// Stand-in for the Tencent GDT SDK banner sizes.
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
