// Stand-in for the WeChat SDK factory: the API it returns sends nothing; sendReq keeps the request
// in lastReq and returns true when the message's image file exists.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class WXAPIFactory {
	// 最后一次 sendReq 收到的请求
	public static SendMessageToWX.Req lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public void registerApp(String id) {
				Log.i("WXAPI", "registerApp " + id);
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return new File(req.message.mediaObject.imagePath).exists();
			}
		};
	}
}
