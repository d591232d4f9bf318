/*
 * Shows a GDT BannerView in the AdWhirl layout. handle() nests the banner in a new container
 * attached to the layout, sets a refresh value of 30, registers a listener and calls loadAD(). A
 * received ad resets rollover, posts the container for display and schedules the next rotation,
 * while no ad calls rollover(). Requests, shows and failures are reported through StatService.
 */
package com.evbenix.AdWhirl.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.obj.Ration;
import com.evbenix.util.AdverStatistics;

public class GDTAdapter extends AdWhirlAdapter {

    public GDTAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    /**
     * Set in handle(); willDestroy() uses this field and adv directly, so it assumes handle()
     * created them.
     */
    private RelativeLayout adContainer;

    private BannerView adv;

    private AdverStatistics statis;// 统计类

    @Override
    public void handle() {
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
            return;
        }
        final Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
            return;
        }
        statis = new AdverStatistics(activity);

        adContainer = new RelativeLayout(activity);
        // The container goes into the layout and the banner into the container, so willDestroy()
        // can clear the banner by emptying the container.
        adv = new BannerView(activity, ADSize.BANNER,
                "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID");
        adWhirlLayout.addView(adContainer);
        adWhirlLayout.container = adContainer;
        adContainer.addView(adv);
        adv.setRefresh(30);
        // The listener is registered before loadAD() so that a result never arrives without one.
        adv.setADListener(new AbstractBannerADListener() {

            @Override
            public void onADReceiv() {
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    return;
                }
                adWhirlLayout.adWhirlManager.resetRollover();
                adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout,
                        adContainer));
                adWhirlLayout.rotateThreadedDelayed();
                Activity activity = adWhirlLayout.activityReference.get();
                StatService.onEvent(activity.getApplicationContext(), "200041",
                        "GDTAdShow", 1);// 请求成功
            }

            @Override
            public void onNoAD(int e) {
                // The int error code is not inspected; any no-ad result triggers rollover() if the
                // layout is still reachable.
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout != null) {
                    adWhirlLayout.rollover();
                    Activity activity = adWhirlLayout.activityReference.get();
                    StatService.onEvent(activity.getApplicationContext(),
                            "200042", "GDTAdFailed", 1);// 请求失败
                }
            }

            @Override
            public void onADExposure() {
                // Exposure, click and close are passed on to the base listener, with no statistics
                // recorded.
                super.onADExposure();
            }

            @Override
            public void onADClicked() {
                super.onADClicked();

            }

            @Override
            public void onADClosed() {
                super.onADClosed();
            }

        });
        adv.loadAD();
        StatService.onEvent(activity.getApplicationContext(), "200040",
                "GDTAdRequest", 1);// 请求次数
    }

    /**
     * Stops the banner's refresh and empties the container but leaves it attached to the layout.
     */
    @Override
    public void willDestroy() {
        // super.willDestroy() only adds the base debug log.
        super.willDestroy();
        adv.destroy();
        adContainer.removeAllViews();
    }

}
