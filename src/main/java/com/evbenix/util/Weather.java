/*
 * Maps Chinese weather description strings to drawable resource ids; the constructor fills the
 * lookup table once, and lookups only read it.
 */
package com.evbenix.util;

import com.evbenix.activity.R;

import java.util.HashMap;
import java.util.Map;

/*
 * 天气
 */
public class Weather {
	
	/**
	 * Public and mutable, so entries callers add or replace change later lookups; keys must match
	 * exactly, with no trimming.
	 */
	public Map<String, Integer> weather_map;
	
	public Weather(){
		weather_map = new HashMap<String, Integer>();
		weather_map.put("晴",   R.drawable.sunny);
		weather_map.put("小雨", R.drawable.xiaoyu);
		weather_map.put("中雨", R.drawable.zhongyu);
		weather_map.put("大雨", R.drawable.dayu);
		weather_map.put("暴雨", R.drawable.baoyu);
		weather_map.put("大暴雨", R.drawable.dabaoyu);		
		// Several descriptions deliberately share one icon, as here and with 冻雨 and 阴 below.
		weather_map.put("特大暴雨", R.drawable.dabaoyu);
		weather_map.put("阵雨", R.drawable.shower1);
		weather_map.put("雷阵雨", R.drawable.tstorm1);
		weather_map.put("雷阵雨伴有冰雹", R.drawable.hail);
		weather_map.put("阵雪", R.drawable.snow1);
		weather_map.put("小雪", R.drawable.snow2);
		weather_map.put("中雪", R.drawable.snow3);
		weather_map.put("大雪", R.drawable.snow4);
		weather_map.put("暴雪", R.drawable.snow5);
		weather_map.put("雨夹雪", R.drawable.sleet);
		weather_map.put("冻雨", R.drawable.dayu);
		weather_map.put("沙尘暴", R.drawable.cloudy4);
		weather_map.put("强沙尘暴", R.drawable.overcast);
		weather_map.put("多云", R.drawable.cloudy);
		weather_map.put("阴", R.drawable.overcast);	   
	}
	
	// Drawable for a weather description; unknown descriptions get the "dunno" icon
	public int GetWeatherDraw( String key ){
        // Checking first keeps get from returning null, which would throw NullPointerException
        // when unboxed to int; a null key also falls through.
        if (weather_map.containsKey(key)){
        	return weather_map.get(key);
        }
        return R.drawable.dunno;
	}

}
