package com.evbenix.AdWhirl.obj;

/**
 * One entry of the rotation: the ad network type (see AdWhirlAdapter.getAdapter) and, for the
 * custom and event types, its key (the text ad or the activity's method name).
 */
public class Ration {
    public int type;
    public String key;
}
