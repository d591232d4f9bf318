/*
 * Before each test, external storage is reported mounted, stubs/data is copied into a fresh
 * temporary directory and ChatServer is started over that copy on port 80; after each test the
 * server is stopped. Subclasses call start() before list(), rows() or send(), since those read the
 * activity it sets. They then drive the activity with send() or chat() and read rows back through
 * text().
 */
package com.evbenix.activity;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chatserver.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Shared set-up: the stand-in server on a copy of stubs/data, external storage mounted, and helpers
// that drive WeChartActivity the way a user does.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ChatServer server;
	/**
	 * This per-test copy is what the server reads and writes, so tests can edit files in it, such
	 * as ver.json, without touching stubs/data.
	 */
	protected File data;
	protected ActivityController<WeChartActivity> controller;
	protected WeChartActivity activity;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		data = Files.createTempDirectory("chatdata").toFile();
		Path from = new File("stubs/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists each directory before its contents, so a directory is created
			// before its files are copied. The root maps onto data itself, which already exists,
			// hence REPLACE_EXISTING.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, data.toPath().resolve(from.relativize(p).toString()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = ChatServer.start(80, data);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected WeChartActivity start() {
		controller = Robolectric.buildActivity(WeChartActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	// runs the main looper until the condition holds, while background threads talk to the server
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 150 rounds of 50 ms, about 7.5 seconds. Idling the main looper runs the
		// callbacks that background threads have posted.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected ViewGroup list() {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.lv_contain_msg)).getChildAt(0);
	}

	// the visible text of each shown row, in order
	protected List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Starts at 1 to skip the header child, and leaves out rows whose views are all hidden,
		// since they add no text.
		for (int i = 1; i < list().getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			text(list().getChildAt(i), sb);
			if (sb.length() > 0) {
				rows.add(sb.toString().trim());
			}
		}
		return rows;
	}

	protected View lastRow() {
		return list().getChildAt(list().getChildCount() - 1);
	}

	protected void send(String text) {
		((TextView) activity.findViewById(R.id.et_msgInfo)).setText(text);
		activity.findViewById(R.id.bt_send_msginfo).performClick();
	}

	// sends and waits for the reply row under it
	protected String chat(String text) throws InterruptedException {
		final int before = list().getChildCount();
		send(text);
		// Waits for two new children: the sent message and its reply.
		waitFor(() -> list().getChildCount() >= before + 2);
		StringBuilder sb = new StringBuilder();
		text(lastRow(), sb);
		return sb.toString().trim();
	}

	static void text(View v, StringBuilder sb) {
		// A hidden view hides its whole subtree. Each TextView adds its text and a space, which
		// callers trim.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				text(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
