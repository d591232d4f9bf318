package com.evbenix.AdWhirl;

import android.content.Context;
import android.util.Log;

import com.evbenix.AdWhirl.obj.Ration;
import com.evbenix.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Rations come from res/raw/adwhirl.json, in order: [{"type": 4}, {"type": 8, "key": "..."}].
 * Rotation and rollover both walk that order; a rollover round ends after every ration was tried once.
 */
public class AdWhirlManager {
    public final List<Ration> rations = new ArrayList<Ration>();

    private int current = -1;// 最近一次给出的 ration
    private int tried;// 本轮已试过的个数

    public AdWhirlManager(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.adwhirl);
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Ration ration = new Ration();
                ration.type = obj.getInt("type");
                ration.key = obj.optString("key", null);
                rations.add(ration);
            }
        } catch (Exception e) {
            Log.e("AdWhirl SDK", "Could not read rations", e);
        }
    }

    /**
     * The next ration to rotate to; starts a new rollover round.
     */
    public Ration getRation() {
        tried = 0;
        return getRollover();
    }

    /**
     * The ration after the last one given, or null when this round has tried them all.
     */
    public Ration getRollover() {
        if (tried >= rations.size()) {
            return null;
        }
        tried++;
        current = (current + 1) % rations.size();
        return rations.get(current);
    }

    /**
     * Called when an ad arrived: a later rollover may again try every ration.
     */
    public void resetRollover() {
        tried = 0;
    }
}
