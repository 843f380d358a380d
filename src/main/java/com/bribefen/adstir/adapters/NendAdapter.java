/*
 * Builds the ad SDK's view by reflection from a spot id and API key stored under key "9", then
 * posts it to the host view. handle parses the stored value into the spotId and apiKey fields
 * before getInstance reads them for the view's (Context, int, String) constructor. No listener is
 * registered, and the stock flag is cleared right after the view is requested.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

import unnamed.AdstirView;

public class NendAdapter extends AdapterBase {
	protected static final String ClassName = "net.nend.android.NendAdView";	// nendのクラス名
	private static final String TAG = "nendAdapter.";	// タグ名
	private int spotId;
	private String apiKey;
	private Activity activity;
	
	public NendAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
		this.activity = (Activity) adstirView.activityRef.get();
	}

	private View getInstance(Activity activity){
		Class<?> nendAdViewClass = null;
		Object adView = null;

		try{
			nendAdViewClass = Class.forName(ClassName);
			if (nendAdViewClass != null)
			{
				Constructor<?> cons = nendAdViewClass.getConstructor(Context.class, int.class, String.class);
				adView = cons.newInstance(activity, spotId, apiKey);
			}
		} catch(Exception e) 
		{
			Log.e(TAG, "Exception", e);
		}

		// Null when the class or constructor is missing or construction throws.
		return (View)adView;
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

		SharedPreferences sdkInitialPreference = getSdkInitialPreference(context);
		String keycode = sdkInitialPreference.getString(Integer.toString(9), "");
		String[] ids = keycode.split(":delimiter:");
		// Fewer than two parts, including an empty setting, records a stock-over without creating
		// a view.
		if (ids.length < 2) {
			adstirView.recordStockOver(Integer.toString(9));
			return;
		}
		// An example value is "123:delimiter:abc", which gives spotId 123 and apiKey "abc". Both
		// must be set before getInstance, which reads these fields.
		spotId = Integer.valueOf(ids[0]);
		apiKey = ids[1];

		View view = getInstance(activity);
		
		// The flag is cleared whether or not getInstance returned a view.
		adstirView.clearStockFlag();
		adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, (ViewGroup) view));
	}
}
