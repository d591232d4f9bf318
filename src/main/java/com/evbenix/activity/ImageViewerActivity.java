/*
 * Shows the image whose URL arrives in the img_url extra, loaded from ImageFileCache with false as
 * the second argument. It falls back to the no_image drawable when the cache returns null.
 */
package com.evbenix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.evbenix.util.ImageFileCache;

// 查看聊天中的图片, 图片来自文件缓存
public class ImageViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageviewer);
		ImageView iv = (ImageView) findViewById(R.id.iv_viewer);
		Bitmap bitmap = new ImageFileCache().getImage(
				getIntent().getStringExtra("img_url"), false);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		} else {
			iv.setImageResource(R.drawable.no_image);
		}
	}
}
