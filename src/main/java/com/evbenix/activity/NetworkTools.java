package com.evbenix.activity;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkTools {

	private Context context;
	private String path;

	public NetworkTools(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	// 上传录音文件,失败返回""
	public String uploadFile() {
		return ((WeChartActivity) context).uploadFile(
				"http://chat.example/api.php?cmd=uploadAudio", path);
	}

	public static String getContent(String url, int connectTimeout,
			int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
