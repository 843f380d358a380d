/*
 * Shows the library's own AdServerView for network id 7. handle stores the AdstirView and builds a
 * view configured with its app id and spot number. It then registers this adapter as the listener
 * and posts the view to the main handler. onReceived and onFailed update the stock state, and only
 * the first of them to arrive takes effect.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import unnamed.AdServerView;
import unnamed.AdstirView;
import com.bribefen.adsta.AdListener2;

/**
 * Adapter for network id 7. It uses AdServerView directly and gets results through AdListener2.
 */
public class AdServerAdapter extends AdapterBase implements AdListener2 {
    private static final String TAG = "AdServerAdapter ";

    /**
     * A strong reference set by handle and used by the callbacks, which rely on handle having
     * stored it first.
     */
    private AdstirView adstirView;

    /**
     * Shared by both callbacks, so only the first result changes the stock state.
     */
    boolean finished = false;

    public AdServerAdapter(AdstirView adstirView, Context context) {
        super(adstirView, context);
    }

    private AdServerView makeAdServerView(AdstirView adstirView, Context context) {
        String appId = adstirView.getAppId();
        AdServerView adServerView = new AdServerView(context);
        adServerView.setAppIdAndSpotNo(appId, adstirView.getSpotNo());
        return adServerView;
    }

    @Override
    public void handle(Context context) {
        Log.i(TAG, "AdServer");
        adstirView = (AdstirView) adstirViewReference.get();
        if (adstirView == null) {
            Log.e(TAG, "adstirView is blank.");
            return;
        }
        Activity activity = (Activity) adstirView.activityRef.get();
        if (activity == null) {
            Log.e(TAG, "activity is blank.");

            return;
        }
        AdServerView adView = makeAdServerView(adstirView, context);
        adView.setAdListener(this);
        adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, adView));

    }

    @Override
    public void onFailed() {
        if (!finished) {
            Log.w(TAG, "failed on recieved AdServer ads.");
            adstirView.recordStockOver(Integer.toString(7));
            finished = true;
        }
    }

    @Override
    public void onReceived() {
        if (!finished) {
            adstirView.clearStockFlag();
            finished = true;
        }
    }

}
