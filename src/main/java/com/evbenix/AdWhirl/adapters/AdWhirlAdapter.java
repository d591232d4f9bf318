/*
 * Picks and runs the banner adapter for one Ration. The static handle() maps ration.type to an
 * adapter, calls that adapter's handle() to start loading, and returns the adapter, throwing if
 * none could be made. Types 4, 5 and 11 first probe for a third-party SDK class and then build
 * their adapter by reflection, types 8, 16 and 17 are constructed directly, and any other type or
 * failed probe yields null.
 */
package com.evbenix.AdWhirl.adapters;

import android.util.Log;

import com.evbenix.AdWhirl.AdWhirlLayout;
import com.evbenix.AdWhirl.obj.Ration;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class AdWhirlAdapter {
	/**
	 * Weak so an adapter does not keep the layout alive; get() returns null once the layout is
	 * collected, which subclasses check before each use.
	 */
	protected final WeakReference<AdWhirlLayout> adWhirlLayoutReference;
	protected Ration ration;
	
	/**
	 * Class-wide rather than per adapter: one setter call changes the value seen by every adapter
	 * instance.
	 */
	static protected String googleAdSenseCompanyName;
	static protected String googleAdSenseAppName;
	static protected String googleAdSenseChannel;
	static protected String googleAdSenseExpandDirection;
	
	public AdWhirlAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		adWhirlLayoutReference = new WeakReference<AdWhirlLayout>(adWhirlLayout);
		this.ration = ration;
	}
	
	/**
	 * A missing SDK class throws ClassNotFoundException out of the switch, and a VerifyError is
	 * logged; both fall through to unknownAdNetwork and give null. Example: type 5 without the
	 * BannerView class on the classpath logs "Unsupported ration type: 5" and returns null.
	 */
	private static AdWhirlAdapter getAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		AdWhirlAdapter adapter;
		try {
			switch(ration.type) {
			case 4:
				Class<?> baiduAdViewSubclass = Class.forName("com.baidu.mobads.AdView");
				if (baiduAdViewSubclass != null) {
					adapter = getNetworkAdapter("com.evbenix.AdWhirl.adapters.BaiduMobadsAdapter", 
							adWhirlLayout, ration);	//百度的广告
				} else {
					adapter = unknownAdNetwork(adWhirlLayout, ration);
				}
				break;
			case 11:
				Class<?> ifly = Class.forName("com.iflytek.voiceads.IFLYBannerAd");
				if (ifly != null) {
					adapter = getNetworkAdapter("com.evbenix.AdWhirl.adapters.IFLYAdapter", adWhirlLayout, ration);
				} else {
					adapter = unknownAdNetwork(adWhirlLayout, ration);
				}
				break;
			case 5:
				Class<?> gdtBannerViewClass = Class.forName("com.qq.e.ads.banner.BannerView");
				if (gdtBannerViewClass != null) {
					adapter = getNetworkAdapter("com.evbenix.AdWhirl.adapters.GDTAdapter",
							adWhirlLayout, ration);
				} else {
					adapter = unknownAdNetwork(adWhirlLayout, ration);
				}
				break;
			
			case 8:
				adapter = new CustomAdapter(adWhirlLayout, ration);
				break;
			case 16:
				adapter = new GenericAdapter(adWhirlLayout, ration);
				break;
			case 17:
				adapter = new EventAdapter(adWhirlLayout, ration);
				break;
			default:
				adapter = unknownAdNetwork(adWhirlLayout, ration);
				break;
			}
		}
		catch (ClassNotFoundException e) {
			adapter = unknownAdNetwork(adWhirlLayout, ration);
		}
		catch (VerifyError e) {
			Log.e("AdWhirl", "Caught VerifyError", e);
			adapter = unknownAdNetwork(adWhirlLayout, ration);
		}
		return adapter;
	}
	
	/**
	 * Builds the adapter by name through its public (AdWhirlLayout, Ration) constructor, so this
	 * class holds no compile-time reference to it. Every reflection failure, including an
	 * exception thrown inside that constructor, is caught without logging and leaves the result
	 * null.
	 */
	private static AdWhirlAdapter getNetworkAdapter(String className, AdWhirlLayout adWhirlLayout, Ration ration) {
		AdWhirlAdapter adapter = null;
		try {			
			Class<?> adapterClass = Class.forName(className);
			Class<?>[] proTypes = new Class<?>[] {AdWhirlLayout.class, Ration.class};
			Constructor<?> constructor = adapterClass.getConstructor(proTypes);
			Object[] argsA = new Object[] {adWhirlLayout, ration};
			adapter = (AdWhirlAdapter) constructor.newInstance(argsA);
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
		return adapter;
	}
	
	/**
	 * Only logs the type; the null it returns is what makes handle() throw.
	 */
	private static AdWhirlAdapter unknownAdNetwork(AdWhirlLayout adWhirlLayout, Ration ration) {
		Log.w("AdWhirl SDK", "Unsupported ration type: " + ration.type);
		return null;
	}
	
	public abstract void handle();
	
	/**
	 * The default teardown just logs; subclasses override it to release their views.
	 */
	public void willDestroy() {
		Log.d("AdWhirl SDK", "Generic adapter will get destroyed");
	}
	
	/**
	 * Static entry point, separate from the instance handle(): a null adapter becomes an
	 * Exception("Invalid adapter"), otherwise the adapter's handle() starts its request before the
	 * adapter is returned.
	 */
	public static AdWhirlAdapter handle(AdWhirlLayout adWhirlLayout, Ration ration) throws Throwable {
		AdWhirlAdapter adapter = getAdapter(adWhirlLayout, ration);
		if (adapter == null) {
			throw new Exception("Invalid adapter");
		} else {
			Log.d("AdWhirl SDK", "Valid adapter, calling handle()");
			adapter.handle();
		}
		
		return adapter;
	}
	
	public static void setGoogleAdSenseCompanyName(String companyName) {
		googleAdSenseCompanyName = companyName;
	}
	
	public static void setGoogleAdSenseAppName(String appName) {
		googleAdSenseAppName = appName;
	}
	
	public static void setGoogleAdSenseChannel(String channel) {
		googleAdSenseChannel = channel;
	}
	
	public static void setGoogleAdSenseExpandDirection(String direction) {
		googleAdSenseExpandDirection = direction;
	}
}
