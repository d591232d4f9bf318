package com.evbenix.AdWhirl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evbenix.AdWhirl.adapters.AdWhirlAdapter;
import com.evbenix.AdWhirl.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * Banner slot that rotates the manager's rations: once attached to the window it runs the first
 * ration, then every 30 seconds the next one. A ration whose adapter is missing or fails rolls over.
 */
public class AdWhirlLayout extends RelativeLayout {
    private static final int CYCLE = 30 * 1000;// 轮换周期

    public final WeakReference<Activity> activityReference;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ViewGroup container;// 最近一个适配器的容器
    public AdWhirlManager adWhirlManager;

    private AdWhirlAdapter activeAdapter;// 正在显示的
    private AdWhirlAdapter nextAdapter;// 正在请求的
    private int handled;

    private final Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            handleRation(adWhirlManager.getRation());
        }
    };

    public AdWhirlLayout(Activity activity, String key) {
        super(activity);
        activityReference = new WeakReference<Activity>(activity);
        adWhirlManager = new AdWhirlManager(activity);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handleRation(adWhirlManager.getRation());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs the next ration of the rollover order; when none is left, waits for the next rotation.
     */
    public void rollover() {
        handleRation(adWhirlManager.getRollover());
    }

    public void rotateThreadedDelayed() {
        handler.removeCallbacks(rotateRunnable);
        handler.postDelayed(rotateRunnable, CYCLE);
    }

    private void handleRation(Ration ration) {
        if (ration == null) {
            rotateThreadedDelayed();
            return;
        }
        // An adapter may roll over inside handle(); then the inner ration's adapter is the next one.
        int n = ++handled;
        try {
            AdWhirlAdapter adapter = AdWhirlAdapter.handle(this, ration);
            if (n == handled) {
                nextAdapter = adapter;
            }
        } catch (Throwable e) {
            Log.w("AdWhirl SDK", "No adapter for type " + ration.type + ", rolling over");
            rollover();
        }
    }

    /**
     * Posted by an adapter whose ad arrived: its container becomes the only view shown, and the
     * adapter of the replaced ad is destroyed.
     */
    public static class ViewAdRunnable implements Runnable {
        private final WeakReference<AdWhirlLayout> layoutReference;
        private final ViewGroup container;

        public ViewAdRunnable(AdWhirlLayout adWhirlLayout, ViewGroup container) {
            layoutReference = new WeakReference<AdWhirlLayout>(adWhirlLayout);
            this.container = container;
        }

        @Override
        public void run() {
            AdWhirlLayout adWhirlLayout = layoutReference.get();
            if (adWhirlLayout == null) {
                return;
            }
            adWhirlLayout.removeAllViews();
            adWhirlLayout.addView(container);
            AdWhirlAdapter old = adWhirlLayout.activeAdapter;
            adWhirlLayout.activeAdapter = adWhirlLayout.nextAdapter;
            if (old != null && old != adWhirlLayout.activeAdapter) {
                old.willDestroy();
            }
        }
    }
}
