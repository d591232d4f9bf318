package com.evbenix.AdWhirl.adapters;

import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.obj.Ration;

/**
 * Shows nothing: the current ad stays and the next rotation is scheduled.
 */
public class GenericAdapter extends AdWhirlAdapter {

    public GenericAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
            return;
        }
        adWhirlLayout.adWhirlManager.resetRollover();
        adWhirlLayout.rotateThreadedDelayed();
    }

}
