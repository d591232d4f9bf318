/*
 * Checks a server version file, asks the user to update, downloads the new APK to external storage
 * and launches the installer. doIfUpdate fetches the server version synchronously through
 * getServerVerCode, compares it with the installed code and shows showUpdateVersionDialog at most
 * once per seven days per version. Accepting opens showDownloadDialog, which starts
 * downloadApkThread. The thread writes download/evbenix.apk and reports to handler with Integer
 * codes in msg.obj, sharing progress, fileSavePath, cancelUpdate and the dialog views with it;
 * DOWN_FINISH leads to installAPK.
 */
package com.evbenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class UpdateTools {

	private Context context;
	private ProgressBar progressBar;
	private Dialog downLoadDialog;
	/**
	 * Percent from 0 to 100, written by the download thread and read by handler on DOWN.
	 */
	private int progress;
	/**
	 * Set by the Cancel button; the download loop checks it after each written chunk.
	 */
	private boolean cancelUpdate = false;
	private Activity activity;
	/**
	 * These codes are carried in msg.obj as Integer, not in msg.what, and handler switches on obj.
	 */
	private static final int DOWN = 1;
	private static final int DOWN_FINISH = 0;
	private static final int DOWN_FAIL = 2;
	/**
	 * These four are filled from the server file by getServerVerCode.
	 */
	private String newmsg;
	private String newVerName;
	private int newVerCode;
	private String loadUrl;
	private String fileSavePath;
	private String updateVersionXMLPath;
	private ProgressDialog pBar = null;
	private TextView downloadPercent;

	public UpdateTools(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void doIfUpdate() {
		if (activity.isFinishing()) {
			return;
		}
		// False on network or parse failure, so no dialog is shown.
		if (getServerVerCode()) {
			int verCode = HttpConfig.getVerCode(context);
			Log.i("doIfUpdate", "doing here");
			// Prompts only for a strictly higher code, e.g. server 12 against installed 11.
			if (newVerCode > verCode) {
				Log.i("doIfUpdate", "" + verCode);
				Log.i("doIfUpdate", "" + newVerCode);
				Calendar calendar = Calendar.getInstance();

				SharedPreferences pref = context.getSharedPreferences(
						"robot_talk", Context.MODE_PRIVATE);
				// One key per server version, such as update_time12; 0 means this version was
				// never offered.
				Long updateTime = pref.getLong("update_time" + newVerCode,
						0);

				Long currentTime = calendar.getTimeInMillis();
				// ask again about the same version only after seven days
				Long sevenDays = 86400000L * 7;
				// The time is stored only when the dialog is shown, e.g. offered on day 0, checked
				// on day 8: 8 days exceeds 7, so it is offered again.
				if (updateTime == 0 || (currentTime - updateTime) > sevenDays) {
					showUpdateVersionDialog();
					SharedPreferences.Editor editor = pref.edit();
					editor.putLong("update_time" + newVerCode, currentTime);
					editor.commit();
				}
				Log.e("", "Calendar" + calendar.getTimeInMillis());
			}
		}
	}

	/**
	 * Returns true after a parsed reply; an empty object {} also returns true with the version
	 * fields left as they were.
	 */
	private boolean getServerVerCode() {
		try {
			String verjson = NetworkTools.getContent(
					"http://www.chatapp.example/apk/4001/ver.json", 2000,
					3000);
			JSONObject obj = new JSONObject(verjson);
			if (obj.length() > 0) {
				try {

					// versionCode arrives as a string; a missing key or non-numeric value lands in
					// the inner catch, which sets newVerCode to -1, a default loadUrl and returns
					// false.
					newVerCode = Integer.parseInt(obj.getString("versionCode"));
					Log.i("getServerVerCode", "" + newVerCode);
					newVerName = obj.getString("versionName");
					newmsg = obj.getString("versionMsg");
					loadUrl = obj.getString("loadUrl");
				} catch (Exception e) {
					newVerCode = -1;
					newVerName = "";
					loadUrl = "http://www.chatapp.example/apk/4001/evbenix.apk";
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The message joins the installed name with the server name and notes; Update starts the
	 * download, while Later only dismisses, and the stored time holds off the next prompt.
	 */
	private void showUpdateVersionDialog() {
		String verName = HttpConfig.getVerName(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件更新");
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(", 发现新版本:");
		sb.append(newVerName);
		sb.append(", 更新内容:");
		sb.append(newmsg);
		sb.append(", 是否更新?");
		builder.setMessage(sb.toString());

		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});

		builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	protected void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("正在更新");

		// The inflated views are kept in fields because handler updates them on each DOWN message.
		View v = LayoutInflater.from(context).inflate(
				R.layout.download_progress, null);
		progressBar = (ProgressBar) v.findViewById(R.id.updateProgress);
		downloadPercent = (TextView) v.findViewById(R.id.downloadPesent);
		builder.setView(v);

		// After this the thread stops at its next check, closes the partly written file and sends
		// no DOWN_FINISH.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});

		downLoadDialog = builder.create();
		downLoadDialog.show();
		// Started after the views are assigned, so the first DOWN finds progressBar set.
		downloadApk();

	}

	private void downloadApk() {
		new downloadApkThread().start();
	}

	public class downloadApkThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					// Target directory is download under the storage root; it is created below
					// when absent.
					fileSavePath = sdpath + "download";
					URL url = new URL(loadUrl);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setReadTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Charser", "GBK,utf-8;q=0.7,*;q=0.3");
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();

					File file = new File(fileSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(fileSavePath, "evbenix.apk");
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						// read returns -1 at the end, and Math.max keeps that from lowering count.
						// Example: length 2048, after one 1024-byte read count is 1024 and
						// progress 50.
						count += Math.max(numread, 0);
						// 计算进度条的当前位置，大小未知时为0
						progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
						// 更新进度条
						Message message = new Message();
						message.obj = DOWN;
						// DOWN is sent before the end check, so the last progress value is also
						// shown.
						handler.sendMessage(message);
						// A read of 0 or -1 ends the download and sends DOWN_FINISH, which leads
						// to installation.
						if (numread <= 0) {
							// 下载完成
							downLoadDialog.dismiss();
							Message message2 = new Message();
							message2.obj = DOWN_FINISH;
							handler.sendMessage(message2);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
				} else {
					// what is 0 and obj is DOWN_FAIL, matching handler's switch on obj.
					handler.sendMessage(handler.obtainMessage(0, DOWN_FAIL));
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(0, DOWN_FAIL));
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(0, DOWN_FAIL));
			}

		}
	}

	/**
	 * Bound to the constructing thread; msg.obj is unboxed as Integer, which every sender in this
	 * class supplies.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch ((Integer) msg.obj) {

			case DOWN:
				// 给进度条设置进度
				progressBar.setProgress(progress);
				downloadPercent.setText(progress + "%");
				break;
			case DOWN_FINISH:
				Toast.makeText(context, "文件下载完成,正在安装更新", Toast.LENGTH_SHORT).show();
				installAPK();
				break;
			case DOWN_FAIL:
				downLoadDialog.dismiss();
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns quietly when the file is absent, refuses an archive for another package, and kills
	 * this process right after starting the installer.
	 */
	private void installAPK() {
		File apkfile = new File(fileSavePath, "evbenix.apk");
		if (!apkfile.exists()) {
			return;
		}
		// only an update of this app is installed; the installer checks that it carries this app's signature
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkfile.getPath(), 0);
		// getPackageArchiveInfo gives null for an archive it cannot parse, which counts as a
		// failed check.
		if (info == null || !context.getPackageName().equals(info.packageName)) {
			Toast.makeText(context, "更新包校验失败", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		System.out.println("filepath=" + apkfile.toString() + "  "
				+ apkfile.getPath());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
