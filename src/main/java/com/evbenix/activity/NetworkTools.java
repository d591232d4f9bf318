/*
 * HTTP helpers built around one private streaming GET: getContent reads a whole response as UTF-8
 * text, and download saves one into a file. uploadFile hands the recording at path to
 * WeChartActivity.
 */
package com.evbenix.activity;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
		// The context must be a WeChartActivity, or the cast throws ClassCastException.
		return ((WeChartActivity) context).uploadFile(
				"http://chat.example/api.php?cmd=uploadAudio", path);
	}

	public static String getContent(String url, int connectTimeout,
			int readTimeout) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(url, connectTimeout, readTimeout, out);
		return out.toString("UTF-8");
	}

	// 下载到file: 先写临时文件, 完成再改名; 失败返回false, 不留文件
	public static boolean download(String url, File file) {
		// Writing to name.tmp and renaming only after a full copy means a partial download never
		// shows up under the target name. The finally delete removes the temp file on failure;
		// after a successful rename there is nothing left to delete.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				get(url, 0, 0, out);
			} finally {
				out.close();
			}
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			tmp.delete();
		}
	}

	private static void get(String url, int connectTimeout, int readTimeout,
			OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		try {
			// Any status other than 200 becomes an IOException, so callers see such replies as
			// failures.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream is = conn.getInputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
		} finally {
			conn.disconnect();
		}
	}
}
