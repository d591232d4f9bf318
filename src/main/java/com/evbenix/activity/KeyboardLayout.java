/*
 * Reports soft keyboard changes by watching its own height: a shrink means shown and a growth
 * means hidden.
 */
package com.evbenix.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// 软键盘弹出时高度变小,收起时变大
public class KeyboardLayout extends RelativeLayout {

	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_SHOW = -3;

	private onKybdsChangeListener listener;

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(onKybdsChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An oldh of 0 is the first layout, not a keyboard change, and equal heights, as in a
		// width-only change, report nothing. Example: a height going from 1200 to 700 reports
		// KEYBOARD_STATE_SHOW.
		if (listener == null || oldh == 0 || h == oldh) {
			return;
		}
		listener.onKeyBoardStateChange(h < oldh ? KEYBOARD_STATE_SHOW
				: KEYBOARD_STATE_HIDE);
	}

	public interface onKybdsChangeListener {
		void onKeyBoardStateChange(int state);
	}
}
