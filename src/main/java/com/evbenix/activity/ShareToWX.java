/*
 * Shares the external-storage screenshot.png to the WeChat timeline as an image message. regToWX
 * must run before shareImage, because it creates and registers the api object that shareImage
 * sends through. shareImage returns early with a toast of the path when the file is missing, and
 * logs whether sendReq accepted the request.
 */
package com.evbenix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.File;

public class ShareToWX {
	/**
	 * Used both to create the API object and to register the app.
	 */
	private static final String APPID = "YOUR_WX_APP_ID";
	private IWXAPI api;
	private Activity activity;

	public ShareToWX(Activity activity) {
		this.activity = activity;
	}

	public void regToWX() {
		api = WXAPIFactory.createWXAPI(activity, APPID);
		api.registerApp(APPID);

	}
	
	public void shareImage() {
		WXImageObject imgObj = new WXImageObject();
		 String imagePath = Environment.getExternalStorageDirectory().toString()
					+ "/screenshot.png";
		final File f = new File(imagePath);
		// Missing file: the toast shows the path that was checked and no request is built.
		if (!f.exists()) {
			Toast.makeText(activity, " path = " + imagePath, Toast.LENGTH_LONG)
					.show();
			return;
		}
		imgObj.setImagePath(imagePath);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		msg.description = "分享图片到朋友圈，让好友来看看这些又去的聊天对话吧！";
		msg.title = "分享图片到朋友圈";

		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		Bitmap.createScaledBitmap(bmp, 120, 200, true);
		bmp.recycle();
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// Timeline scene, so the image goes to the friends feed rather than a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		boolean ret = api.sendReq(req);
		
		Log.e("shareImage", ret+"");

	}
	/**
	 * Tags the request with the type plus the current milliseconds, such as "img" followed by that
	 * number; a null type gives only the number.
	 */
	private String buildTransaction(String type) {

		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
