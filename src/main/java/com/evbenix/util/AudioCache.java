package com.evbenix.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 语音回复的缓存, 放在存储卡的 AudioCach 目录下
public class AudioCache {

	private File getFile(String url) {
		return new File(Environment.getExternalStorageDirectory() + "/AudioCach",
				url.hashCode() + "_" + url.substring(url.lastIndexOf("/") + 1));
	}

	public boolean isExit(String url) {
		return getFile(url).exists();
	}

	public String getPath(String url) {
		return getFile(url).getAbsolutePath();
	}

	// 已缓存就不再下载; 先写临时文件, 下载完成再改名
	public void downloadFromHttp(String url) {
		File file = getFile(url);
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buf = new byte[1024];
						int n;
						while ((n = is.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
						is.close();
					}
					tmp.renameTo(file);
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		tmp.delete();
	}
}
