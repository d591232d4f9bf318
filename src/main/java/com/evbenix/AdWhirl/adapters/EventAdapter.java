package com.evbenix.AdWhirl.adapters;

import android.app.Activity;
import android.util.Log;

import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.obj.Ration;

import java.lang.reflect.Method;

/**
 * Calls the activity's public no-argument method named by the ration's key, then keeps the
 * rotation going; rolls over when there is no such method or it throws.
 */
public class EventAdapter extends AdWhirlAdapter {

    public EventAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
            return;
        }
        Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
            return;
        }

        try {
            Method method = activity.getClass().getMethod(ration.key);
            method.invoke(activity);
        } catch (Exception e) {
            Log.w("AdWhirl SDK", "No event method " + ration.key, e);
            adWhirlLayout.rollover();
            return;
        }
        adWhirlLayout.adWhirlManager.resetRollover();
        adWhirlLayout.rotateThreadedDelayed();
    }

}
