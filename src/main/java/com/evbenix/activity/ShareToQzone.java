/*
 * Posts a fixed share (title, link, summary and image URL) to Qzone through the Tencent SDK,
 * logging in first when needed. doPostImage builds a file Uri for screenshot.png on external
 * storage and hands it to doUploadPic, which sends only when ready() finds a valid session with an
 * openid. Otherwise ready() calls doLogin, whose login listener calls doPostImage again once login
 * completes. The request goes through requestAsync to share/add_share, and the two private
 * listener classes route every outcome to showResult for logging, while a successful reply also
 * toasts the server's msg.
 */
package com.evbenix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareToQzone {
	/**
	 * Permission scope passed to mTencent.login.
	 */
	private static final String SCOPE = "all";
	/**
	 * SDK instance supplied by the caller; its session, openid and token are read and rewritten in
	 * doUploadPic.
	 */
	private Tencent mTencent = null;

	private ProgressDialog mProgressDialog = null;

	private TextView mBaseMessageText = null;

	private TextView mMessageText = null;
	/**
	 * new Handler() binds to the Looper of the constructing thread, so this object must be created
	 * on a Looper thread (normally the UI thread) for the posted Runnables to run there.
	 */
	private Handler mHandler = new Handler();
	private Context context = null;
	private Activity activity = null;
	/**
	 * These three are copied from mTencent in doUploadPic right before each request.
	 */
	private String openid = null;
	private String access_token = null;
	private String expires_in = null;

	public ShareToQzone(Tencent tencent, Context context, Activity activity) {
		mTencent = tencent;
		this.context = context;
		this.activity = activity;
		mProgressDialog = new ProgressDialog(context);
	}

	/**
	 * True only when the session is valid and an openid exists; on false it toasts, triggers
	 * doLogin and returns false, so the caller sends nothing this time and the retry comes from
	 * the login listener.
	 */
	private boolean ready() {
		boolean ready = mTencent.isSessionValid()
				&& mTencent.getOpenId() != null;
		if (!ready) {
			Toast.makeText(context, "go to get openid", Toast.LENGTH_LONG)
					.show();

			this.doLogin();

		}
		return ready;
	}

	/**
	 * Starts a login when the session is invalid; when the session is already valid it logs out
	 * instead, which is the branch taken from ready() when only the openid is missing.
	 */
	public void doLogin() {
		if (!mTencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					Log.i("shareToQzone_4", values.toString());
					doPostImage();
				}
			};
			mTencent.login(activity, SCOPE, listener);

		} else {
			mTencent.logout(context);
		}
	}

	public void doPostImage() {
		String imagePath = Environment.getExternalStorageDirectory().toString()
				+ "/screenshot.png";

		File f = new File(imagePath);
		Uri uriLocalPath = Uri.fromFile(f);

		doUploadPic(uriLocalPath);
	}

	private void doUploadPic(Uri uriLocalPath) {
		// Every request field below is built only after ready() passes; a false result ends this
		// call with nothing sent.
		if (ready()) {
			Bundle params = new Bundle();// 要传递的参数
			params.putString("title", "无节操外星陪聊女仆萌萌");
			params.putString("url",
					"http://dl.chatapp.example");
			params.putString("summary",
					"全能火星陪聊女仆萌萌，心里只装着自己和主人，性格反复，傲娇卖萌腹黑三无女王多种属性切换，请轻点调戏，否则会进入毒舌暗黑模式，后果很严重哦！");
			params.putString("images",
					"http://www.chatapp.example/img/maid.jpg");

			params.putString("type", "4");
			// Re-applies the current token and openid to the SDK with a fixed expiry value before
			// the request.
			openid = mTencent.getOpenId();
			access_token = mTencent.getAccessToken();
			expires_in = "7776000";

			mTencent.setAccessToken(access_token, expires_in);
			mTencent.setOpenId(openid);

			// The base onComplete logs the whole response via showResult and then calls this
			// doComplete.
			IRequestListener listener = new BaseApiListener() {

				@Override
				protected void doComplete(JSONObject values, Object state) {
					try {
						// The value is discarded, but a missing ret key throws JSONException here
						// and skips the toast.
						values.getString("ret");
						final String msg = values
								.getString("msg");
						// 回调不在主线程,Toast交给mHandler
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			};
			// POST through the SDK; the null state is what the listener callbacks receive as
			// state.
			mTencent.requestAsync("share/add_share", params,
					"POST", listener, null);
		}
	}

	/**
	 * onComplete logs and then calls the doComplete hook, which is empty unless overridden;
	 * onError and onCancel only log through showResult.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			Log.i("shareToQzone_3", response.toString());
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
			showResult("onError:", "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}

	}

	/**
	 * Only writes base and msg to the log under two tags, posted to mHandler so it runs on that
	 * handler's thread; nothing appears on screen.
	 */
	private void showResult(final String base, final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("ShareToQzone_1", base);
				Log.i("ShareToQzone_2", msg);
			}
		});
	}

	/**
	 * Each failure callback only logs its exception through showResult; onComplete alone reaches
	 * the doComplete hook.
	 */
	private class BaseApiListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject response, Object state) {
			showResult("IRequestListener.onComplete:", response.toString());
			doComplete(response, state);
		}

		protected void doComplete(JSONObject response, Object state) {
		}

		@Override
		public void onIOException(IOException e, Object state) {
			showResult("IRequestListener.onIOException:", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			showResult("IRequestListener.onJSONException:", e.getMessage());
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			showResult("IRequestListener.onConnectTimeoutException:",
					e.getMessage());
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			showResult("IRequestListener.SocketTimeoutException:",
					e.getMessage());

		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			showResult("IRequestListener.onUnknowException:", e.getMessage());
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			showResult("IRequestListener.HttpStatusException:", e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			showResult("IRequestListener.onNetworkUnavailableException:",
					e.getMessage());
		}

	}

}
