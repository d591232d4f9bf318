/*
 * Builds the app's own text ad from the ration's key and treats it as an ad that has arrived. It
 * stores the container on the layout, clears the rollover round, posts a ViewAdRunnable to swap
 * the view in, and schedules the next rotation.
 */
package com.evbenix.AdWhirl.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.obj.Ration;

/**
 * The app's own text ad: shows the ration's key in a container, as if an ad had arrived.
 */
public class CustomAdapter extends AdWhirlAdapter {

    public CustomAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        // Both references are weak, so if the layout or the activity is gone the method returns
        // without showing anything or scheduling a rotation.
        if (adWhirlLayout == null) {
            return;
        }
        Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
            return;
        }

        RelativeLayout adContainer = new RelativeLayout(activity);
        TextView text = new TextView(activity);
        text.setText(ration.key);// 自家文字广告
        adContainer.addView(text);
        adWhirlLayout.container = adContainer;

        // This reset comes before the post so that a later rollover may try every ration again.
        adWhirlLayout.adWhirlManager.resetRollover();
        adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout,
                adContainer));
        adWhirlLayout.rotateThreadedDelayed();
    }

}
