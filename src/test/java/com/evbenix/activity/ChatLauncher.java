/*
 * Runs its own chat method through JUnitCore so the Robolectric runner supplies the Android
 * environment, and exits with 0 only if that run succeeded. The method builds WeChartActivity,
 * waits for the opening rows and prints them. Then, for each line of standard input, it types the
 * line, presses send, waits for two more rows and prints every row with its count of emoji images.
 */
package com.evbenix.activity;

import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

// Starts the app under Robolectric and chats through standard input; not a test (see README).
@RunWith(RobolectricTestRunner.class)
public class ChatLauncher {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(ChatLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void chat() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WeChartActivity activity = Robolectric.buildActivity(WeChartActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.lv_contain_msg)).getChildAt(0);
		waitRows(rows, 3);
		print(rows);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			int before = rows.getChildCount();
			((TextView) activity.findViewById(R.id.et_msgInfo)).setText(line);
			activity.findViewById(R.id.bt_send_msginfo).performClick();
			// Waits for the sent message and its reply; the loop ends at end of input.
			waitRows(rows, before + 2);
			print(rows);
		}
	}

	private static void waitRows(ViewGroup rows, int count) throws InterruptedException {
		// Waits at most 100 rounds of 100 ms and returns without failing on timeout. The extra 300
		// ms and idle then let late callbacks land before printing.
		for (int i = 0; i < 100 && rows.getChildCount() < count; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(ViewGroup rows) {
		System.out.println("----");
		// Index 0 is the header, and rows with no visible text are skipped.
		for (int i = 1; i < rows.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			AppTestBase.text(rows.getChildAt(i), sb);
			if (sb.length() > 0) {
				int n = images(rows.getChildAt(i));
				System.out.println(sb.toString().trim() + (n > 0 ? "  [emoji images: " + n + "]" : ""));
			}
		}
	}

	// the emoji codes of a row that show as images
	private static int images(View v) {
		int n = 0;
		// Counts the ImageSpans in every TextView of the subtree, hidden ones included.
		if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
			Spanned s = (Spanned) ((TextView) v).getText();
			n = s.getSpans(0, s.length(), ImageSpan.class).length;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += images(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}
}
