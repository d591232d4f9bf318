// Stand-in for the Tencent Open SDK (QQ log-in and Qzone share): login opens a local session at
// once; requestAsync answers on a new thread, without any network.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one session as an open id and token pair, which requestAsync checks on its own thread
 * before echoing the path and title.
 */
public class Tencent {
	private String appId;
	private String openId;
	private String accessToken;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return openId != null && accessToken != null;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * expiresIn is ignored here; the real SDK records the expiry.
	 */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		openId = "openid-" + appId;
		accessToken = UUID.randomUUID().toString();
		JSONObject values = new JSONObject();
		try {
			values.put("openid", openId);
			values.put("access_token", accessToken);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return;
		}
		listener.onComplete(values);
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
	}

	public void requestAsync(final String graphPath, final Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!isSessionValid()) {
					listener.onIOException(new IOException("no valid session"), state);
					return;
				}
				try {
					JSONObject response = new JSONObject();
					response.put("ret", 0);
					response.put("msg", graphPath + ": " + params.getString("title"));
					listener.onComplete(response, state);
				} catch (JSONException e) {
					listener.onJSONException(e, state);
				}
			}
		}.start();
	}
}
