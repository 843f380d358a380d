/*
 * Reads an id stored under key "26", builds the SDK view by reflection and hands it to the host
 * view, with outcomes arriving through a bridge listener. setUpMedibaAdRequest constructs the view
 * and sets its id. It instantiates the bridge class, gives the bridge a ProxyListener as its
 * InvocationHandler, registers the bridge as the view's listener and starts the view. handle posts
 * the started view, and ProxyListener settles the first receive or failure outcome.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import unnamed.AdstirView;

/**
 * Adapter for the mediba SDK, loaded through reflection. If any step throws, no view is shown and
 * the network is marked out.
 */
public class MedibaAdAdapter extends AdapterBase {

	private static final String TAG = "MedibaAdAdapter";
	private Method start;
	protected static final String ClassName = "mediba.ad.sdk.android.openx.MasAdView";
	protected static final String BridgeListenerClassName = "unnamed.AdListenerProxy";
	private static final String ListenerClassName = "mediba.ad.sdk.android.openx.MasAdListener";

	public MedibaAdAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
	}
	
	private Object setUpMedibaAdRequest(Context context) {
		int medibaNetworkKey = 26;
		Object medibaAdRequest = null;
		Class<?> medibaAdview = null;
		Class<?> bridgeListener = null;
		Class<?> listenerClass = null;
		Object bridge = null;
		Method setAdListener = null;
		String openXId; 
		Log.d(TAG, "create MedibaAdRequest.");

		SharedPreferences medibaAdsdkSettings = getSdkInitialPreference(context);
		
		Log.d(TAG, "call Preference Object.");
		// A missing setting gives "", so idList[0] is "" and the view is given an empty id.
		String adNetworkValue = medibaAdsdkSettings.getString(Integer.toString(medibaNetworkKey), "");

		String[] idList = adNetworkValue.split(":delimiter:");
		if (idList == null) {
			Log.e(TAG, "medibaAdInfo is NULL.");
		}
		// Only the first part is used: "abc:delimiter:x" gives "abc".
		openXId = idList[0];

		try {
			medibaAdview = Class.forName(ClassName);
			if (medibaAdview != null) {
				Constructor<?> cons = medibaAdview.getConstructor(Context.class);
				medibaAdRequest = cons.newInstance(context);
				Class<?> adview = medibaAdRequest.getClass();
				Method setAuid = adview.getMethod("setAuid", String.class);
				setAuid.invoke(medibaAdRequest, openXId);
				bridgeListener = Class.forName(BridgeListenerClassName);
				// newInstance needs an accessible no-argument constructor on the bridge class.
				bridge = bridgeListener.newInstance();
				Method setAdListenerBridge = bridge.getClass().getMethod("setAdListener", new Class[]{InvocationHandler.class});
				// The view gets the bridge, not the handler, so the bridge must be an instance of
				// the listener class or the invoke below throws into the catch.
				setAdListenerBridge.invoke(bridge, new ProxyListener());
				listenerClass = Class.forName(ListenerClassName);
				setAdListener = adview.getMethod("setAdListener", new Class[]{listenerClass});
				setAdListener.invoke(medibaAdRequest, bridge);
				start = adview.getMethod("start");
				// start runs before handle posts the view to the host.
				start.invoke(medibaAdRequest);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			medibaAdRequest = null;
		}
		return medibaAdRequest;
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

		// The cast assumes the SDK view is a ViewGroup.
		ViewGroup view = (ViewGroup) setUpMedibaAdRequest(context);
		if (view == null) {
			adstirView.recordStockOver(Integer.toString(26));
			return;
		}
		adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, view));
	}

	public class ProxyListener implements InvocationHandler
	{
		boolean resolved = false;
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			AdstirView adstirView;
			
			// Once resolved, every later callback is ignored.
			if (resolved == true) return null;
			
			// The outcome is chosen by the proxy argument's string form, which must match one of
			// these listener names. Both the first and the refreshed variants count, and any other
			// string leaves resolved false.
			adstirView = (AdstirView)adstirViewReference.get();
			if (adstirView == null) {
				Log.w(TAG, "adstirView is null.");
			} else if (proxy.toString().equals("onReceiveAd") ||
					proxy.toString().equals("onReceiveRefreshedAd")) {
				adstirView.clearStockFlag();
				resolved = true;
			} else if (proxy.toString().equals("onFailedToReceiveAd") ||
					proxy.toString().equals("onFailedToReceiveRefreshedAd")) {
				Log.w(TAG, "onFailedMedibaAd");
				adstirView.recordStockOver(Integer.toString(26));
				resolved = true;
			}

			return null;
		}
	}
}
