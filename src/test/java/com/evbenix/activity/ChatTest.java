/*
 * Drives WeChartActivity against the server from AppTestBase through what a user sees. This covers
 * first-run greetings online and offline, each reply under its message, refused empty input, and a
 * failed send resent after confirmation. It also covers history paged by pulling down, the menu's
 * clear and feedback items, and the back key and landscape layout. stored() writes preferences and
 * the message store before start(), so the activity reads them as an earlier session.
 */
package com.evbenix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import chatserver.ChatServer;

import com.evbenix.object.MessageService;
import com.evbenix.object.TalkMessage;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

	private View error() {
		return lastRow().findViewById(R.id.error);
	}

	@Test
	public void firstRunGreetsThroughTheServer() throws Exception {
		start();
		waitFor(() -> rows().contains("你好呀！我是奈奈，以后我陪你聊天吧，现在我们是初次相识~"));
		assertEquals(View.GONE, list().getChildAt(1).getVisibility()); // the register message stays hidden
	}

	@Test
	public void firstRunWithoutNetworkGreetsOffline() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, start-up takes the offline greeting path and shows a toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals("您网络不可用", ShadowToast.getTextOfLatestToast());
		assertTrue(rows().get(0).startsWith("哥哥！奈奈终于等到你啦"));
	}

	@Test
	public void sendsTextAndShowsEachReplyUnderIt() throws Exception {
		start();
		// Lets the start-up rows settle first, since chat() counts children from the moment it
		// sends.
		waitFor(() -> rows().size() == 3);
		assertEquals("你说“早上好”，我记住啦~", chat("早上好"));
		assertEquals("你说“吃饭了吗”，我记住啦~", chat("吃饭了吗"));
		assertEquals(Arrays.asList("早上好", "你说“早上好”，我记住啦~", "吃饭了吗", "你说“吃饭了吗”，我记住啦~"),
				rows().subList(3, 7));
		// Empty input only shows a toast, and the row count stays at 7.
		send("");
		assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(7, rows().size());
	}

	// a later session's start: the message is already stored
	private void stored(String text, int isFail) {
		Context app = RuntimeEnvironment.getApplication();
		// isFirstIn false makes start() treat this as a later session; isFail 1 stores the message
		// as failed.
		app.getSharedPreferences("robot_talk", 0).edit().putBoolean("isFirstIn", false).commit();
		TalkMessage msg = new TalkMessage();
		msg.setText(text);
		msg.setIsFail(isFail);
		MessageService history = new MessageService(app);
		history.add(msg);
		// The store is closed so the activity opens it itself.
		history.close();
	}

	private void resend(View error) {
		error.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("重发该信息？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void failedMessageIsMarkedAndResentOnTap() throws Exception {
		stored("昨天的", 1);
		start();
		waitFor(() -> rows().size() == 3); // the failed message, the date and the day's greeting
		// With the server down, the send fails and the row's error mark turns visible. The server
		// is restarted on the same data before the resend.
		server.stop();
		send("在吗");
		waitFor(() -> error().getVisibility() == View.VISIBLE);
		server = ChatServer.start(80, data);
		resend(error());
		waitFor(() -> rows().contains("你说“在吗”，我记住啦~"));
		assertEquals(Arrays.asList("在吗", "你说“在吗”，我记住啦~"), rows().subList(3, 5));

		// resent, the message from history moves down: the date row comes first, and nothing is older
		resend(list().getChildAt(1).findViewById(R.id.error));
		waitFor(() -> rows().contains("你说“昨天的”，我记住啦~"));
		pullDown();
		// Pulling down when all history is already shown ends with isLoaded set.
		waitFor(() -> ((ElasticScrollView) activity.findViewById(R.id.lv_contain_msg)).isLoaded);
	}

	private void pullDown() {
		View scroll = activity.findViewById(R.id.lv_contain_msg);
		// From the top, a drag from y=10 to y=400 within 100 ms, 390 pixels down, is the gesture
		// that asks for older messages.
		scroll.scrollTo(0, 0); // the user scrolls up to the top first
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void restartShowsLastTenAndPullDownLoadsOlder() throws Exception {
		for (int i = 1; i <= 25; i++) {
			stored("m" + i, 0);
		}
		start();
		// Of 25 stored messages, the newest ten, m16 to m25, show first. Each pull adds up to ten
		// older ones, so m6 and then m1 lead, the second pull bringing only five.
		assertEquals("m16", rows().get(0));
		assertEquals("m25", rows().get(9));
		pullDown();
		waitFor(() -> rows().get(0).equals("m6"));
		pullDown();
		waitFor(() -> rows().get(0).equals("m1"));
		// No message appears twice across the pages.
		assertEquals(25, rows().subList(0, 25).stream().distinct().count());
		pullDown();
		waitFor(() -> ((ElasticScrollView) activity.findViewById(R.id.lv_contain_msg)).isLoaded);
		int shown = list().getChildCount();
		// Once isLoaded is set, another pull adds no rows.
		pullDown();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, list().getChildCount());

		// the soft keyboard shrinks the body: the list scrolls to the newest message
		View body = activity.findViewById(R.id.body);
		body.layout(body.getLeft(), body.getTop(), body.getRight(), body.getBottom() - 300);
		shadowOf(Looper.getMainLooper()).idle();
		View scroll = activity.findViewById(R.id.lv_contain_msg);
		// List height minus viewport height is the largest scrollY, the bottom: for example, 2000
		// and 1200 give 800.
		assertEquals(list().getHeight() - scroll.getHeight(), scroll.getScrollY());
	}

	private void menuItem(int position) {
		activity.findViewById(R.id.menu).performClick();
		// The menu button opens a PopupWindow and clicks the shareList item at position: 0 clears
		// history, 1 opens feedback.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ListView) popup.getContentView().findViewById(R.id.shareList)).performItemClick(null, position, 0);
	}

	@Test
	public void menuClearsHistoryAndOpensFeedback() throws Exception {
		stored("昨天的", 0);
		start();
		waitFor(() -> rows().size() == 3);
		chat("记住我");
		menuItem(0);
		assertTrue(rows().isEmpty());
		// After clearing, the message store returns no rows for this query.
		assertEquals(0, new MessageService(activity).getCursorScrollData(9999999, 10).getCount());
		pullDown(); // the session started with history, so older messages were still to load

		TextView header = (TextView) list().getChildAt(0);
		// With history cleared, the pull loads nothing and the header returns to its pull prompt.
		waitFor(() -> header.getText().toString().equals("下拉加载更多"));
		menuItem(1);
		assertEquals(FeedBackActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backClosesEmojiPanelThenAsksAndLandscapeHidesTop() {
		start();
		activity.findViewById(R.id.more_action).performClick();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only closes the emoji panel opened by more_action and shows no dialog;
		// the second asks to exit.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.GONE, activity.findViewById(R.id.viewpager).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("哥哥记得回来哟", shadowOf(dialog).getMessage());
		assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The negative button dismisses the dialog and leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!dialog.isShowing() && !activity.isFinishing());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration change hides the top bar rl_top.
		controller.configurationChange(landscape);
		assertEquals(View.GONE, activity.findViewById(R.id.rl_top).getVisibility());
	}
}
