/*
 * A chat screen built as a RelativeLayout: it inflates the message layout, shows stored history
 * from MessageService, and lets the user send text, emoji and hold-to-record voice clips to a
 * remote chat endpoint. Each outgoing message is saved and drawn first. A worker thread then posts
 * it and hands the reply or the failure back to the main thread through a Handler. Replies pass
 * through OnReceiveHttpData, which stores them, updates the level header and calls addView.
 * addView picks a row layout by message type and starts background loads for images and audio,
 * whose results return through ImgHandler and AudioHandler, while one shared MediaPlayer in mp
 * serves every audio row and failed sends offer a resend dialog through showError.
 */
package com.evbenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.evbenix.object.MessageService;
import com.evbenix.object.TalkMessage;
import com.evbenix.util.AdverStatistics;
import com.evbenix.util.AudioCache;
import com.evbenix.util.ExpressionUtil;
import com.evbenix.util.ImageFileCache;
import com.evbenix.util.ImageMemoryCache;
import com.evbenix.util.Weather;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkingView extends RelativeLayout {

	/**
	 * Context passed to the constructor; used for inflating, preferences, dialogs and starting
	 * activities, and cast to WeChartActivity for the ad setting.
	 */
	private Context context;
	// 获取RELATIVELAYOUT布局LayoutInflater实例
	private LayoutInflater inflater = null;

	// 获取整个界面的实例
	private RelativeLayout talkingView = null;

	// 发送消息按钮
	private ImageButton bt_send_msg = null;

	// 获取消息输入框实例
	private EditText et_msg_info = null;

	/**
	 * Messages in display order: history rows are inserted at index 0, and newly sent or received
	 * messages are appended at the end.
	 */
	private List<TalkMessage> list_message = null;

	/**
	 * Memory tier of the image lookup in getBitmap, checked before fileCache.
	 */
	private ImageMemoryCache memoryCache = null;

	/**
	 * Disk tier of getBitmap, consulted only when sdCardExist is true; also used to download
	 * images that are not yet cached.
	 */
	private ImageFileCache fileCache = null;

	/**
	 * Single player shared by every audio row; null when nothing is loaded, and set back to null
	 * by each completion listener after release.
	 */
	private MediaPlayer mp = null;

	/**
	 * Path or URL of the clip last handed to mp; a tap on that same clip toggles pause and resume
	 * instead of reloading it.
	 */
	private String ref_url = null;

	/**
	 * Animation of the play icon that is currently running; stopped when playback pauses, ends or
	 * switches to another clip.
	 */
	AnimationDrawable animationDrawable;

	/**
	 * Database access for messages; every shown message gets a row, and that row's id is stored as
	 * the message view's tag.
	 */
	private MessageService messageService = null;
	/**
	 * Scroll container with one child view per message; the tag on its first child is the oldest
	 * loaded id, which is used for paging.
	 */
	private ElasticScrollView elasticScrollView = null;
	/**
	 * Sent as openid with every chat post; read from HttpConfig.getOpenid in init.
	 */
	private String imei;
	private String macAddress;

	/**
	 * True only on the first launch, read from 'isFirstIn' in the robot_talk preferences.
	 */
	private boolean isFirstIn = false;

	/**
	 * When false on the first launch, a built-in greeting is shown instead of registering with the
	 * server.
	 */
	private boolean network = true;

	/**
	 * Level badge number and title text in the header, set from preferences and from level-up
	 * replies.
	 */
	private TextView f_icon;
	private TextView f_text;

	/**
	 * Download cache for incoming audio; addView fetches clips into it, and playback reads their
	 * local path from it.
	 */
	private AudioCache audioCache;

	/**
	 * Menu entries for the popup; their order sets the position index handled in iniPopupWindow.
	 */
	private java.util.List<Map<String, String>> shareList;
	private ListView shareListView;

	private PopupWindow popupWindow;

	private Activity activity;

	private ViewPager viewPager;

	private GridView gridView1;
	private GridView gridView2;
	private GridView gridView3;
	private GridView gridView4;

	/**
	 * Emoji drawable ids for pager page 0, paired by index with expressionImageNames; both are
	 * filled from Expressions when the emoji button is pressed.
	 */
	private int[] expressionImages;

	private String[] expressionImageNames;

	/**
	 * The arrays for pages 1, 2 and 3 use the same id-to-name pairing by index as page 0.
	 */
	private int[] expressionImages1;

	private String[] expressionImageNames1;

	private int[] expressionImages2;

	private String[] expressionImageNames2;

	private int[] expressionImages3;

	private String[] expressionImageNames3;

	/**
	 * Dot indicators for the four emoji pages; exactly one of them shows page_focused at a time.
	 */
	private ImageView page0;
	private ImageView page1;
	private ImageView page2;
	private ImageView page3;

	/**
	 * Pager pages in order, built fresh by each initViewPager call.
	 */
	private java.util.ArrayList<GridView> grids;

	private Context mCon;

	/**
	 * Looked up by the same id as et_msg_info; emoji picked on pages 1 to 3 are appended here.
	 */
	private EditText mEditTextContent;

	/**
	 * Recorder driven by the hold-to-speak button; onRecord(false) returns the duration of the
	 * clip.
	 */
	private Recording rec;

	// 判断SDCard是否存在

	boolean sdCardExist = true;

	/**
	 * Avatars drawn behind user rows (selfBitmap) and robot rows (npcBitmap) when non-null;
	 * otherwise the layout's own image stays.
	 */
	private Bitmap selfBitmap = null;

	private Bitmap npcBitmap = null;

	/**
	 * Display width in pixels, taken from the activity's metrics; it sets the emoji sizes and the
	 * voice row padding in addView.
	 */
	private int screenWidth;

	private int screenHeight;

	/**
	 * Order matters here. isHasSdcard sets sdCardExist before init loads history and starts image
	 * fetches, and init must inflate the layout before initFirstIn can post messages or add rows.
	 */
	public TalkingView(Context context,Handler messageHandler, Activity activity ,boolean network) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		messageService = new MessageService(context);
		list_message = new ArrayList<TalkMessage>();
		memoryCache = new ImageMemoryCache(context);
		fileCache = new ImageFileCache();
		this.network = network;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		isHasSdcard();
		
		init();
		
		initFirstIn();

		// activity and mCon are set only after init and initFirstIn have run; the menu, voice and
		// emoji handlers wired below read them later, on user actions.
		this.activity = activity;
		mCon = context;

		mEditTextContent = (EditText) findViewById(R.id.et_msgInfo);
		rec = new Recording(context);
		buttonConfig();// 按钮配置

		imageButtonConfig();
	}

	/**
	 * Sets sdCardExist from the external storage state and warns with a toast when storage is not
	 * mounted; getBitmap then skips the file cache.
	 */
	private void isHasSdcard() {
		sdCardExist = Environment.getExternalStorageState().equals(

		android.os.Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			Toast.makeText(getContext(), "储存卡已拔出，图片将无法显示", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads up to resultCount stored messages from messageService.getCursorScrollData(firstId,
	 * resultCount). Each one is inserted at child position 1 of the scroll view and at index 0 of
	 * list_message, so a row read later lands above the row read before it. An empty cursor marks
	 * the scroll view as fully loaded.
	 */
	private void getHistory(ElasticScrollView scrollView, Integer firstId,
			Integer resultCount) {
		Cursor cursor = messageService.getCursorScrollData(firstId, resultCount);
		Log.e("", cursor.getCount() + "");
		if (cursor.getCount() == 0) {
			elasticScrollView.isLoaded = true;
		}
		while (cursor.moveToNext()) {
			String content = cursor.getString(cursor.getColumnIndex("content"));
			Integer type = cursor.getInt(cursor.getColumnIndex("type"));
			String ref = cursor.getString(cursor.getColumnIndex("ref"));
			String openid = cursor.getString(cursor.getColumnIndex("openid"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			Integer is_fail = cursor.getInt(cursor.getColumnIndex("isfail"));
			Integer id = cursor.getInt(cursor.getColumnIndex("id"));
	
			Integer duration = cursor.getInt(cursor.getColumnIndex("duration"));
			
			// The 'other' column holds the weather JSON; it is copied only when non-null.
			String weather = cursor.getString(cursor.getColumnIndex("other"));
			TalkMessage local_msg = new TalkMessage();
			local_msg.setOpenid(openid);
			local_msg.setRef(ref);
			local_msg.setText(content);
			local_msg.setType(type);
			local_msg.setTime(time);
			local_msg.setIsFail(is_fail);
			local_msg.setDuration(duration);
			if(weather!=null){
				
				local_msg.setWeather(weather);
			}
			// 增加消息
			list_message.add(0, local_msg);
			View send_view = this.addView(local_msg, 1, id);
			// Rows stored as failed get their error marker tagged with a ViewHolder and re-armed
			// through showError, so they can still be resent after a restart.
			if (is_fail == 1) {
				View err = send_view.findViewById(R.id.error);
				ViewHolder vh = new ViewHolder();
				vh.text = content;
				vh.sq_id = id;
				vh.type = type;
				if(err!=null) {
					err.setTag(vh);
					// 添加点击事件
					showError(err, id);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Appends a 'typing' placeholder row and returns it, so the caller can later pass it to
	 * removeInput.
	 */
	public View addInput() {
		View v = inflater.inflate(R.layout.messageinput, null);
		TextView tv = (TextView) v.findViewById(R.id.ip_show_comemsg);
		tv.setText("正在输入中...");
		elasticScrollView.addChild(v);
		return v;
	}

	public void removeInput(View v) {
		elasticScrollView.removeChild(v);
	}

	/**
	 * Marks message msg_id as failed in the database, shows the error marker obj and makes a tap
	 * on it offer a resend; obj must be a TextView tagged with a ViewHolder. On confirm the whole
	 * row is removed. Voice clips (type 4) are re-read from the database, stored again under a new
	 * id and re-uploaded, while other messages are resent as text through post_msg. The old
	 * database row is then deleted when its id is positive.
	 */
	protected void showError(Object obj, final int msg_id) {
		final TextView tv = (TextView) obj;
		messageService.update(msg_id, 1);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("重发该信息？");// 设置dialog的message属性

				builder.setTitle("提示");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ViewHolder vh = (ViewHolder) tv.getTag();
								String txt = vh.text;
								Log.e("", "vh type==" + vh.type);		
								// The marker sits two levels below the row's root LinearLayout, so
								// getParent().getParent() is the row to drop.
								LinearLayout ll = (LinearLayout)tv.getParent().getParent();
								elasticScrollView.removeChild(ll);			
								if(vh.type==4){
									
									
									// The fail flag is cleared before the row is copied, so the
									// copy is stored as not failed.
									messageService.update(vh.sq_id, 0);
									Cursor cursor = messageService.getMsgById(vh.sq_id);
									cursor.moveToFirst();
									Integer type = cursor.getInt(cursor.getColumnIndex("type"));
									String ref = cursor.getString(cursor.getColumnIndex("ref"));
									Integer is_fail = cursor.getInt(cursor.getColumnIndex("isfail"));
									Integer duration = cursor.getInt(cursor.getColumnIndex("duration"));
									String weather = cursor.getString(cursor.getColumnIndex("other"));
									TalkMessage local_msg = new TalkMessage();
									local_msg.setRef(ref);
									local_msg.setType(type);
									local_msg.setIsFail(is_fail);
									local_msg.setDuration(duration);
									if(weather!=null){
										
										local_msg.setWeather(weather);
									}
									// The copy gets a fresh id and is appended at the bottom, as
									// if it had just been recorded.
									int newid = messageService.add(local_msg);
									View send_view = addView(local_msg, -1, newid);
									
									View err_view = send_view.findViewById(R.id.error);
									ViewHolder nvh = new ViewHolder();
									nvh.sq_id = newid;
									nvh.type = 4;
									err_view.setTag(nvh);									
									uploadAudioFile(ref,nvh.sq_id,err_view);
									cursor.close();
									ScrollBottom();
								}
								else{
									
									// post_msg stores and draws a new row of its own, which is why
									// the old row is deleted below rather than reused.
									post_msg(txt,false);	
								}
								
								if (vh.sq_id > 0) {
									messageService.del(vh.sq_id);
								}
							}
						});

				builder.setNegativeButton("否",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
		});
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles a pushed message given as JSON text. It builds a TalkMessage from ret_message, ref,
	 * type, openid and duration, and attaches weatherinfo only when data.function equals weather.
	 * Unlike OnReceiveHttpData, it first adds a date line tagged with the new message id, so
	 * paging still finds an id on that line, and then the message row. Malformed JSON is logged
	 * and the message is dropped.
	 */
	public void onReceiveActiveData(String str) {
		JSONObject result;
		try {
			Log.e("", "json=" + str);
			result = new JSONObject(str);

			// 判断是否有数据返回
			TalkMessage res_msg = new TalkMessage();
			if (result.has("ret_message")) {
				res_msg.setText(result.get("ret_message").toString());
			}
			if (result.has("ref")) {
				res_msg.setRef(result.get("ref").toString());
			}
			if (result.has("type")) {
				res_msg.setType(Integer.parseInt(result.get("type").toString()));
			}
			if (result.has("openid")) {
				res_msg.setOpenid(result.get("openid").toString());
			}
			if (result.has("duration")) {
				res_msg.setDuration(Integer.parseInt(result.get("duration")
						.toString()));
			}
			if (result.has("data")) {
				// data is re-parsed from its string form, so it must itself be a JSON object;
				// otherwise parsing throws and the message is dropped.
				JSONObject _data = new JSONObject(result.get("data").toString());
				if (_data.has("function")) {
					if (_data.get("function").equals("weather")) {
						if (result.has("weatherinfo")) {
							String winfo = result.get("weatherinfo").toString();						
							res_msg.setWeather(winfo);
						}
					}
				}
			}

			list_message.add(res_msg);
			Integer msg_id = messageService.add(res_msg);
			Calendar cal = Calendar.getInstance();
			int y = cal.get(Calendar.YEAR);
			// Calendar months count from 0, so 1 is added; January gives m = 1.
			int m = cal.get(Calendar.MONTH) + 1;
			int d = cal.get(Calendar.DAY_OF_MONTH);
			String date = y + "年" + m + "月" + d + "日";
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.messageinput, null);
			TextView tv = (TextView) v.findViewById(R.id.ip_show_comemsg);
			tv.setText(date);
			v.setTag(msg_id);
			elasticScrollView.addChild(v);
			addView(res_msg, -1, msg_id);// 加载到每一行显示
			ScrollBottom();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Main-thread handler for every chat reply, whether it comes from post_msg, a voice upload or
	 * the offline first-run greeting. A non-null data.level starts the level-up path: the dialog
	 * is shown, the header and the robot_talk preferences get the new level, score, title and
	 * desc, and an interstitial may follow. The reply then becomes a TalkMessage that is appended,
	 * stored, drawn and scrolled to. A JSON error anywhere, such as a missing score in a level-up,
	 * skips everything after it.
	 */
	public void OnReceiveHttpData(String str) {
		JSONObject result;
		try {
			Log.e("", "json=" + str);
			result = new JSONObject(str);
			// 判断是否有等级返回
			if (result.has("data") && !result.isNull("data")) {
				if (!result.getJSONObject("data").isNull("level")) {
					int level = result.getJSONObject("data").getInt("level");
					int score = result.getJSONObject("data").getInt("score");
					String title = result.getJSONObject("data").getString(
							"title");
					String desc = result.getJSONObject("data").getString(
							"description");
					String prompt = result.getJSONObject("data").getString(
							"prompt");
					Log.i("Level", title + " " + desc);
					// These are the same robot_talk preferences that init reads, so the header
					// keeps its value across restarts.
					SharedPreferences sp = context.getSharedPreferences(
							"robot_talk", Context.MODE_PRIVATE);
					LevelUpDialog dialog = new LevelUpDialog(context, prompt,
							R.style.Theme_dialog);
					dialog.show();
					f_text.setText(title);
					f_icon.setText(level + "");
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("level", level);
					editor.putInt("score", score);
					editor.putString("title", title);
					editor.putString("desc", desc);
					editor.commit();
					// 弹出插屏
					showInterstitialAdv();
				}
			}

			// 判断是否有数据返回
			TalkMessage res_msg = new TalkMessage();
			// Fields absent from the reply keep TalkMessage's defaults; addView picks the layout
			// from type, openid and weather.
			if (result.has("ret_message")) {
				res_msg.setText(result.get("ret_message").toString());
			}
			if (result.has("ref")) {
				res_msg.setRef(result.get("ref").toString());
			}
			if (result.has("type")) {
				res_msg.setType(Integer.parseInt(result.get("type").toString()));
			}
			if (result.has("openid")) {
				res_msg.setOpenid(result.get("openid").toString());
			}
			if (result.has("duration")) {
				res_msg.setDuration(Integer.parseInt(result.get("duration")
						.toString()));
			}
			if (result.has("data")) {
				JSONObject _data = new JSONObject(result.get("data").toString());
				if (_data.has("function")) {
					if (_data.get("function").equals("weather")) {
						if (result.has("weatherinfo")) {
							String winfo = result.get("weatherinfo").toString();
							res_msg.setWeather(winfo);
						}
					}
				}
			}
			list_message.add(res_msg);
			Integer msg_id = messageService.add(res_msg);
			addView(res_msg, -1, msg_id);// 加载到每一行显示
			ScrollBottom();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows an interstitial ad only when the hosting WeChartActivity has interadvStatus 1; the
	 * context must be that activity, or the cast fails. The ad is shown from onADReceive once it
	 * has loaded, and nothing happens when no ad is returned.
	 */
	private void showInterstitialAdv() {
		WeChartActivity chatActivity = (WeChartActivity)context;
		if(chatActivity.interadvStatus==1){
			final InterstitialAD iad = new InterstitialAD(activity, "YOUR_APP_ID", "YOUR_POS_ID");

			// AdverStatistics is constructed here and the instance is not kept.
			new AdverStatistics(activity);
			iad.setADListener(new AbstractInterstitialADListener() {

			    @Override
			    public void onNoAD(int arg0) {

			    }

			    @Override
			    public void onADReceive() {
			        iad.show();
			    }
			});
			iad.loadAD();
			
		}
	}

	/**
	 * Lets the host set the header badge and title directly, without touching preferences.
	 */
	public void setLevelDesc(int lev, String title) {
		f_icon.setText("" + lev);
		f_text.setText(title);
	}

	/**
	 * Inflates message_layout into this view and caches its widgets. It restores the header from
	 * preferences, falling back to level 1 and the default title when nothing is stored, and loads
	 * the latest page of history. It then wires the send button, pull-to-refresh, the input click,
	 * the level dialog and the keyboard listener.
	 */
	private void init() {
		talkingView = (RelativeLayout) inflater.inflate(R.layout.message_layout,
				null);
		this.addView(talkingView);
		bt_send_msg = (ImageButton) talkingView
				.findViewById(R.id.bt_send_msginfo);
		et_msg_info = (EditText) talkingView.findViewById(R.id.et_msgInfo);
		elasticScrollView = (ElasticScrollView) talkingView
				.findViewById(R.id.lv_contain_msg);
		audioCache = new AudioCache();
		f_icon = (TextView) talkingView.findViewById(R.id.f_icon);
		f_text = (TextView) talkingView.findViewById(R.id.f_text);
		SharedPreferences sp = context.getSharedPreferences("robot_talk",
				Context.MODE_PRIVATE);
		String title = sp.getString("title", "初次相识");
		int level = sp.getInt("level", 1);
		f_text.setText(title);
		f_icon.setText("" + level);
		Log.e("TalkingView", "level=" + level);
		Log.e("TalkingView", "title=" + title);
		// 加载最近的聊天记录

		getHistory(elasticScrollView, 9999999, 10);
		ScrollBottom();
		imei = HttpConfig.getOpenid(context);
		final java.util.List<TalkMessage> list = new java.util.ArrayList<TalkMessage>();
		
		
		
		// 点击发送按钮执行事件
		bt_send_msg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 获取输入框中的消息
				String info = et_msg_info.getText().toString();

				// 如果消息为空,提示不能为空
				if (info.equals("")) {
					Toast.makeText(getContext(), "消息不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 否则清空输入框
					et_msg_info.setText("");

					post_msg(info,false);
				}
			}
		});

		// Delivers the refresh request on the main thread, where OnReceiveData loads older history
		// into the views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				String str = (String) message.obj;
				OnReceiveData(str);
			}
		};
		this.elasticScrollView
				.setonRefreshListener(new ElasticScrollView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// The worker only posts a placeholder string; the real loading happens in
						// OnReceiveData, which does not read that string.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message message = handler.obtainMessage(0,
										"new Text");
								handler.sendMessage(message);
							}
						}).start();
					}
				});

		et_msg_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ScrollBottom();
			}
		});
		
		// 点击等级按钮弹出等级对话框
		TextView level_btn = (TextView) talkingView.findViewById(R.id.level_dialog_btn);
		level_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				LevelDialog dialog = new LevelDialog(context,
						R.style.Theme_dialog);
				dialog.show();
				
				//弹出插屏
				showInterstitialAdv();
			}
		});

		// Scrolls to the newest message whenever the soft keyboard opens, so the latest message
		// stays visible above it.
		KeyboardLayout mainView = (KeyboardLayout) findViewById(R.id.body);
		mainView.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
			public void onKeyBoardStateChange(int state) {
				switch (state) {
				case KeyboardLayout.KEYBOARD_STATE_SHOW:
					ScrollBottom();
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Runs only on the first launch. It wipes the stored messages, then either shows a built-in
	 * greeting (offline) or registers by posting an empty message with isFirstIn true. The flag is
	 * then written as false whether or not the post succeeds, so registration is not tried again
	 * on later launches.
	 */
	protected void initFirstIn() {
		SharedPreferences pref = context.getSharedPreferences("robot_talk",
				Context.MODE_PRIVATE);
		isFirstIn = pref.getBoolean("isFirstIn", true);
		if (isFirstIn) {
			messageService.clear();
			// 清除记忆
			Log.e("", "network=" + network);
			if (network == false) {
				// Fed through OnReceiveHttpData so the greeting is stored and drawn like a server
				// reply; its non-empty openid keeps it out of the outgoing-text layout.
				String str = "{\"openid\":\"123456\",\"ref\":\"\",\"ret_message\":\"哥哥！奈奈终于等到你啦~哥哥今天都做了些什么？过得开心吗？\",\"type\":1}";
				OnReceiveHttpData(str);
			} else {
				post_msg("", true);
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("isFirstIn", false);
			editor.commit();
		}
	}

	/**
	 * Loads the next ten older messages above the current oldest row, whose tag holds its id, then
	 * scrolls so the content that was visible stays in place. Example: a scroll height of 2000
	 * before and 2800 after loading gives a scroll to 800, where the old top now sits. With no
	 * children, it only ends the refresh.
	 */
	protected void OnReceiveData(String str) {
		final int height = this.elasticScrollView.getScrollHeight();
		if (elasticScrollView.getFirstChild() != null) {
			Integer firstId = (Integer) elasticScrollView.getFirstChild()
					.getTag();
			Log.e("", "firstid=" + firstId);
			getHistory(elasticScrollView, firstId, 10);
			ScrollBefore(height);
		}
		elasticScrollView.onRefreshComplete();
	}

	/**
	 * Shows a fetched image on the main thread. A real bitmap also opens ImageViewerActivity with
	 * the url when tapped; a failed fetch shows no_image and is not tappable.
	 */
	protected void OnReceiveImg(ImgHolder ih) {
		Bitmap bitmap = ih.bitmap;
		final String url = ih.url;
		if (bitmap != null) {
			ih.iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("img_url", url);
					intent.setClass(context, ImageViewerActivity.class);
					context.startActivity(intent);
				}
			});
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.no_image);
		}
		ih.iv.setImageBitmap(bitmap);
	}

	/**
	 * Called after each download attempt. A miss in audioCache turns the loading label into a
	 * failure notice and leaves it visible; since playback in addView requires that label not to
	 * be VISIBLE, the clip stays unplayable. A hit hides the label and so enables playback.
	 */
	private void OnReceiveAudio(AudioHolder ah) {
		TextView loading = (TextView) ah.view.findViewById(R.id.audio_loading);
		if (!audioCache.isExit(ah.url)) {
			loading.setText("下载失败");
		}
		else{
			loading.setVisibility(RelativeLayout.INVISIBLE);
		}
	}

	/**
	 * Builds the row for msg, tags it with msg_id and appends it (position -1) or inserts it at
	 * position; returns the row. Layouts are tried in this order: empty openid and not type 4
	 * gives outgoing text, then type 2 incoming audio, type 3 incoming image, type 4 outgoing
	 * recorded audio, non-empty weather the weather card, and anything else incoming text.
	 * msg.getOpenid() must be non-null.
	 */
	public View addView(final TalkMessage msg, int position, final Integer msg_id) {
		View v = null;
		int type = msg.getType();
		if (msg.getOpenid().length() == 0 && type != 4) {
			v = inflater.inflate(R.layout.messageto, null);
			ImageView userView = (ImageView)v.findViewById(R.id.iv_user_photo);
			TextView tv = (TextView) v.findViewById(R.id.tv_show_tomsg);
			if (selfBitmap != null) {
				BitmapDrawable draw = new BitmapDrawable(selfBitmap);
				userView.setBackgroundDrawable(draw);
			}
			// Matches '/:' followed by characters that are neither CJK ideographs nor a slash;
			// ExpressionUtil draws such codes as emoji images of emotion_width.
			String pattern = "/:[^一-龥/]+";
			// Emoji width depends on screen width: above 1000 px it is 270, above 700 px 90, below
			// 350 px 36, and 60 otherwise. A 720 px screen gets 90; a 480 px screen gets 60.
			int emotion_width = 60;
			if (screenWidth > 1000) {
				emotion_width = 270;
			} else if (screenWidth > 700) {
				emotion_width = 90;
			} else if (screenWidth < 350) {
				emotion_width = 36;
			}
			String text = msg.getText();
			// Null text is shown as empty rather than passed on to ExpressionUtil.
			text = text == null ? "" : text;
			SpannableString ss = ExpressionUtil.getExpressionString(context,
					text, pattern, emotion_width);
			tv.setText(ss);
		} else if (type == 2) {
			v = inflater.inflate(R.layout.messageinfoaudio, null);
			ImageView userView = (ImageView)v.findViewById(R.id.iv_user_photo);
			if(npcBitmap!=null){
			BitmapDrawable draw = new BitmapDrawable(npcBitmap);
			userView.setBackgroundDrawable(draw);
			}
			final ImageView iv = (ImageView) v.findViewById(R.id.button_audio);
			final String audio_url = msg.getRef();

			TextView content = (TextView) v.findViewById(R.id.audio_content);
			content.setText(msg.getText());

			// The label shows the true length, but the bubble is sized from at most 80. For
			// example, 30 seconds gives right padding 85 and width 100, and 120 seconds still
			// gives 135 and 150.
			Integer tmpDur = msg.getDuration();
			TextView tv = (TextView) v.findViewById(R.id.audio_duration);
			tv.setText(tmpDur + "'' ");
			if (tmpDur > 80) {
				tmpDur = 80;
			}
			final Integer duration = tmpDur;

			TextView container = (TextView) v
					.findViewById(R.id.audio_container);
			final TextView pb = (TextView) v.findViewById(R.id.audio_loading);
			iv.setPadding(5, 5, duration + 55, 5);
			container.setWidth(duration + 70);
			// The loading label doubles as a lock: taps are ignored while it is VISIBLE, and
			// OnReceiveAudio hides it only once the file is cached.
			pb.setVisibility(View.VISIBLE);
			final View tempv = v;
			// The download runs off the main thread; the result comes back through AudioHandler
			// because views may only be changed on the main thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AudioHolder ah = new AudioHolder();
					audioCache.downloadFromHttp(audio_url);
					ah.url = audio_url;
					ah.view = tempv;
					Message message = AudioHandler.obtainMessage(0, ah);
					AudioHandler.sendMessage(message);
				}
			});
			thread.start();

			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Log.e("", mp + "---mp");
						// There are three cases for the shared player. With none loaded, a player
						// is created for this clip; for a different clip, the old player is
						// stopped and released first; for the same clip, a tap toggles pause and
						// resume.
						if (pb.getVisibility() != View.VISIBLE) {
							if (mp == null) {
								Log.e("", "loading");
								mp = new MediaPlayer();
								// start and the play animation run only once asynchronous
								// preparation completes, so the listener is attached before
								// prepareAsync.
								mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer arg0) {
										pb.setVisibility(View.INVISIBLE);
										Log.e("", "prepare");
										mp.start();
										iv.setImageResource(R.drawable.audioplay);
										animationDrawable = (AnimationDrawable) iv
												.getDrawable();
										animationDrawable.start();

									}
								});
								Log.e("",
										"audio data url"
												+ audioCache
														.getPath(audio_url));
								mp.setDataSource(audioCache
										.getPath(audio_url));
								mp.prepareAsync();
								// Releasing mp and setting it to null on completion makes the next
								// tap start over in the first case.
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mplay) {
										mplay.release();
										mp = null;
										if (animationDrawable != null) {
											animationDrawable.stop();
										}
										iv.setImageResource(R.drawable.audio_r3);
									}
								});
							} else if (!audio_url.equals(ref_url)) {
								if (mp != null) {
									mp.stop();
									mp.release();
								}
								if (animationDrawable != null) {
									animationDrawable.stop();
								}
								mp = new MediaPlayer();
								mp.setDataSource(audioCache.getPath(audio_url));
								mp.prepareAsync();
								mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer arg0) {
										mp.start();
										iv.setImageResource(R.drawable.audioplay);
										animationDrawable = (AnimationDrawable) iv
												.getDrawable();
										animationDrawable.start();
									}
								});
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mplay) {
										mplay.release();
										mp = null;
										if (animationDrawable != null) {
											animationDrawable.stop();
										}
										iv.setImageResource(R.drawable.audio_r3);
									}
								});
							} else {
								if (mp != null && mp.isPlaying()) {
									mp.pause();
									animationDrawable.stop();
									iv.setImageResource(R.drawable.audio_r3);
								} else {
									mp.start();
									iv.setImageResource(R.drawable.audioplay);
									animationDrawable = (AnimationDrawable) iv
											.getDrawable();
									animationDrawable.start();
								}
							}
							// Remembers this clip so the next tap on it toggles playback rather
							// than reloading it.
							ref_url = audio_url;
						}
					} catch (IOException e) {
						Log.e("", e.getMessage().toString());
						e.printStackTrace();
					}
				}
			});
		} else if (type == 3) {
			// Shows img_default at once, then fetches the image, rounds it with radius 10 and
			// delivers it through ImgHandler.
			v = inflater.inflate(R.layout.messageinfoimg, null);
			ImageView userView = (ImageView) v
					.findViewById(R.id.iv_user_photo);
			if(npcBitmap!=null){
				BitmapDrawable draw = new BitmapDrawable(npcBitmap);
				userView.setBackgroundDrawable(draw);
			}
			final ImageView iv = (ImageView) v.findViewById(R.id.id_img);
			final String url = msg.getRef();
			Log.e("", "img=" + msg.getRef());
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.img_default);
			iv.setImageBitmap(bitmap);

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// getBitmap may go to the network, so it runs on this worker thread.
					Bitmap bmp = HttpConfig
							.toRoundCorner(getBitmap(url), 10);

					ImgHolder ih = new ImgHolder();
					ih.bitmap = bmp;
					ih.url = url;
					ih.iv = iv;
					Message message = ImgHandler.obtainMessage(0, ih);
					ImgHandler.sendMessage(message);
				}
			});
			thread.start();

		} else if (type == 4) {
			v = inflater.inflate(R.layout.messagepostaudio, null);
			ImageView userView = (ImageView) v.findViewById(R.id.iv_user_photo);
			if(selfBitmap!=null){
			BitmapDrawable draw = new BitmapDrawable(selfBitmap);
			userView.setBackgroundDrawable(draw);
			}
			
			final ImageView iv = (ImageView) v.findViewById(R.id.post_audio);
			final String audio_url = msg.getRef();
			
			// Recorded durations are capped at 100, so the right padding is at most 150; screens
			// wider than 1000 px get 30 px of vertical padding instead of 15.
			Integer duration = msg.getDuration();
			TextView tv = (TextView) v
					.findViewById(R.id.post_duration);
			if (screenWidth > 1000) {
				iv.setPadding(20, 30, duration + 50, 30);
			}else{
				iv.setPadding(20, 15, duration + 50, 15);
			}
			tv.setText(duration + "'' ");
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Log.e("", mp + "---mp");
						if (mp == null) {
							mp = new MediaPlayer();
							// The ref here is a local file path written by the recorder, so it is
							// played directly without audioCache.
							mp.setDataSource(audio_url);
							mp.prepareAsync();

							mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer arg0) {
									mp.start();
									iv.setImageResource(R.drawable.userplay);
									animationDrawable = (AnimationDrawable) iv
											.getDrawable();
									animationDrawable.start();

								}
							});
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mplay) {
									mplay.release();
									mp = null;
									if (animationDrawable != null) {
										animationDrawable.stop();
									}
									iv.setImageResource(R.drawable.audio_l3);
								}
							});
						} else if (!audio_url.equals(ref_url)) {
							if (mp != null) {
								mp.stop();
								mp.release();
							}
							if (animationDrawable != null) {
								animationDrawable.stop();
							}
							mp = new MediaPlayer();
							mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer arg0) {
									mp.start();
									iv.setImageResource(R.drawable.userplay);
									animationDrawable = (AnimationDrawable) iv
											.getDrawable();
									animationDrawable.start();
								}
							});
							mp.setDataSource(audio_url);
							mp.prepareAsync();
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mplay) {
									mplay.release();
									mp = null;
									animationDrawable.stop();
									iv.setImageResource(R.drawable.audio_l3);
								}
							});

						} else {
							if (mp != null && mp.isPlaying()) {
								mp.pause();
								animationDrawable.stop();
								iv.setImageResource(R.drawable.audio_l3);
							} else {
								mp.start();
								iv.setImageResource(R.drawable.userplay);
								animationDrawable = (AnimationDrawable) iv
										.getDrawable();
								animationDrawable.start();
							}
						}
						ref_url = audio_url;
					} catch (IOException e) {
						Log.e("", e.getMessage().toString());
						e.printStackTrace();
					}
				}
			});
		} else if (!msg.getWeather().equals("")) {
			String str = msg.getWeather();
			JSONObject result;
			try {
				result = new JSONObject(str);
				v = inflater.inflate(R.layout.messageinfoweather, null);
				ImageView userView = (ImageView) v
						.findViewById(R.id.iv_user_photo);
				if(npcBitmap!=null){
				BitmapDrawable draw = new BitmapDrawable(npcBitmap);
				userView.setBackgroundDrawable(draw);
				}
				TextView degree = (TextView) v.findViewById(R.id.weather_wind);
				TextView desc = (TextView) v.findViewById(R.id.weather_desc);
				TextView container = (TextView) v
						.findViewById(R.id.tv_show_comeweather);
				TextView location = (TextView) v.findViewById(R.id.weather_location);
				ImageView weather_img  = (ImageView) v
						.findViewById(R.id.weather_img);
				TextView nowtemp = (TextView) v.findViewById(R.id.weather_degree);
				nowtemp.setText(result.get("nowtemp").toString());
				Weather wt = new Weather();
				// Weather maps weatherkey to a drawable resource id.
				Bitmap wtimg = BitmapFactory.decodeResource(getResources(), wt.GetWeatherDraw(result.get("weatherkey").toString()));
				weather_img.setImageBitmap(wtimg);
				String destext = msg.getText();
				if (destext == null) {
					destext = "";
				}
				
				desc.setText(destext);
				if (result.has("location")) {
					String city = result.getString("location");
					location.setText(city);
				}
				// Lines are joined by newlines: temp, weather and wind when present, then 'date
				// week' always.
				String str_weather = "";
				if (result.has("temp")) {
					str_weather += result.get("temp").toString();
				}
				if (result.has("weather")) {
					str_weather += "\n";
					str_weather += result.get("weather").toString();
				}
				if (result.has("wind")) {
					str_weather += "\n";
					str_weather += result.get("wind");
				}
				str_weather += "\n";
				str_weather +=  result.get("date");
				str_weather += " ";
				str_weather += result.get("week");

				degree.setText(str_weather);
				// Height grows with the text's byte count; three CJK characters take 9 UTF-8
				// bytes, giving a height of 49.
				int height = msg.getText().getBytes().length + 40;
				container.setHeight(height);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		} else {
			v = inflater.inflate(R.layout.messageinfocom, null);
			TextView tv = (TextView) v.findViewById(R.id.tv_show_comemsg);
			ImageView userView = (ImageView) v.findViewById(R.id.iv_user_photo);
			if (npcBitmap != null) {
				BitmapDrawable draw = new BitmapDrawable(npcBitmap);
				userView.setBackgroundDrawable(draw);
			}
			
			String pattern = "/:[^一-龥/]+";
			int emotion_width = 60;
			Log.e("", screenWidth + "screenWidth");
			if(screenWidth>1000){
				emotion_width = 270;
			}else if(screenWidth>700){
				emotion_width = 90;
			}else if(screenWidth<350){
				emotion_width = 36;
			}
			
			SpannableString ss = ExpressionUtil.getExpressionString(context,
					msg.getText(), pattern, emotion_width);
			tv.setText(ss);

		}
		// The tag is the database id; OnReceiveData reads it from the first child to page in older
		// history.
		v.setTag(msg_id);
		if (position == -1) {
			elasticScrollView.addChild(v);
		} else {
			elasticScrollView.addChild(v, position);
		}
		return v;
	}

	/**
	 * Carries a fetched bitmap, its url and the target ImageView from the fetch thread to
	 * ImgHandler; a null bitmap means the fetch failed.
	 */
	public final class ImgHolder {
		public Bitmap bitmap = null;
		public String url;
		public ImageView iv = null;
	}

	/**
	 * Carries the clip url and its row from the download thread to AudioHandler.
	 */
	public final class AudioHolder {
		public String url;
		public View view = null;
	}

	/**
	 * Three-tier lookup that runs on a worker thread: the memory cache first, then the file cache,
	 * then a download into the file cache followed by a re-read. Hits from disk or network are
	 * added to the memory cache. With no SD card only the memory cache is tried, so images not
	 * already in memory come back null.
	 */
	public Bitmap getBitmap(String url) {
		Bitmap result = memoryCache.getBitmapFromCache(url);
		Log.e("", "cache result:" + result);
		if (result == null) {
			
			// 文件缓存中获取
			if (!sdCardExist) {
			    result = null;
			} else {
				result = fileCache.getImage(url, true);
				Log.e("", "file result:" + result);
				if (result == null) {
					// 从网络获取
					String filename = fileCache.downloadBitmap(url);
					if (filename != "") {
							result = fileCache.getImage(url, true);
							memoryCache.addBitmapToCache(url, result);
					}
				} else {
					// 添加到内存缓存
					memoryCache.addBitmapToCache(url, result);
				}
			}
			
			
			
		}
		return result;
	}

	/**
	 * Sends info to the chat endpoint. It first stores and draws the message and tags the row's
	 * error marker with a ViewHolder, so a failure can be shown and resent. On the first launch
	 * the row is hidden, its database entry deleted at once, and register=1 added to the post. The
	 * request runs on a new thread: a 200 response body goes to httpHandler as a String, while any
	 * other status or I/O error sends the error marker instead.
	 */
	protected void post_msg(final String info, final boolean isFirstIn) {
		TalkMessage msg = new TalkMessage();
		msg.setText(info);
		list_message.add(msg);
		final int msg_id = messageService.add(msg);
		Log.e("", "msg_id=" + msg_id);
		View send_view = addView(msg, -1, msg_id);
		// The outgoing layout must contain an error view, or the setTag below fails.
		final View err_view = send_view.findViewById(R.id.error);
		ViewHolder vh = new ViewHolder();
		vh.text = info;
		vh.sq_id = msg_id;
		err_view.setTag(vh);
		ScrollBottom();

		// 如果是第一次登陆
		if (isFirstIn) {
			// 隐藏第一条记录
			send_view.setVisibility(View.GONE);
			messageService.del(msg_id);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String uriAPI = "http://chat.example/api.php?cmd=chatCallback";
				HttpPost httpRequest = new HttpPost(uriAPI);
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
				// Connect and read timeouts are 10 seconds each; hitting either raises an
				// IOException, which is handled below as a failed send.
				defaultHttpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				defaultHttpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 10000);

				// Post参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("msg", info));
				params.add(new BasicNameValuePair("channelid", "4001"));
				params.add(new BasicNameValuePair("openid", imei));
				if (isFirstIn) {
					params.add(new BasicNameValuePair("register", "1"));
				}
				Log.e("", "imei:" + imei);
				try {
					// 发出HTTP request
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					// 取得HTTP response
					HttpResponse httpResponse = defaultHttpClient
							.execute(httpRequest);
					// 若状态码为200 ok
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 取出response字符串
						String strResult = EntityUtils.toString(httpResponse
								.getEntity());
						Message message = httpHandler.obtainMessage(0, strResult);
						httpHandler.sendMessage(message);
					} else {
						Log.e("", "Error Response"+httpResponse.getStatusLine().toString());
						Message message = httpHandler.obtainMessage(0, "error");
						message.arg2 = msg_id;
						message.obj = err_view;
						httpHandler.sendMessage(message);
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Message message = httpHandler.obtainMessage(0, "error");
					message.arg2 = msg_id;
					message.obj = err_view;
					httpHandler.sendMessage(message);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Message message = httpHandler.obtainMessage(0, "error");
					message.arg2 = msg_id;
					message.obj = err_view;
					httpHandler.sendMessage(message);
				} catch (IOException e) {
					Message message = httpHandler.obtainMessage(0, "error");
					message.obj = err_view;
					message.arg2 = msg_id;
					httpHandler.sendMessage(message);
					e.printStackTrace();
				} finally {
					// A client is created per request and shut down in every outcome.
					defaultHttpClient.getConnectionManager().shutdown();
				}
			}
		});
		thread.start();
	}

	/**
	 * Main-thread dispatch for post and upload results. An object whose class is exactly TextView
	 * is an error marker and goes to showError with the message id from arg2; anything else is
	 * treated as reply JSON.
	 */
	final Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.obj.getClass() == TextView.class) {
				showError(message.obj, message.arg2);
			} else {
				String str = (String) message.obj;
				OnReceiveHttpData(str);
			}
		}
	};

	/**
	 * Applies image fetch results on the main thread.
	 */
	final Handler ImgHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			ImgHolder ih = (ImgHolder) message.obj;
			OnReceiveImg(ih);
		}
	};

	/**
	 * Applies audio download results on the main thread.
	 */
	final Handler AudioHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			AudioHolder ah = (AudioHolder) message.obj;
			OnReceiveAudio(ah);
		}
	};

	/**
	 * Posted so it runs after pending layout, when newly added rows count toward the height;
	 * 100000 serves as an offset past the end of the content.
	 */
	public void ScrollBottom() {
		Log.e("", "ScrollBottom");
		this.elasticScrollView.post(new Runnable() {
			public void run() {
				TalkingView.this.elasticScrollView.scrollTo(0, 100000);
			}
		});
	}

	/**
	 * Also posted so it runs after layout. It scrolls by the growth in content height since height
	 * was measured, so the same message stays at the top after older rows are inserted above it.
	 */
	public void ScrollBefore(final int height) {
		this.elasticScrollView.post(new Runnable() {
			public void run() {
				int nowHeight = TalkingView.this.elasticScrollView
						.getScrollHeight();
				TalkingView.this.elasticScrollView.scrollToPosition(0, nowHeight
						- height);
			}
		});
	}

	/**
	 * Scales the longer side to 150 px while keeping the aspect ratio, then draws a rounded
	 * rectangle with radius 20 onto the scaled copy. A 600 x 300 image becomes 150 x 75; since
	 * integer division truncates, 450 x 1000 becomes 67 x 150. Both sides must be positive.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int new_height, new_width;
		int roundPx = 20;
		if (width > height) {
			new_height = 150 * height / width;
			new_width = 150;
		} else {
			new_width = 150 * width / height;
			new_height = 150;
		}
		Bitmap output = Bitmap.createScaledBitmap(bitmap, new_width, new_height,
				true);
		Canvas canvas = new Canvas(output);

		BitmapShader shader;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		RectF rect = new RectF(0, 0, new_width, new_height);
		canvas.drawRoundRect(rect, roundPx, roundPx, paint);
		return output;
	}

	/**
	 * The menu popup's data and window are rebuilt on every tap, then shown below the button.
	 */
	public void buttonConfig() {
		ImageButton menu = (ImageButton) findViewById(R.id.menu);
		menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iniData();
				iniPopupWindow(2);
				// 显示PopupWindow窗口
				popupWindow.showAsDropDown(v);
			}
		});

	}

	/**
	 * Order sets the index: position 0 clears the history, position 1 opens feedback.
	 */
	private void iniData() {
		// 给让数据链表实列化并赋值
		shareList = new java.util.ArrayList<Map<String, String>>();
		// 装载菜单项
		Map<String, String> map = new HashMap<String, String>();
		map.put("share_key", "清除聊天记录");
		shareList.add(map);
		map = new HashMap<String, String>();
		map.put("share_key", "反馈");
		shareList.add(map);
	}

	/**
	 * Starts the image share on the main thread when any message arrives.
	 */
	final Handler ShareHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			OnReceiveShare();
		}
	};

	private void OnReceiveShare() {
		// Registers first, then shares an image, in that order.
		ShareToWX stwx = new ShareToWX(activity);
		stwx.regToWX();
		stwx.shareImage();
	}

	/**
	 * Receives a voice upload's server reply, which is then handled exactly like a text reply.
	 */
	final Handler audioRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			String resp = (String) message.obj;
			OnReceiveAudioRes(resp);
		}
	};

	private void OnReceiveAudioRes(String resp) {
		OnReceiveHttpData(resp);
	}

	/**
	 * Builds the menu popup from shareList. Clearing the history wipes the database, the in-memory
	 * list, every row, the recordings directory used by the voice button and the audio cache
	 * directory. The window is sized from an unconstrained measure of the list.
	 */
	private void iniPopupWindow(int side) {

		// 装载PopupWindow的布局
		View layout = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.sharelist, null);
		// 获取ListView实列
		shareListView = (ListView) layout.findViewById(R.id.shareList);

		// 创建PopupWindow对象
		popupWindow = new PopupWindow(layout);
		// 设置PopupWindow可以针对手机的点击事件给与相应
		popupWindow.setFocusable(true);

		// 配制PopupWindow的adapter
		shareListView.setAdapter(new SimpleAdapter(context, shareList,
				R.layout.popupwindow, new String[] { "share_key" },
				new int[] { R.id.tv_list_item }));
		shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupWindow.dismiss();
				if (position == 0) {
					messageService.clear();
					list_message.clear();
					elasticScrollView.clearChild();
					// This is the same evbenix_records directory in which the voice button builds
					// its clip paths.
					String recPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "evbenix" + "_records";
					File recFile = new File(recPath);
					deleteDir(recFile);
					String picPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioCach";
					File picFile = new File(picPath);
					deleteDir(picFile);
					Toast.makeText(getContext(), "聊天记录已清除", Toast.LENGTH_SHORT).show();
				}
				else if(position == 1){
					Intent intent = new Intent();
					intent.setClass(context,FeedBackActivity.class);
					context.startActivity(intent);
				}
			}
		});

		// measure(0, 0) passes UNSPECIFIED specs, so the list reports its natural size.
		shareListView.measure(0, 0);
		// 获取ListView的高度
		int height = shareListView.getMeasuredHeight();
		// 把宽度和高度给PopupWindow
		popupWindow.setWidth(shareListView.getMeasuredWidth());
		popupWindow.setHeight(height * 2);
		// 设置点击屏幕其他部分及Back键时PopupWindow消失
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Uploads the recorded file at url on a worker thread through NetworkTools. When uploadFile
	 * returns the "" string, the send counts as failed and err_view goes to showError through
	 * httpHandler with msg_id. Otherwise the reply goes to audioRecordHandler and is shown like a
	 * normal chat reply.
	 */
	public void uploadAudioFile(final String url , final int msg_id ,  final View err_view) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NetworkTools networkTools = new NetworkTools(context,
						url);
				String resp = networkTools.uploadFile();
				if (resp=="") {
					Message message = httpHandler.obtainMessage(0, "error");
					message.arg2 = msg_id;
					message.obj = err_view;
					httpHandler.sendMessage(message);
				} else {
					Message message = audioRecordHandler.obtainMessage(0, resp);
					audioRecordHandler.sendMessage(message);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Wires the voice and emoji buttons. The voice button closes the emoji pager, swaps the text
	 * bar for the hold-to-speak bar, and on each tap re-attaches the keyboard button and the
	 * hold-to-speak touch handler. The emoji button hides the soft keyboard and toggles the emoji
	 * pager.
	 */
	public void imageButtonConfig() {
		ImageButton voice = (ImageButton) findViewById(R.id.to_voice);
		ImageButton action = (ImageButton) findViewById(R.id.more_action);
		voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				if(findViewById(R.id.viewpager).getVisibility()== View.VISIBLE){
					findViewById(R.id.viewpager).setVisibility(View.GONE);
					findViewById(R.id.page_select).setVisibility(View.GONE);
				}
			findViewById(R.id.rl_bottom).setVisibility(View.GONE);
			findViewById(R.id.rl_bottom_i).setVisibility(View.VISIBLE);
			ImageButton key = (ImageButton) findViewById(R.id.btn_keyboard);
			key.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					findViewById(R.id.rl_bottom_i).setVisibility(View.GONE);
					findViewById(R.id.rl_bottom).setVisibility(View.VISIBLE);
					findViewById(R.id.et_msgInfo).requestFocus();
				}
			});
			ImageButton audio = (ImageButton) findViewById(R.id.voice);
			// Returns true for every event so the button consumes the whole press; a press down
			// starts recording, and release stops it and sends the clip.
			audio.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					try {
							// Any playing clip is paused first so it does not overlap the
							// recording.
							stopAudio();
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.hold_to_speak_p));
							rec.onRecord(true);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						break;
					case MotionEvent.ACTION_UP:
						((ImageButton) v).setImageDrawable(getResources()
								.getDrawable(R.drawable.hold_to_speak));
						try {
							Log.i("MediaRecorder", "doing stop");
							Integer duration = rec.onRecord(false);
							// Clips of 1 second or less are refused with a toast; longer ones are
							// capped at 100, so 150 is stored as 100 while 2 stays 2.
							if (duration > 1) {
								if (duration>100){
									duration = 100;
								}
								// The path is rebuilt from the 'num' counter in recNum
								// preferences, so it must match the name Recording gave the clip
								// that was just stopped.
								int recNum = context.getSharedPreferences("recNum", Context.MODE_PRIVATE).getInt("num", 0);
								String audio_url = Environment
										.getExternalStorageDirectory()
										+ "/evbenix_records/rec_"
										+ recNum + ".amr";
								Log.e("", "audio_url=" + audio_url);
								TalkMessage msg = new TalkMessage();
								msg.setRef(audio_url);
								msg.setDuration(duration);
								// Type 4 makes addView draw an outgoing voice row and makes
								// showError take the re-upload path.
								msg.setType(4);
								list_message.add(msg);
								int msg_id = messageService.add(msg);
								View send_view = addView(msg, -1, msg_id);
								View err_view = send_view.findViewById(R.id.error);
								
								ViewHolder vh = new ViewHolder();
								vh.sq_id = msg_id;
								vh.type = 4;
				
								err_view.setTag(vh);
								ScrollBottom();
								
								uploadAudioFile(audio_url,msg_id,err_view);
								
								
							}else{
								Toast.makeText(getContext(), "说话时间太短",
										Toast.LENGTH_SHORT).show();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					default:
						break;
					}
					return true;
				}
			});
			
			
			
			}
		});
		
		action.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The keyboard is hidden first so the pager can take its place.
				if(activity.getCurrentFocus()!=null){
					((InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									activity.getCurrentFocus()
											.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
				viewPager = (ViewPager) findViewById(R.id.viewpager);
				gridView1 = (GridView) findViewById(R.id.emoGrid);
				gridView2 = (GridView) findViewById(R.id.emoGrid2);
				gridView3 = (GridView) findViewById(R.id.emoGrid3);
				gridView4 = (GridView) findViewById(R.id.emoGrid4);
				
				// The arrays are re-read from Expressions on every tap; initViewPager and the page
				// listener index into them.
				expressionImages = Expressions.expressionImages;
				
				expressionImageNames = Expressions.expressionImageNames;
				
				expressionImages1 = Expressions.expressionImages1;
				
				expressionImageNames1 = Expressions.expressionImageNames1;
				
				expressionImages2 = Expressions.expressionImages2;
				
				expressionImageNames2 = Expressions.expressionImageNames2;
				
				expressionImages3 = Expressions.expressionImages3;
				
				expressionImageNames3 = Expressions.expressionImageNames3;
				
				page0 = (ImageView)findViewById(R.id.page0_select);
				page1 = (ImageView)findViewById(R.id.page1_select);
				page2 = (ImageView)findViewById(R.id.page2_select);
				page3 = (ImageView)findViewById(R.id.page3_select);

				// When the pager opens, the dots reset to page 0 and the pager is rebuilt from
				// scratch.
				if(viewPager.getVisibility()== View.GONE){
					findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
					findViewById(R.id.page_select).setVisibility(View.VISIBLE);
					page0.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
					page1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					page2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					page3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					initViewPager();
				}else{
					viewPager.setVisibility(View.GONE);
					findViewById(R.id.page_select).setVisibility(View.GONE);
				}
				
			}
		});
	}
	
	// 递归删除文件及文件夹
		public static boolean deleteDir(File dir) {
			// Deletes the children depth first, then dir itself. It returns false at the first
			// child that cannot be deleted, leaving the rest in place; a path that does not exist
			// also yields false.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
			return dir.delete();
		}

	/**
	 * Creates four grid pages and an adapter over them. Only the first page gets its 24 emoji
	 * here; GuidePagerChangeListener fills the others when they are selected. Tapping an emoji
	 * appends its name to the input as text covered by an ImageSpan, so the field shows the
	 * picture while the text sent is the name.
	 */
	private void initViewPager() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		grids = new java.util.ArrayList<GridView>();

		gridView1 = (GridView) inflater.inflate(R.layout.gridview, null);
		List<Map<String, Object>> listItems = new java.util.ArrayList<Map<String, Object>>();
		for (int i = 0; i < 24; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(mCon, listItems,
				R.layout.emotion, new String[] { "image" },
				new int[] { R.id.emoImage });
		gridView1.setAdapter(simpleAdapter);
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings({ "deprecation" })
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						expressionImages[position % expressionImages.length]);
				ImageSpan imageSpan = new ImageSpan(mCon, bitmap);

				SpannableString spannableString = new SpannableString(
						expressionImageNames[position]);
				spannableString.setSpan(imageSpan, 0,
						expressionImageNames[position].length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				et_msg_info.append(spannableString);
			}
		});

		grids.add(gridView1);
		// 装载第二个gridView
		gridView2 = (GridView) inflater.inflate(R.layout.gridview2, null);
		grids.add(gridView2);

		// 装载第三个gridView

		gridView3 = (GridView) inflater.inflate(R.layout.gridview3, null);
		grids.add(gridView3);
		
		// 装载第四个gridView

		gridView4 = (GridView) inflater.inflate(R.layout.gridview4, null);
		grids.add(gridView4);
		
		
		// Pages are the prebuilt grids: instantiateItem adds the grid for a position and returns
		// it as the page key, which isViewFromObject matches by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {

				return view == object;
			}

			@Override
			public int getCount() {
				return grids.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {

				((ViewPager) container).addView(grids.get(position));
				return grids.get(position);
			}
		};
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(new GuidePagerChangeListener());
	}

	/**
	 * Moves the focused dot to the selected page and, for pages 1 to 3, rebuilds that page's
	 * adapter and click handler on every selection. Pages 1 and 2 show 24 emoji each and page 3
	 * shows 17. Emoji from these pages go to mEditTextContent, while page 0 writes to et_msg_info.
	 */
	class GuidePagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {

			switch (position) {
			
			case 0:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				break;
			case 1:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				page2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				List<Map<String, Object>> listItems1 = new java.util.ArrayList<Map<String, Object>>();
				for (int i = 0; i < 24; i++) {
					Map<String, Object> listItem = new HashMap<String, Object>();
					listItem.put("image", expressionImages1[i]);
					listItems1.add(listItem);
				}
				SimpleAdapter simpleAdapter = new SimpleAdapter(mCon, listItems1,
						R.layout.emotion, new String[] { "image" },
						new int[] { R.id.emoImage });
				gridView2.setAdapter(simpleAdapter);
				gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings({ "deprecation" })
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(),
								expressionImages1[position
										% expressionImages1.length]);
						ImageSpan imageSpan = new ImageSpan(mCon, bitmap);

						SpannableString spannableString = new SpannableString(
								expressionImageNames1[position]);
						spannableString.setSpan(imageSpan, 0,
								expressionImageNames1[position].length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						mEditTextContent.append(spannableString);

					}
				});
				break;
			case 2:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page2.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				page3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				List<Map<String, Object>> listItems2 = new java.util.ArrayList<Map<String, Object>>();
				for (int i = 0; i < 24; i++) {
					Map<String, Object> listItem = new HashMap<String, Object>();
					listItem.put("image", expressionImages2[i]);
					listItems2.add(listItem);
				}
				SimpleAdapter simpleAdapter1 = new SimpleAdapter(mCon, listItems2,
						R.layout.emotion, new String[] { "image" },
						new int[] { R.id.emoImage });
				gridView3.setAdapter(simpleAdapter1);
				gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings({ "deprecation" })
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(),
								expressionImages2[position
										% expressionImages2.length]);
						ImageSpan imageSpan = new ImageSpan(mCon, bitmap);

						SpannableString spannableString = new SpannableString(
								expressionImageNames2[position]);
						spannableString.setSpan(imageSpan, 0,
								expressionImageNames2[position].length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						mEditTextContent.append(spannableString);

					}
				});
				break;
				
			case 3:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
				page3.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				List<Map<String, Object>> listItems3 = new java.util.ArrayList<Map<String, Object>>();
				for (int i = 0; i < 17; i++) {
					Map<String, Object> listItem = new HashMap<String, Object>();
					listItem.put("image", expressionImages3[i]);
					listItems3.add(listItem);
				}
				SimpleAdapter simpleAdapter2 = new SimpleAdapter(mCon, listItems3,
						R.layout.emotion, new String[] { "image" },
						new int[] { R.id.emoImage });
				gridView4.setAdapter(simpleAdapter2);
				gridView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings({ "deprecation" })
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(),
								expressionImages3[position
										% expressionImages3.length]);
						ImageSpan imageSpan = new ImageSpan(mCon, bitmap);

						SpannableString spannableString = new SpannableString(
								expressionImageNames3[position]);
						spannableString.setSpan(imageSpan, 0,
								expressionImageNames3[position].length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						mEditTextContent.append(spannableString);

					}
				});
				break;
			default:
				break;
			}

		}

	}
	/**
	 * Pauses rather than releases, so mp and ref_url still point at the clip, and a later tap on
	 * that clip resumes it.
	 */
	public void stopAudio(){
		if (mp != null && mp.isPlaying()) {
			mp.pause();
			animationDrawable.stop();
		}
	}

	/**
	 * Tag on a row's error marker: text is what post_msg resends, sq_id is the database row
	 * deleted after a resend, and type 4 selects the voice re-upload path.
	 */
	public final class ViewHolder {
		// 日期
		public TextView date;
		// 消息内容
		public String text;
		// 队列id
		public Integer sq_id = null;

		public Integer type = 1;
	}
	
}
