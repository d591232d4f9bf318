/*
 * Fetches start-up data from the server on a background thread and applies it on the thread that
 * created the handler. getStartMsg posts the openid value (as imei) and a fixed channel id, and on
 * HTTP 200 passes the body string to handler. handleMessage stores data.level and data.title in
 * the robot_talk preferences and on tv through setLevel, then forwards the raw JSON to
 * tv.onReceiveActiveData when its type is non-zero.
 */
package com.evbenix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActive {

	private Context cx;
	private TalkingView tv;

	public StartActive(Context cx, TalkingView tv) {
		this.cx = cx;
		this.tv = tv;
	}

	/**
	 * Created with the object, so it binds to the constructing thread's Looper; construct on the
	 * UI thread because handleMessage updates tv.
	 */
	final Handler handler = new Handler() {

		public void handleMessage(Message message) {
			String str = (String) message.obj;
			Log.e("startActive", "json=" + str);
			// setLevel catches its own JSON errors, so a body without data still reaches the type
			// check; a body that is not JSON or has no type skips forwarding.
			setLevel(str);
			try {
				JSONObject jobj = new JSONObject(str);
				int type = jobj.getInt("type");
				if (type != 0) {
					tv.onReceiveActiveData(str);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Both keys are read before any write, so a missing level or title throws first and leaves
	 * preferences and view unchanged.
	 */
	private void setLevel(String str) {
		try {
			JSONObject jobj = new JSONObject(str);
			int level = jobj.getJSONObject("data").getInt("level");
			String title = jobj.getJSONObject("data").getString("title");
			SharedPreferences sp = cx.getSharedPreferences("robot_talk",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("level", level);
			editor.putString("title", title);
			editor.commit();
			tv.setLevelDesc(level, title);
			Log.e("", "level=" + level);
			Log.e("", "title=" + title);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void getStartMsg() {

		Thread jsonThread = new Thread(new Runnable() {

			@Override
			public void run() {
				String postUrl = "http://www.chatapp.example/api.php?cmd=startActive";
				HttpPost httpRequest = new HttpPost(postUrl);
				DefaultHttpClient dhc = new DefaultHttpClient();
				// This value is what the server receives under the imei field.
				String imei = HttpConfig.getOpenid(cx);
				String channel = "4001";
				// Only the connect timeout is set, at 10000 ms.
				dhc.getParams().setParameter("http.connection.timeout", 10000);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("imei", imei));
				params.add(new BasicNameValuePair("channelid", channel));

				HttpResponse httpResponse;

				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					httpResponse = dhc.execute(httpRequest);
					int reqCode = httpResponse.getStatusLine().getStatusCode();
					// Any other status is only logged; the handler gets no message and tv is not
					// updated.
					if (reqCode == HttpStatus.SC_OK) {
						HttpEntity entity = httpResponse.getEntity();
						String str = EntityUtils.toString(entity);
						Log.e("Setting", str);
						// The body travels in obj; handleMessage ignores what and reads only obj.
						Message message = handler.obtainMessage(0, str);
						handler.sendMessage(message);
					} else {
						Log.e("Setting", "" + reqCode);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on success, non-200 and exception paths alike, releasing the client's
					// connections.
					dhc.getConnectionManager().shutdown();
				}

			}
		});

		jsonThread.start();

	}
}
