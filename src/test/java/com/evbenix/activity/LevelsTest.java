/*
 * Tests the level, greeting, update, weather, feedback and push flows against the server, seeding
 * and reading the robot_talk preferences. back() moves the stored time of the last update question
 * into the past, so the interval between questions can be crossed without waiting. text() reads a
 * TextView from a dialog or, for any other owner, from the activity.
 */
package com.evbenix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qq.e.ads.interstitial.InterstitialAD;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LevelsTest extends AppTestBase {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("robot_talk", 0);
	}

	private String text(Object owner, int id) {
		return ((TextView) (owner instanceof Dialog ? ((Dialog) owner).findViewById(id)
				: activity.findViewById(id))).getText().toString();
	}

	// moves the time of the last update question back
	private static void back(int days) {
		// One day is 86400000 ms, so back(6) moves the stored time six days earlier.
		prefs().edit().putLong("update_time2", prefs().getLong("update_time2", 0) - days * 86400000L).commit();
	}

	@Test
	public void levelUpAfterFifthMessageAndLevelDialog() throws Exception {
		// Cleared so the checks see only an interstitial shown by this test.
		InterstitialAD.lastShown = null;
		start();
		waitFor(() -> rows().size() >= 3);
		for (int i = 1; i < 5; i++) {
			chat("第" + i + "句");
		}
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertNull(InterstitialAD.lastShown);
		chat("第5句");
		LevelUpDialog up = (LevelUpDialog) ShadowDialog.getShownDialogs().get(0);
		// The fifth message raises the level to 2, which shows in the dialog and in the top bar's
		// icon and title.
		assertEquals("升到2级啦，我们现在是点头之交！", text(up, R.id.levelup_prompt));
		assertEquals("2", text(null, R.id.f_icon));
		assertEquals("点头之交", text(null, R.id.f_text));
		assertTrue(InterstitialAD.lastShown.isShowing());
		activity.findViewById(R.id.level_dialog_btn).performClick();
		Dialog level = ShadowDialog.getLatestDialog();
		assertTrue(level instanceof LevelDialog && level.isShowing());
		assertEquals("等级：Lv2 称号：点头之交 积分：5 我们已经聊了5句", text(level, R.id.level_level) + " "
				+ text(level, R.id.level_title) + " " + text(level, R.id.level_score) + " " + text(level, R.id.level_desc));
	}

	// welcome back under today's date once a day; level and title from the server; equal version asks nothing
	@Test
	public void startGreetingOncePerDay() throws Exception {
		// The seeded values differ from the server's, so the checks prove that level and title
		// came from it; the server's level 1 also replaces the stored 4.
		prefs().edit().putInt("level", 4).putString("title", "知己").commit();
		start();
		waitFor(() -> rows().size() >= 3);
		Calendar c = Calendar.getInstance();
		String day = c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
		List<String> rows = rows();
		assertEquals("欢迎回来！今天也要开心哦，我们现在是初次相识~", rows.get(rows.indexOf(day) + 1));
		assertEquals("1 初次相识", text(null, R.id.f_icon) + " " + text(null, R.id.f_text));
		assertEquals(1, prefs().getInt("level", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Restores the old title so the wait below sees the server's title arrive again.
		prefs().edit().putString("title", "知己").commit();
		start();
		waitFor(() -> text(null, R.id.f_text).equals("初次相识"));
		rows.remove(day);
		// A second start on the same day shows the first session's rows minus the date row, with
		// no new greeting.
		assertEquals(rows, rows());
	}

	@Test
	public void updateAskedThenDownloadedAndInstalled() throws Exception {
		// A served versionCode of 2 makes start() ask to update from 1.0 to 2.0.
		Files.writeString(new File(data, "apk/4001/ver.json").toPath(), "{\"versionCode\":\"2\",\"versionName\":\"2.0\","
				+ "\"versionMsg\":\"更快\",\"loadUrl\":\"http://www.chatapp.example/apk/4001/evbenix.apk\"}");
		start();
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(ask).getTitle());
		assertEquals("当前版本:1.0, 发现新版本:2.0, 更新内容:更快, 是否更新?", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ask.isShowing());
		back(6);
		start();
		// Six days after the declined question nothing new is asked; two days later the question
		// returns.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		back(2);
		start();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(again).getTitle());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		AlertDialog down = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在更新", shadowOf(down).getTitle());
		// The progress dialog ends above 90, and the saved file matches the served package byte
		// for byte.
		assertTrue(((ProgressBar) down.findViewById(R.id.updateProgress)).getProgress() > 90);
		File apk = new File(Environment.getExternalStorageDirectory(), "download/evbenix.apk");
		assertArrayEquals(Files.readAllBytes(new File(data, "apk/4001/evbenix.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(apk.getPath(), i.getData().getPath());

		// a download that is not this app's package is not installed
		Files.writeString(new File(data, "apk/4001/evbenix.apk").toPath(), "stand-in apk");
		// Another 8 days brings the question back, but the replaced bytes fail the package check,
		// so only a toast follows.
		back(8);
		start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "更新包校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void weatherForReportedLocation() throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// Sets a GPS fix as the last known location; the weather reply must name the city for it.
		l.setLatitude(23.1);
		l.setLongitude(113.3);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		start();
		waitFor(() -> rows().size() >= 3);
		String reply = chat("天气");
		assertTrue(reply, reply.contains("广州"));
	}

	private FeedBackActivity feedback(String text) throws Exception {
		FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((TextView) f.findViewById(R.id.feedback_text)).setText(text);
		f.findViewById(R.id.feedback_send).performClick();
		// Only a non-empty send finishes the activity; an empty one leaves it open with a toast.
		if (!text.isEmpty()) {
			waitFor(f::isFinishing);
		}
		return f;
	}

	@Test
	public void feedbackSentAndEmptyRefused() throws Exception {
		assertFalse(feedback("").isFinishing());
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		feedback("很好用");
		assertEquals("收到你的第1条反馈，谢谢！", ShadowToast.getTextOfLatestToast());
		feedback("再快点");
		assertEquals("收到你的第2条反馈，谢谢！", ShadowToast.getTextOfLatestToast());
		String id = prefs().getString("openid", "");
		// One tab-separated line per feedback: the openid preference, 4001 and the text.
		assertEquals(List.of(id + "\t4001\t很好用", id + "\t4001\t再快点"),
				Files.readAllLines(new File(data, "feedback.txt").toPath()));
	}

	private long shown(String msg) {
		return rows().stream().filter(msg::equals).count();
	}

	@Test
	public void pushMessageShownOnce() throws Exception {
		String first = "今晚\"降温\"\n记得加衣";
		// A push text with quotes and a newline, set before start, appears as exactly one row.
		prefs().edit().putString("PUSH_MSG", first).commit();
		start();
		assertEquals(1, shown(first));
		prefs().edit().putString("PUSH_MSG", "明天见").commit();
		// A new PUSH_MSG shown on the first resume is not repeated by the second, and the first
		// push is not shown again.
		controller.pause().resume();
		controller.pause().resume();
		assertEquals(1, shown("明天见"));
		assertEquals(1, shown(first));
	}
}
