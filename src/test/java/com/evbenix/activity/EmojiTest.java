/*
 * Checks the emoji panel and emoji rendering. Opening the panel hides the soft keyboard and shows
 * the pager with its page dots, grid taps append codes that render as images, and a touch on the
 * box closes the panel. Codes in sent messages and replies become ImageSpans. The last test runs
 * every code of the four Expressions tables through ExpressionUtil with the message pattern.
 */
package com.evbenix.activity;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbenix.util.ExpressionUtil;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmojiTest extends AppTestBase {

	private int dot(int id) {
		// Returns the resource the indicator's drawable was created from, so focused and unfocused
		// dots can be told apart.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int images(View tv) {
		CharSequence s = ((TextView) tv).getText();
		return ((Spanned) s).getSpans(0, s.length(), ImageSpan.class).length;
	}

	@Test
	public void panelPutsEmojiIntoTheBox() {
		start();
		View pager = activity.findViewById(R.id.viewpager), more = activity.findViewById(R.id.more_action);
		TextView box = (TextView) activity.findViewById(R.id.et_msgInfo);
		// Shows the keyboard first so the test can prove that more_action hides it.
		shadowOf(activity).setCurrentFocus(box);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(box, 0);
		more.performClick();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.page_select).getVisibility());
		assertEquals(R.drawable.page_focused, dot(R.id.page0_select));
		((GridView) activity.findViewById(R.id.emoGrid)).performItemClick(null, 1, 1);
		((android.support.v4.view.ViewPager) pager).setCurrentItem(2);
		// Moving to page 2 moves the focused dot from page0_select to page2_select.
		assertEquals(R.drawable.page_focused, dot(R.id.page2_select));
		assertEquals(R.drawable.page_unfocused, dot(R.id.page0_select));
		GridView g3 = (GridView) activity.findViewById(R.id.emoGrid3);
		assertEquals(24, g3.getAdapter().getCount());
		g3.performItemClick(null, 14, 14);
		// Each of the two taps appended one code, and both render as images.
		assertEquals("/:grin/:cat", box.getText().toString());
		assertEquals(2, images(box));
		more.performClick();
		assertEquals(View.GONE, pager.getVisibility());
		// The reopened panel is closed by a touch 5 pixels inside the box's top-left corner.
		more.performClick();
		int[] at = new int[2];
		box.getLocationInWindow(at);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		assertEquals(View.GONE, pager.getVisibility());
	}

	@Test
	public void emojiCodesShowAsImagesInMessages() throws Exception {
		start();
		waitFor(() -> rows().size() >= 3);
		chat("你好/:smile/:cat好/:zzz/:dog。");// the reply quotes /:dog followed by 。”，
		int n = list().getChildCount();
		// In the sent row, /:smile, /:cat and /:dog become images while /:zzz stays text. In the
		// reply, /:dog is cut from the longer run that ends with the quote marks.
		assertEquals(3, images(list().getChildAt(n - 2).findViewById(R.id.tv_show_tomsg)));
		TextView reply = (TextView) lastRow().findViewById(R.id.tv_show_comemsg);
		assertTrue(reply.getText().toString().contains("/:zzz"));
		assertEquals(3, images(reply));
	}

	// every code differs, fits the pattern messages are rendered with, and shows as its image
	@Test
	public void everyCodeRendersAsImage() {
		String[][] names = { Expressions.expressionImageNames, Expressions.expressionImageNames1,
				Expressions.expressionImageNames2, Expressions.expressionImageNames3 };
		int[][] imgs = { Expressions.expressionImages, Expressions.expressionImages1,
				Expressions.expressionImages2, Expressions.expressionImages3 };
		Set<String> all = new HashSet<String>();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// Three tables of 24 and one of 17 give 89 codes, all distinct.
			assertEquals(i < 3 ? 24 : 17, names[i].length);
			assertEquals(names[i].length, imgs[i].length);
			for (String c : names[i]) {
				all.add(c);
				// The 好 after each code is a CJK ideograph the pattern excludes, so each match is
				// exactly one code.
				text.append(c).append("好");
			}
		}
		assertEquals(89, all.size());
		Spanned s = ExpressionUtil.getExpressionString(RuntimeEnvironment.getApplication(), text.toString(), "/:[^一-龥/]+", 36);
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(89, spans.length);
		// The drawable bounds show the requested width of 36.
		assertEquals(36, spans[88].getDrawable().getBounds().width());
	}
}
