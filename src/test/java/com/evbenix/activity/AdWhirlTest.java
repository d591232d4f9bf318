package com.evbenix.activity;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.adapters.AdWhirlAdapter;
import com.evbenix.AdWhirl.adapters.BaiduMobadsAdapter;
import com.evbenix.AdWhirl.obj.Ration;
import com.iflytek.voiceads.IFLYBannerAd;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AdWhirlTest extends AppTestBase {

	private ViewGroup banner() {
		return (ViewGroup) activity.findViewById(R.id.banner_ad);
	}

	private void cycle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	private SharedPreferences robotTalk() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("robot_talk", 0);
	}

	private int count(String key) {
		return activity.getSharedPreferences("adver_statistics", 0).getInt(key, 0);
	}

	// the text of the visible views under v
	private static String shown(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += shown(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@After
	public void refill() {
		IFLYBannerAd.fill = true;
	}

	@Test
	public void bannerRotatesAcrossNetworks() {
		start();
		assertEquals("Baidu Mobads", shown(banner()));
		View baidu = ((ViewGroup) banner().getChildAt(0)).getChildAt(0);
		cycle();
		assertEquals("iFLYTEK Ads", shown(banner()));
		assertEquals(View.GONE, baidu.getVisibility());
		assertEquals(1, count("lamaBaidu_onReady"));
		assertEquals(1, count("lamaXF_showSuccess"));
		cycle();
		assertEquals("GDT Banner", shown(banner()));
		cycle();// the GDT banner, rotated out, refreshes no more
		assertEquals("Baidu Mobads", shown(banner()));
		cycle();
		assertEquals("iFLYTEK Ads", shown(banner()));
	}

	@Test
	public void adArrivingAfterLayoutIsGoneIsDropped() throws Throwable {
		start();
		Ration r = new Ration();
		r.type = 5;
		AdWhirlAdapter gdt = AdWhirlAdapter.handle((AdWhirlLayout) banner().getChildAt(0), r);
		Field f = AdWhirlAdapter.class.getDeclaredField("adWhirlLayoutReference");
		f.setAccessible(true);
		((WeakReference<?>) f.get(gdt)).clear();// as when the layout is collected
		shadowOf(Looper.getMainLooper()).idle();// the ad arrives: its callback finds no layout and returns
	}

	@Test
	public void adStatusChoosesQhadOrNone() {
		robotTalk().edit().putInt("ad_status", 0).commit();
		start();
		assertEquals("Qhad Banner", shown(banner()));
		robotTalk().edit().putInt("ad_status", 2).commit();
		start();
		assertEquals(0, banner().getChildCount());
	}

	@Test
	public void missingOrFailedRationRollsOver() throws Throwable {
		start();
		AdWhirlLayout l = new AdWhirlLayout(activity, "k");
		List<Ration> rs = l.adWhirlManager.rations;
		for (Ration r : rs) {
			r.type = 99;
		}
		banner().removeAllViews();
		banner().addView(l);// no ration has an adapter: nothing shows, the next round comes later
		assertEquals(0, l.getChildCount());
		rs.get(0).type = 4;
		cycle();
		assertEquals("Baidu Mobads", shown(l));

		rs.get(2).type = 8;
		rs.get(2).key = "Own ad";
		// Baidu fails: 99 has no adapter, the own ad comes next
		((BaiduMobadsAdapter) AdWhirlAdapter.handle(l, rs.get(0))).onAdFailed("no fill");
		assertEquals("Own ad", shown(l.container));
		assertEquals(1, count("lamaBaidu_onFailed"));

		shadowOf(Looper.getMainLooper()).idle();// the Baidu ad that handle() asked for arrives late
		assertEquals("Baidu Mobads", shown(l));
		// iFLYTEK fails on the next round: the own ad comes next again
		IFLYBannerAd.fill = false;
		rs.get(0).type = 11;
		cycle();
		assertEquals("Own ad", shown(l));
		assertEquals(1, count("lamaXF_getFailed"));
	}
}
