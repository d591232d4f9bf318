/*
 * Caches images as files on external storage: downloadBitmap writes a URL's image under a
 * hash-prefixed name, and getImage decodes it back, optionally refreshing its timestamp.
 */
package com.evbenix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

import com.evbenix.activity.NetworkTools;

// 图片的文件缓存, 放在存储卡的 ImageCach 目录下
public class ImageFileCache {

	private String getName(String url) {
		return url.hashCode() + "_" + url.substring(url.lastIndexOf("/") + 1);
	}

	private File getDir() {
		return new File(Environment.getExternalStorageDirectory() + "/ImageCach");
	}

	// 取缓存的图片, 没有返回null; updateTime 为 true 时把文件时间改成现在(记录最近使用)
	public Bitmap getImage(String url, boolean updateTime) {
		File file = new File(getDir(), getName(url));
		if (!file.exists()) {
			return null;
		}
		if (updateTime) {
			// Touching the file makes its modification time record the latest use rather than the
			// download.
			file.setLastModified(System.currentTimeMillis());
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	// 下载图片到缓存, 返回文件名, 失败返回""
	public String downloadBitmap(String url) {
		String name = getName(url);
		File dir = getDir();
		// The directory is created first so the download has somewhere to write.
		dir.mkdirs();
		return NetworkTools.download(url, new File(dir, name)) ? name : "";
	}
}
