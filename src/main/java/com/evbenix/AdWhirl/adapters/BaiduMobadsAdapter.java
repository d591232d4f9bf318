/*
 * Shows a Baidu banner inside the AdWhirl layout. handle() attaches a new RelativeLayout
 * container, records it as the layout's container and starts an AdService on it with this object
 * as listener, and the SDK then answers through the callbacks below. A ready ad resets rollover,
 * posts the container for display and schedules the next rotation, while a failure calls
 * rollover(). Every outcome is counted through StatService and AdverStatistics.
 */
package com.evbenix.AdWhirl.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdService;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobstat.StatService;
import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.obj.Ration;
import com.evbenix.util.AdverStatistics;

import org.json.JSONObject;

public class BaiduMobadsAdapter extends AdWhirlAdapter implements
        AdViewListener {

    private AdView adView;
    /**
     * Assigned only in handle(), so the callbacks that use it rely on handle() having got past its
     * null checks.
     */
    private AdverStatistics statis;// 统计类

    private RelativeLayout adContainer;// 广告的容器

    public BaiduMobadsAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        Log.e("", "baidu handle delay");
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
            Log.e("Mobads SDK", "adWhirlLayout is null");
            return;
        }

        // Both references are weak and either may be cleared, in which case no ad is requested.
        Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
            Log.e("Mobads SDK", "activity is null");
            return;
        }

        statis = new AdverStatistics(activity);

        Log.e("", "baidu");

        adContainer = new RelativeLayout(activity);
        adWhirlLayout.addView(adContainer);
        adWhirlLayout.container = adContainer;

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The AdService instance is not kept; the listener passed here is the only way results
        // come back.
        new AdService(activity, adContainer, lp,
                BaiduMobadsAdapter.this);
        // Gives the layout RelativeLayout WRAP_CONTENT parameters in place of its previous ones.
        adWhirlLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        StatService.onEvent(activity.getApplicationContext(), "200022",
                "BaiduMobadsRequest", 1);// 百度现金请求次数
    }

    protected void log(String message) {
        Log.d("com.evbenix.AdWhirl", "BaiduMobadsAdapter " + message);
    }

    @Override
    public void onAdClick(JSONObject json) {
        log("Ad Clicked");
        statis.addupOnce("lamaBaidu", "onClicked");

    }

    @Override
    public void onAdFailed(String msg) {
        log("load Ad failed delay msg=" + msg);
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout != null) {
            // Failure is handled only while the layout is still reachable; rollover() runs before
            // the failure is counted.
            adWhirlLayout.rollover();
            Activity activity = adWhirlLayout.activityReference.get();
            StatService.onEvent(activity.getApplicationContext(), "200032",
                    "BaiduMobAdsFailed", 1);// 百度广告请求失败

            statis.addupOnce("lamaBaidu", "onFailed");

        }

    }

    @Override
    public void onAdReady(final AdView adView) {

        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout != null) {
            // The parameter is already typed AdView, so this test only rejects null.
            if (!(adView instanceof AdView)) {
                log("invalid AdView");
                return;
            }
            // The same success order as the other adapters: reset rollover, post the container for
            // display on the layout's handler, then schedule the next rotation.
            adWhirlLayout.adWhirlManager.resetRollover();
            adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout,
                    adContainer));

            adWhirlLayout.rotateThreadedDelayed();

            Log.e("", "baidu ready rotate delay");

            Activity activity = adWhirlLayout.activityReference.get();
            StatService.onEvent(activity.getApplicationContext(), "200002",
                    "BaiduMobadsShow", 1);// 百度广告现金显示次数

            statis.addupOnce("lamaBaidu", "onReady");

        }
    }

    /**
     * The switch and video callbacks are required by AdViewListener and do nothing here.
     */
    @Override
    public void onAdSwitch() {

    }

    @Override
    public void onVideoClickAd() {

    }

    @Override
    public void onVideoClickClose() {

    }

    @Override
    public void onVideoClickReplay() {

    }

    @Override
    public void onVideoError() {

    }

    @Override
    public void onVideoFinish() {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onAdShow(JSONObject json) {
        statis.addupOnce("lamaBaidu", "onShow");

    }

    /**
     * Does not call super, so the base debug log is skipped. Unlike the GDT and IFLY adapters, it
     * hides the container and removes it from the layout rather than just emptying it.
     */
    @Override
    public void willDestroy() {
        if (adContainer != null) {
            AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
            adContainer.setVisibility(View.GONE);
            adWhirlLayout.removeView(adContainer);
        }

    }

}
