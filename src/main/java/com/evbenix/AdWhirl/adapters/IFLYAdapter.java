/*
 * Shows an iFLYTEK banner. handle() places a new container in the AdWhirl layout, creates an
 * IFLYBannerAd of BANNER size inside it and loads it with a listener. On receipt the layout's
 * rollover is reset, the container is posted for display and the next rotation is scheduled, and
 * only then is showAd() called. On failure rollover() runs, and each event is counted under
 * "lamaXF" in AdverStatistics.
 */
package com.evbenix.AdWhirl.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYAdListener;
import com.iflytek.voiceads.IFLYAdSize;
import com.iflytek.voiceads.IFLYBannerAd;
import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.obj.Ration;
import com.evbenix.util.AdverStatistics;

public class IFLYAdapter extends AdWhirlAdapter {
    private RelativeLayout adContainer;

    private Context context;

    private AdverStatistics statis;// 统计类

    public IFLYAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);

    }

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

        adContainer = new RelativeLayout(activity);

        context = activity.getApplicationContext();
        statis = new AdverStatistics(activity);
        adWhirlLayout.addView(adContainer);
        adWhirlLayout.container = adContainer;

        // Declared final so the anonymous listener below can call showAd() on it.
        final IFLYBannerAd bannerAd = IFLYBannerAd.createBannerAd(activity,
                "YOUR_IFLY_AD_UNIT_ID");
        bannerAd.setAdSize(IFLYAdSize.BANNER);
        bannerAd.setParameter("download_alert", "false");// 下载的时候是否带弹框
        adContainer.addView(bannerAd);

        IFLYAdListener mAdListener = new IFLYAdListener() {

            @Override
            public void onAdReceive() {
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    return;
                }
                adWhirlLayout.adWhirlManager.resetRollover();
                adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout,
                        adContainer));
                adWhirlLayout.rotateThreadedDelayed();

                // Reached only after the layout check, so a receipt with the layout gone is
                // neither counted nor shown.
                statis.addupOnce("lamaXF", "showSuccess");
                Log.e("IFLY", "onAdReceive");
                bannerAd.showAd();
            }

            @Override
            public void onAdClick() {

                statis.addupOnce("lamaXF", "clickAD");

            }

            @Override
            public void onAdClose() {

                statis.addupOnce("lamaXF", "closeAD");

            }

            @Override
            public void onAdFailed(AdError error) {

                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout != null) {
                    // Rollover needs the layout, but the failure is counted even after the layout
                    // has been cleared.
                    adWhirlLayout.rollover();
                }
                statis.addupOnce("lamaXF", "getFailed");

            }

        };
        bannerAd.loadAd(mAdListener);

    }

    /**
     * Empties the container while leaving it attached to the layout, as the GDT adapter does.
     */
    @Override
    public void willDestroy() {
        super.willDestroy();
        adContainer.removeAllViews();
    }

}
