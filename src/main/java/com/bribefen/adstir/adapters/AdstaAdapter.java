/*
 * Builds a banner from the bundled SDK's AdView, hands it to the host view and records the ad
 * outcome when the SDK calls back. handle reads the host view and its activity from weak
 * references. It builds the view through makeAdstaAdView from ids in per-spot preferences,
 * registers this object as listener and posts the view to the main handler. onFailed and
 * onReceived share the resolved flag, so only the first outcome counts: a stock-over under key "3"
 * or a cleared stock flag.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adsta.AdListener2;
import com.bribefen.adsta.AdView;

import unnamed.AdstirView;
import unnamed.AppUtil;

public class AdstaAdapter extends AdapterBase implements AdListener2 {

	private static final String TAG = "AdstaAdapter";
	private AdstirView adstirView;
	/**
	 * Set by the first callback that records an outcome; every later callback is then ignored.
	 */
	boolean resolved = false;
	
	public AdstaAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
	}

	protected AdView makeAdstaAdView(AdstirView adstirView, Context context) {
		String adstaId = null;
		String adstaPass = null;
		
		// The settings file name carries the spot number, so each spot reads its own ids.
		SharedPreferences settings = context.getSharedPreferences(
				AppUtil.appendSuffix("initialSdkSettings", adstirView.getSpotNo()), 
				Context.MODE_PRIVATE 
				);
		
		// A missing entry yields "", and splitting "" gives a one-element array holding "", so
		// idLists[0] always exists.
		String adstaIds = settings.getString(Integer.toString(3), "");
		
		String[] idLists = adstaIds.split(":delimiter:");
		adstaId = idLists[0]; 
		// For "id:delimiter:pass" this gives "id" and "pass"; a value without the separator leaves
		// the password "".
		adstaPass = idLists.length > 1 ? idLists[1] : "";

        AdView adstaAdView = new AdView(context);
        adstaAdView.setAdIds(adstaId, adstaPass);

        return adstaAdView;
	}
	
	@Override
	public void handle(Context context) {

        adstirView = (AdstirView)adstirViewReference.get();
		if (adstirView == null) {
			Log.e(TAG, "adstirView is blank.");
			return;
		}

        Activity activity = (Activity) adstirView.activityRef.get();
        if (activity == null) {
            return;
        }

		Log.i(TAG, "new Instance AdstaAdView");
		AdView adstaAdView = makeAdstaAdView(adstirView, context);

		Log.i(TAG, activity.getClass().getName());
		adstaAdView.setActivity(activity);

		Log.i(TAG, "MicroAd init.");
		adstaAdView.setListener(this);

		adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, adstaAdView));

	}

	@Override
	public void onFailed() {
		if (resolved == false) {
			Log.w(TAG, "failed to AdstaAd received.");

			adstirView = (AdstirView)adstirViewReference.get();
			if (adstirView == null) {
				Log.w(TAG, "adstirView is null.");
			} else {
				// If the host view has been collected nothing is recorded and resolved stays
				// false, so a later callback can still settle it.
				adstirView.recordStockOver(Integer.toString(3));
				resolved = true;
			}

		}
	}
	
	@Override
	public void onReceived() {
		if (resolved == false) {
            // Uses the field set by handle instead of reading the weak reference again.
            adstirView.clearStockFlag();
			
			resolved = true;
			Log.i(TAG, "success to AdstaAd received.");
		}
	}

}
