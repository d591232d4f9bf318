/*
 * Records microphone audio as AMR-NB into numbered files in an evbenix_records folder on external
 * storage. A start call raises the counter kept in the recNum preferences and starts a recorder.
 * The next stop call returns the length in whole seconds and releases the recorder.
 */
package com.evbenix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class Recording {

	private Context context;
	private MediaRecorder recorder;
	private long startTime;

	public Recording(Context context) {
		this.context = context;
	}

	// true 开始录音; false 停止, 返回录音秒数
	public int onRecord(boolean start) {
		if (start) {
			// 录音编号加一, TalkingView 停止后按它取文件名
			SharedPreferences sp = context.getSharedPreferences("recNum", Context.MODE_PRIVATE);
			// The first recording is saved as rec_1.amr, the next as rec_2.amr, and so on.
			int num = sp.getInt("num", 0) + 1;
			sp.edit().putInt("num", num).commit();
			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/evbenix_records");
			dir.mkdirs();
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(dir + "/rec_" + num + ".amr");
			try {
				recorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			recorder.start();
			startTime = SystemClock.elapsedRealtime();
			return 0;
		}
		// A stop with no recording in progress returns 0.
		if (recorder == null) {
			return 0;
		}
		// Integer division truncates, so 2.9 seconds returns 2 and anything under one second
		// returns 0.
		int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 没录到声音(按得太短或没开始)时 stop 会抛异常
			seconds = 0;
		}
		recorder.release();
		recorder = null;
		return seconds;
	}
}
