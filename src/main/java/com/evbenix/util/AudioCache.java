/*
 * Maps each voice-reply URL to one file on external storage; isExit, getPath and downloadFromHttp
 * all find it through getFile.
 */
package com.evbenix.util;

import android.os.Environment;

import java.io.File;

import com.evbenix.activity.NetworkTools;

// 语音回复的缓存, 放在存储卡的 AudioCach 目录下
public class AudioCache {

	/**
	 * A URL ending in /x.amr is stored under its hashCode, an underscore and x.amr.
	 */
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

	// 已缓存就不再下载
	public void downloadFromHttp(String url) {
		File file = getFile(url);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			NetworkTools.download(url, file);
		}
	}
}
