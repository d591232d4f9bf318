/*
 * Takes the device's last known location, trying GPS first and the network provider second. It
 * posts the latitude and longitude with the user's openid as a UTF-8 form on a background thread.
 * No update is requested from the providers, so only a fix already cached by the system is used,
 * and with no such fix nothing is sent. The server's reply is only logged.
 */
package com.evbenix.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

// 取最后已知位置,上报给服务器(天气用)
public class LocationService {

	private Activity activity;

	public LocationService(Activity activity) {
		this.activity = activity;
	}

	public void getLocation() {
		LocationManager lm = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		// 先GPS,再网络
		Location location = lm
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// Both providers returned null, so no request is made.
		if (location == null) {
			return;
		}
		final String openid = HttpConfig.getOpenid(activity);
		// The coordinates become strings on the calling thread, so the worker only captures final
		// strings.
		final String latitude = String.valueOf(location.getLatitude());
		final String longitude = String.valueOf(location.getLongitude());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost(
						"http://chat.example/api.php?cmd=location");
				DefaultHttpClient dhc = new DefaultHttpClient();
				// The connect timeout is set to 10 seconds. Network errors are printed and
				// dropped, with no retry.
				dhc.getParams().setParameter("http.connection.timeout", 10000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("latitude", latitude));
				params.add(new BasicNameValuePair("longitude", longitude));
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					HttpResponse httpResponse = dhc.execute(httpRequest);
					Log.e("Location", EntityUtils.toString(httpResponse
							.getEntity()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
