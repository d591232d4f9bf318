/*
 * Runs the main chat screen: onCreate builds a TalkingView as the whole content, checks
 * connectivity once, and schedules a location lookup plus update check when online. Any pending
 * push text stored under PUSH_MSG in the "robot_talk" preferences is wrapped as a JSON reply and
 * handed to the view, both at creation and on each resume, then cleared. The stored ad_status
 * picks which banner provider fills the view's banner_ad container. Touch dispatch and key
 * handling manage the soft keyboard, the emotion pager, the exit dialog and the music volume,
 * while uploadFile posts a file as a hand-built multipart form.
 */
package com.evbenix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qhad.ads.sdk.adcore.Qhad;
import com.evbenix.AdWhirl.AdWhirlLayout;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("HandlerLeak")
public class WeChartActivity extends Activity {
	Handler handler;
	TalkingView tv;
	/**
	 * Only onCreate clears it, when there is no active or available network; it gates the update
	 * runnable and is passed into TalkingView.
	 */
	private boolean network = true;////网络是否连通标志
	private Runnable m_updRun = null;
	/**
	 * Set by the exit dialog, so that a still-pending update runnable does no work.
	 */
	private boolean m_bStop = false;
	private AudioManager audio;
	/**
	 * Loaded from ad_status with a default of 1: 0 selects qhAdver, 1 selects adwhirlAdver, and
	 * any other value shows no banner.
	 */
	public int status;
	public int interadvStatus;
	/**
	 * Set to this in onCreate; uploadFile uses it to look up the openid.
	 */
	private Context context;
	private Runnable adRunnable = null;
	private AdWhirlLayout mAdView;
	private String channel;
	private Tencent mTencent;
	private RelativeLayout bannerContainer;
	
	private PushControl push;
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The thread policy is only applied above API level 8 and logs disk and network access
			// on this thread without stopping it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.penaltyLog().build());
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		
		context=this;
		 audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		XGPushManager.registerPush(getApplicationContext());
		
		super.onCreate(savedInstanceState);
        // getActiveNetworkInfo returns null when no connection exists, which is treated the same
        // as an unavailable network.
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);        
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();        
        if (networkinfo == null || !networkinfo.isAvailable()) {        	
        	Toast.makeText(this, "您网络不可用", Toast.LENGTH_LONG).show();
        	this.network = false;
        }
        
        getChannel();
		
		// Created on the main thread and shared with TalkingView, so posted runnables run on the
		// UI thread.
		handler = new Handler();
		
		// 升级监测
		if (network){
		m_updRun = new Runnable() {	
			public void run() {
				if (!m_bStop) {
					LocationService ls = new LocationService(WeChartActivity.this);
					ls.getLocation();
					
					UpdateTools ut = new UpdateTools(WeChartActivity.this, WeChartActivity.this);
					ut.doIfUpdate();
				}
			}
		};		
		// A zero delay still defers the location and update work until onCreate has returned and
		// the current message has finished.
		handler.postDelayed(m_updRun, 0);

		}
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		tv = new TalkingView(this, handler, this, this.network);
		
		// Looked up through tv itself, because tv is not yet the activity's content view at this
		// point.
		bannerContainer = (RelativeLayout) tv.findViewById(R.id.banner_ad);
		//主页面启动后，读取是否有通知
		SharedPreferences sp=getSharedPreferences("robot_talk", MODE_PRIVATE);
		
		String content =sp.getString("PUSH_MSG", null);
		
		
		if (content!=null&&!content.equals("")) {
			
			 // JSONObject.quote escapes the text, so "hi" becomes "ret_message":"hi", in the same
			 // shape the view receives from the server, with type 1.
			 String str ="{\"openid\":\"123456\",\"ref\":\"\",\"ret_message\":"+ JSONObject.quote(content) +",\"type\":1}";
			 
			 tv.OnReceiveHttpData(str);
			 
			 SharedPreferences.Editor editor = sp.edit();
			 // Writing null removes the key, so onResume will not show the same message a second
			 // time.
			 editor.putString("PUSH_MSG", null);
			 editor.commit();
		}
		// StartActive is given tv so it can deliver its start message into the view.
		StartActive sa = new StartActive(this, tv);
		sa.getStartMsg();

		setContentView(tv);
		//软键盘不会覆盖布局
		this.getWindow().setSoftInputMode(

				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		 status=sp.getInt("ad_status", 1);
		 interadvStatus=sp.getInt("ad_interadvStatus",1); 
		 // Example: with no saved value, status is 1, so adwhirlAdver runs.
		 if(status ==0){
			 qhAdver();
		 }
		 else if(status==1){
			 adwhirlAdver();
		 }
	}
	
	
	private void qhAdver(){
		Qhad.showBanner(bannerContainer,this, "aPFvP8ioE2",false);
	}
	
	/**
	 * A numeric meta-data value makes getString return null, so it is read again with getInt and
	 * turned into text; a missing key gives "0".
	 */
	private void getChannel(){
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
			if (channel == null){
				int channel_int = appInfo.metaData.getInt("BaiduMobAd_CHANNEL");
				channel = channel_int + "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}				

	}
	
	private void adwhirlAdver(){
		// This works through the activity because tv has already been set as the content view.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.banner_ad);  
	    if (layout == null) {  
	    	Log.e("AdWhirl", "Layout is null!");  
	    } else {  
	    	mAdView = new AdWhirlLayout(this, "46a9e26bb1f5499ab7b00c9807ae034b");  
	    	  
	    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  
	        	  ViewGroup.LayoutParams.WRAP_CONTENT);  
	    	  
		      layout.addView(mAdView, params);  
		}
	}

	/**
	 * Blocks on network I/O on the calling thread and returns the response body, or "" if any step
	 * throws.
	 */
	public String uploadFile(String postUrl, String uploadFile) {
		String result = "";
		try {
			final String newLine = "\r\n";
			final String boundaryPrefix = "--";
			final String boundary = "*****";
			URL url = new URL(postUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			// Each part is "--" plus the boundary, then its header, a blank line and the value,
			// all separated by CRLF.
			ds.writeBytes(boundaryPrefix + boundary + newLine);
			ds.writeBytes("Content-Disposition: form-data; name=\""
					+ "channelid" + "\"" + newLine);
			ds.writeBytes(newLine);
			ds.writeBytes("4001" + newLine);
			ds.writeBytes(boundaryPrefix + boundary + newLine);
			ds.writeBytes("Content-Disposition: form-data; name=\"" + "openid"
					+ "\"" + newLine);
			ds.writeBytes(newLine);
			// The openid form field is filled from HttpConfig, using the context saved in
			// onCreate.
			String imei=HttpConfig.getOpenid(context);
			ds.writeBytes(imei + newLine);
			ds.writeBytes(boundaryPrefix + boundary + newLine);
			ds.writeBytes("Content-Disposition: form-data; name=\"" + "file1"
					+ "\"" + ";filename=\"" + uploadFile + "\""
					+ newLine);
			ds.writeBytes(newLine);
			FileInputStream fStream = new FileInputStream(uploadFile);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(newLine);
			// The closing boundary gets a trailing "--" to mark the end of the form.
			ds.writeBytes(boundaryPrefix + boundary + boundaryPrefix + newLine);
			fStream.close();
			ds.flush();
			// Opening the input stream sends the request and waits for the reply; each byte is
			// appended as one char.
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			Log.i("upload call back", b.toString());
			ds.close();
			is.close();
			con.disconnect();
			result = b.toString();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is inspected, and the event is always passed on afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			softInputAction(v, ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Example: an EditText with top 1000 and height 80 gives bottom 1245. A touch with Y between
	 * 1000 and 1245, inside the X range and below 1125 hides the emotion pager; a touch inside
	 * that band but outside the X range does nothing; a touch outside the band hides the keyboard.
	 */
	private void softInputAction(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = new int[2];
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight() + 55 + 110;
			int right = left + v.getWidth();
			if (event.getY() > top && event.getY() < bottom) {
				if (event.getX() > left && event.getX() < right
						&& event.getY() < bottom - 120) {
					hideEmotionInput();
				}
			} else {
				hideSoftInput(v.getWindowToken());
			}
		}
	}

	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Hides the pager and its page indicator together, and only when the pager is showing.
	 */
	private void hideEmotionInput() {
		if (findViewById(R.id.viewpager).getVisibility() == View.VISIBLE) {
			Log.i("hideEmotionInput", "doHideEmotionInput");
			findViewById(R.id.viewpager).setVisibility(View.GONE);
			findViewById(R.id.page_select).setVisibility(View.GONE);
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		InputMethodManager im=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean flag = false;
        // The repeat count check means only the first back press is handled here; held repeats go
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        	Log.e("", "back back back");
        	if (findViewById(R.id.viewpager).getVisibility() == View.VISIBLE) {
				findViewById(R.id.viewpager).setVisibility(View.GONE);
				findViewById(R.id.page_select).setVisibility(View.GONE);
        	}else {
        		dialog();
			}
            flag = true;
        }
        else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){	
        	// Both volume keys act on the music stream, whatever stream is active.
        	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
        			AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        	flag = true;
        	}
        else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){	
        	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
        			AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        	flag = true;
        	} 
        else if(keyCode==KeyEvent.KEYCODE_MENU){
        	// The menu key is consumed, so no options menu opens from it.
        	flag = true;
        }else {
            flag = super.onKeyDown(keyCode, event);
        }
        
        return flag;
    }
     
    /**
     * "Exit" stops the update work and ends the whole process; "Cancel" only closes the dialog.
     */
    protected void dialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("哥哥记得回来哟");
	    builder.setTitle("提示");
	    builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	    		// The flag is set and the pending runnable removed, so no update check starts
	    		// while the process exits.
	    		m_bStop = true;
	    		if (m_updRun != null)
	    			handler.removeCallbacks(m_updRun);
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        	System.exit(0);
			}});
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
	    builder.create().show();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Shows rl_top in portrait and hides it in landscape; any other orientation leaves it
		// unchanged.
		View views = findViewById(R.id.rl_top);
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			views.setVisibility(View.VISIBLE);
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			views.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is only logged; nothing is forwarded to the Tencent instance.
		Log.i("shareToQzone", "" + requestCode);
		Log.i("shareToQzone", "" + resultCode);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    XGPushManager.onActivityStarted(this);
	}
    /**
     * Repeats the pending-push check from onCreate, so a message stored while the screen was in
     * the background is shown on return.
     */
    @Override
	public void onResume(){
		super.onResume();
		SharedPreferences sp=getSharedPreferences("robot_talk", MODE_PRIVATE);
		
		String msg =sp.getString("PUSH_MSG", null);
		
		
		if (msg!=null&&!msg.equals("")) {
			
			 String str ="{\"openid\":\"123456\",\"ref\":\"\",\"ret_message\":"+ JSONObject.quote(msg) +",\"type\":1}";
			 
			 tv.OnReceiveHttpData(str);
			 
			 SharedPreferences.Editor edit = sp.edit();
			 edit.putString("PUSH_MSG", null);
			 edit.commit();
		}
		StatService.onResume(this);
		Log.e("resume", "OnResume");
	}
	@Override
	public void onPause(){
		// Audio is stopped before super.onPause so playback does not continue off screen.
		tv.stopAudio();
		super.onPause();
		StatService.onPause(this);
		XGPushManager.onActivityStoped(this);
		
	}
	
	@Override  
    protected void onNewIntent(Intent intent) {  
        setIntent(intent);// must store the new intent unless getIntent() will  
        // return the old one  
    }
	@Override
	public void onStop() {
	    super.onStop();
	}
	
}
