/*
 * Collects feedback text and posts it as a UTF-8 form, together with the user's openid and a fixed
 * channel id, on a background thread. The raw response string comes back through a handler on the
 * main thread. The handler toasts the server's msg field and closes the activity. A send happens
 * only when the text is not empty.
 */
package com.evbenix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

// 意见反馈
public class FeedBackActivity extends Activity {

	private EditText et_content;

	/**
	 * The reply is expected as JSON with a msg field. An empty or unparsable reply keeps the
	 * default failure text. In both cases the activity finishes, so each send ends in one toast
	 * and the activity closing.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			String msg = "发送失败";
			try {
				msg = new JSONObject((String) message.obj).getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Toast.makeText(FeedBackActivity.this, msg, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		et_content = (EditText) findViewById(R.id.feedback_text);
		findViewById(R.id.feedback_send).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String content = et_content.getText().toString();
						// Only the empty string is rejected, so text made only of spaces is still
						// sent.
						if (content.length() == 0) {
							Toast.makeText(FeedBackActivity.this, "反馈内容不能为空",
									Toast.LENGTH_SHORT).show();
							return;
						}
						send(content);
					}
				});
	}

	private void send(final String content) {
		// The id is read on the calling thread, so the worker only captures final strings.
		final String openid = HttpConfig.getOpenid(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost(
						"http://chat.example/api.php?cmd=feedback");
				DefaultHttpClient dhc = new DefaultHttpClient();
				// Only the connect timeout is set, to 10 seconds. On an IOException str stays
				// empty, and the handler then shows the failure text.
				dhc.getParams().setParameter("http.connection.timeout", 10000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("channelid", "4001"));
				params.add(new BasicNameValuePair("content", content));
				String str = "";
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					HttpResponse httpResponse = dhc.execute(httpRequest);
					str = EntityUtils.toString(httpResponse.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The message is sent even after a failure, because the handler is what ends the
				// activity.
				handler.sendMessage(handler.obtainMessage(0, str));
			}
		}).start();
	}
}
