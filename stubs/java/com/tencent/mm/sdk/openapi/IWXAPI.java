// Stand-in for the WeChat SDK API interface.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	void registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
