/*
 * Static helpers: a lasting random user id, the app's version code and name from the package
 * manager, and a rounded-corner copy of a bitmap.
 */
package com.evbenix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.UUID;

public class HttpConfig {

	// 用户标识,每次安装生成一次,保存在robot_talk中
	public static String getOpenid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("robot_talk",
				Context.MODE_PRIVATE);
		// The id is made once. The first call stores a UUID with its dashes removed, 32 hex
		// characters, under openid, and later calls return that stored value.
		String openid = sp.getString("openid", null);
		if (openid == null) {
			openid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("openid", openid).commit();
		}
		return openid;
	}

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 here, and the empty string in getVerName, are the fallbacks when the package
			// lookup fails.
			return -1;
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// 圆角图片
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// First an opaque rounded rectangle with corner radius pixels is painted. SRC_IN then
		// keeps the source bitmap only where that shape was drawn, so the corners of the ARGB_8888
		// output stay transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
