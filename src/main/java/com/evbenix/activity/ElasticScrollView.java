/*
 * A scroll view whose one inner vertical LinearLayout holds a fixed header text at index 0,
 * followed by the message views. A downward drag that starts at the very top and travels more than
 * PULL_DISTANCE pixels calls the refresh listener once. It cannot fire again until
 * onRefreshComplete clears the refreshing flag. Callers set isLoaded to stop further pulls, and it
 * also picks the header text.
 */
package com.evbenix.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// 消息列表,顶部下拉加载更早的记录
public class ElasticScrollView extends ScrollView {

	private static final int PULL_DISTANCE = 80;

	public boolean isLoaded = false;

	private LinearLayout inner;
	private TextView header;
	private OnRefreshListener refreshListener;
	private boolean refreshing = false;
	private float startY = -1;

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉加载更多");
		inner.addView(header);
		addView(inner);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch that starts while scrolled to the top arms the pull, and -1 marks it as
			// unarmed. Example: down at y=100 with scrollY 0 and up at y=190 gives 90 > 80, so the
			// refresh fires.
			startY = getScrollY() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && ev.getY() - startY > PULL_DISTANCE && !isLoaded
					&& !refreshing && refreshListener != null) {
				refreshing = true;
				header.setText("正在加载...");
				refreshListener.onRefresh();
			}
			startY = -1;
			break;
		default:
			break;
		}
		// The event is passed on in every case, so normal scrolling still happens during a pull.
		return super.dispatchTouchEvent(ev);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText(isLoaded ? "没有更早的消息了" : "下拉加载更多");
	}

	public void addChild(View child) {
		inner.addView(child);
	}

	public void addChild(View child, int index) {
		inner.addView(child, index);
	}

	public void removeChild(View child) {
		inner.removeView(child);
	}

	// 清空消息,保留顶部
	public void clearChild() {
		// Removal starts at index 1 so the header stays. With only the header present the count is
		// 0 and nothing is removed.
		inner.removeViews(1, inner.getChildCount() - 1);
	}

	public View getFirstChild() {
		// Index 1 is the first message because index 0 is the header, so an empty list returns
		// null.
		return inner.getChildCount() > 1 ? inner.getChildAt(1) : null;
	}

	public int getScrollHeight() {
		return inner.getHeight();
	}

	public void scrollToPosition(int x, int y) {
		scrollTo(x, y);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
