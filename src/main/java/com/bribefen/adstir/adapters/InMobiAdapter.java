/*
 * Shows a 320x50 banner from the ad SDK, driven through reflection, using a site id stored under
 * key "15". makeIMAdView loads the view, request and listener classes and builds the view from the
 * SDK's 320x50 unit constant. It turns on test mode for one exact site id and registers a
 * ProxyListener proxy as listener; any exception yields null. handle records a stock-over on null,
 * otherwise sizes the view in pixels and posts it to the host view. ProxyListener records only the
 * first request outcome.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import unnamed.AdstirView;

public class InMobiAdapter extends AdapterBase {

    public static final String ClassName = "com.inmobi.androidsdk.IMAdView";
    private static final String TAG = "InMobiAdapter.";
    private static final String IMAdRequestClassName = "com.inmobi.androidsdk.IMAdRequest";
    private static final String IMAdListenerClassName = "com.inmobi.androidsdk.IMAdListener";

	public InMobiAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
	}

	private View makeIMAdView(Activity activity, String siteId){
		Object adView = null;
		
		Class<?> IMAdViewClass = null;
		Class<?> IMAdRequestClass = null;
		Class<?> IMAdListenerClass = null;
		try{
			// A missing SDK class makes Class.forName throw; the exception is logged and the
			// method returns null.
			IMAdViewClass = Class.forName(ClassName);
			IMAdRequestClass = Class.forName(IMAdRequestClassName);
			IMAdListenerClass = Class.forName(IMAdListenerClassName);
			if (IMAdViewClass != null && IMAdRequestClass != null && IMAdListenerClass != null)
			{
				Field adUnitField = IMAdViewClass.getField("INMOBI_AD_UNIT_320X50");
				// The unit is a static field, so it is read with a null receiver and unboxed into
				// the constructor's int parameter.
				Object adUnit = adUnitField.get(null);
				
				Constructor<?> cons = IMAdViewClass.getConstructor(Activity.class, int.class, String.class);
				// siteId is "" when no setting is stored.
				adView = cons.newInstance(new Object[]{activity, adUnit, siteId});
				// Only this exact id attaches a request with test mode on; any other id keeps the
				// view's default request.
				if (siteId.equals("YOUR_INMOBI_TEST_SITE_ID")){
					cons = IMAdRequestClass.getConstructor();
					Object adRequest = cons.newInstance();
					Method method = IMAdRequestClass.getMethod("setTestMode",new Class[]{boolean.class});
					method.invoke(adRequest,new Object[]{true});
					
					method = IMAdViewClass.getMethod("setIMAdRequest",new Class[]{IMAdRequestClass});
					method.invoke(adView,new Object[]{adRequest});
				}
				
				// The proxy implements the SDK listener interface at runtime and sends every
				// callback to ProxyListener.invoke.
				Object adInterface = Proxy.newProxyInstance(IMAdListenerClass.getClassLoader(), new Class[]{IMAdListenerClass}, new ProxyListener());
				
				Method method = IMAdViewClass.getMethod("setIMAdListener",new Class[]{IMAdListenerClass});
				method.invoke(adView,new Object[]{adInterface});
				return (View)adView;
			}
		} catch(Exception e) 
		{
			Log.e(TAG, "Exception", e);
		}
		return null;
	}
	
	@Override
	public void handle(Context context) {

		AdstirView adstirView = (AdstirView)adstirViewReference.get();
		if (adstirView == null) {
			return;
		}

		Activity activity = (Activity) adstirView.activityRef.get();
		if (activity == null) {
			return;
		}
		
		int adWidthDp = 320;
		int adHeightDp = 50;
		
		SharedPreferences sdkInitialPreference = getSdkInitialPreference(context);
		final String siteId = sdkInitialPreference.getString(Integer.toString(15), "");

		View view = makeIMAdView(activity, siteId);
		if (view == null) {
			adstirView.recordStockOver(Integer.toString(15));
			return;
		}

		// Both sides turn dp into pixels with rounding; at density 2.0 the view is 640 by 100
		// pixels, at 1.5 it is 480 by 75.
		LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (adWidthDp * activity.getResources().getDisplayMetrics().density + 0.5f),
                                                                  (int) (adHeightDp * activity.getResources().getDisplayMetrics().density + 0.5f));

		view.setLayoutParams(layoutParams);

		// The cast assumes the SDK view is a ViewGroup.
		adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, (ViewGroup) view));

	}

	public class ProxyListener implements InvocationHandler
	{
		boolean resolved = false;
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			AdstirView adstirView;
			
			// Once resolved, every later callback is ignored.
			if (resolved == true) return null;
			
			Log.d(TAG, "Callback method : " + method.getName());

			// Screen show, dismiss and leave-application callbacks do nothing, so only request
			// failure or completion settles resolved; a collected host view records nothing.
			adstirView = (AdstirView)adstirViewReference.get();
			if (adstirView == null) {
				Log.w(TAG, "adstirView is null.");
			} else if (method.getName().equals("onShowAdScreen")) {
			} else if (method.getName().equals("onDismissAdScreen")) {
			} else if (method.getName().equals("onAdRequestFailed")) {
				// Only the two-argument form is inspected, and args[1] is logged as the error
				// code.
				if (args.length == 2 && args[1] != null) {
					Log.w(TAG, "onAdRequestFailed ErrorCode:" + args[1].toString());
				}
				Log.w(TAG, "NETWORK_INMOBI is StockOver.");		
				adstirView.recordStockOver(Integer.toString(15));
				resolved = true;
			} else if (method.getName().equals("onAdRequestCompleted")) {
				adstirView.clearStockFlag();
				resolved = true;
			} else if (method.getName().equals("onLeaveApplication")) {
			}		
			
			return null;
		}
	}
}
