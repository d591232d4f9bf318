// Stand-in for the WeChat SDK media message.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXImageObject mediaObject;
	public String title;
	public String description;
}
