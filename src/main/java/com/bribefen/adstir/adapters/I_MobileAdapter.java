/*
 * Drives the ad SDK purely through reflection, so a missing SDK class or method ends in a null
 * view instead of a link error. handle calls setUpAdViewRequest, which reads
 * "media:delimiter:spot" ids stored under key "10". It creates the view with the SDK's static
 * create factory, registers a dynamic proxy backed by ProxyListener and starts the view. handle
 * then sizes the view to full width by 50dp and posts it to the host view. ProxyListener turns the
 * first completion or failure callback into a cleared stock flag or a stock-over record.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import unnamed.AdstirView;

public class I_MobileAdapter extends AdapterBase  {

	protected static final String ClassName = "jp.co.imobile.android.AdView";	// アドビューのクラス名
	private static final String AdRequestResultClassName = "jp.co.imobile.android.AdRequestResult";
	private static final String AdViewRequestListenerClassName = "jp.co.imobile.android.AdViewRequestListener";
	private static final String TAG = "I_MobileAdapter";
	
	public I_MobileAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
	}

	private Object setUpAdViewRequest(Context context){
		int mediaID = 0;
		int spotID = 0;
		int adnetworkKey = 10;	// アドネットワークキー取得
		Class<?> adViewClass = null;
		Class<?> listenerClass = null;
		Object adView = null;
		Log.d(TAG, "create setUpAdViewRequest.");

		SharedPreferences i_MobileSdkSettings = getSdkInitialPreference(context);
		Log.d(TAG, "call Preference Object.");
		// A missing setting yields "", which leaves ids holding only "".
		String adNetworksValue = i_MobileSdkSettings.getString(Integer.toString(adnetworkKey), "");

		String[] ids = adNetworksValue.split(":delimiter:");
		if (ids == null) {
			Log.e(TAG, "setUpAdViewRequest is NULL.");
		}
		// Parse failures are swallowed and leave the ids at 0; spotID is parsed first, so "123"
		// without a separator throws there and mediaID stays 0 as well.
		try{
		spotID = Integer.valueOf(ids[1]);
		mediaID = Integer.valueOf(ids[0]);
		} catch (Exception e) {
		    
		}
		Log.i(TAG + "mediaId", ""+mediaID);
		Log.i(TAG + "spotId", ""+spotID);
		

		try{
		// AdViewとそのリスナのインスタンスを作る
		adViewClass = Class.forName(ClassName);
		listenerClass = Class.forName(AdViewRequestListenerClassName);
		if (adViewClass != null && listenerClass != null){
			// create is static, hence the null receiver; mediaID and spotID are boxed and unboxed
			// to fit the int parameters.
			adView = adViewClass.getMethod("create", new Class[]{Context.class, int.class, int.class}).invoke(null, new Object[]{context, mediaID, spotID});
			Class<?> createdViewClass = adView.getClass();
			Log.i(TAG+" adView.create", "check");
			// The proxy implements the SDK listener interface at runtime and routes each of its
			// calls to ProxyListener.invoke.
			Object adInterface = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, new ProxyListener());
			adViewClass.getMethod("setOnRequestListener",
				new Class[]{listenerClass}).invoke(adView, adInterface);

			// start is looked up on the runtime class of the created object, not on the loaded
			// AdView class.
			Method start = createdViewClass.getMethod("start");
			start.invoke(adView);
			Log.i(TAG + " adView.start", "check");
		} else {
			adView = null;
		}
		}catch(Exception e)
		{
			Log.e(TAG, "Exception", e);
			// Any reflective failure, including one thrown inside create or start, makes handle
			// record a stock-over.
			adView = null;
		}
		return adView;
	}
	
	@Override
	public void handle(Context context) {

		AdstirView adstirView = (AdstirView)adstirViewReference.get();
		if (adstirView == null) {
			Log.e(TAG, "adstirView is blank.");
			return;
		}

		Activity activity = (Activity) adstirView.activityRef.get();
		if (activity == null) {
			Log.e(TAG, "activity is blank.");
			return;
		}
		
		int adHeightDp = 50;

		// A null result covers every setup failure and is recorded as a stock-over under key "10".
		ViewGroup view = (ViewGroup) setUpAdViewRequest(context);
		if (view == null) {
			adstirView.recordStockOver(Integer.toString(10));
			return;
		}

		// -1 is LayoutParams.MATCH_PARENT; the height turns 50dp into pixels with rounding, so
		// density 2.0 gives 100 and 1.5 gives 75.
		LayoutParams layoutParams = new LayoutParams(-1, (int) (adHeightDp * activity.getResources().getDisplayMetrics().density + 0.5f));

		view.setLayoutParams(layoutParams);

		adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, view));

	}

	public class ProxyListener implements InvocationHandler {
	    
		/**
		 * Each setup creates its own ProxyListener, so this flag limits each ad view to one
		 * recorded outcome.
		 */
		boolean resolved = false;
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			
			// Once resolved, every later callback is ignored.
			if (resolved == true) return null;
			
			Log.d(TAG, "Callback method : " + method.getName());

			try{
				Class<?> adRequestResult = Class.forName(AdRequestResultClassName);
				
			if (method.getName().equals("onCompleted")) {
				// An onCompleted call whose first argument is not the SDK's result class counts as
				// a stock-over.
				if (args.length == 2 && args[0] != null && adRequestResult.equals(args[0].getClass())) {
					Object adCount = adRequestResult.getMethod("getAdCount").invoke(args[0]);
					// A result with zero ads is treated the same as a failure.
					if (((Integer)adCount).intValue() > 0) {
						resetRtbStockOver();
					} else {
						stockOver();
					}
				} else {
					stockOver();
				}
			} else if (method.getName().equals("onFailed")) {
				if (args.length == 2 && args[0] != null && adRequestResult.equals(args[0].getClass())) {
					Object errorMessage = adRequestResult.getMethod("getErrorMessage").invoke(args[0]);
					if (errorMessage instanceof String) {
						Log.w(TAG, "getErrorMessage " + errorMessage);
					}
				}
				stockOver();
			}
			}catch(Exception e)
			{
				Log.e(TAG, "Exception", e);
				// Reflection errors while reading the result also fall back to a stock-over.
				stockOver();
			}
			
			return null;
		}
		
		private void resetRtbStockOver() {
			AdstirView adstirView = (AdstirView)adstirViewReference.get();
			// If the host view has been collected nothing is recorded and resolved stays false, so
			// a later callback can still settle it.
			if (adstirView == null) {
				Log.w(TAG, "adstirView is null.");
			} else {
				Log.w(TAG, "NETWORK_I_MOBILE OK");
				adstirView.clearStockFlag();
				resolved = true;
			}		
		}
		
		private void stockOver() {
			AdstirView adstirView = (AdstirView)adstirViewReference.get();
			if (adstirView == null) {
				Log.w(TAG, "adstirView is null.");
			} else {
				Log.w(TAG, "NETWORK_I_MOBILE is StockOver.");		
				adstirView.recordStockOver(Integer.toString(10));
				resolved = true;
			}		
		}
	}

}
