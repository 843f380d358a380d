/*
 * Shows the library's RtbView for the host view's app id and spot number, and records a stock-over
 * under key "27" the first time the view reports failure. The host view and activity are captured
 * at construction. handle builds the view, registers this object as its failure callback and posts
 * the view.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import unnamed.AdstirView;
import unnamed.FailureCallback;
import unnamed.RtbView;

public class RTBAdapter extends AdapterBase implements FailureCallback {

	private static final String TAG = "RTBAdapter";
	private Activity activity;
	private RtbView rtbView;
	private AdstirView adstirView;
	/**
	 * Shared by onFailed and onReceived; the first of them to run sets it.
	 */
	boolean resolved = false;
	
	public RTBAdapter(AdstirView adstirView, Context context) {
		super(adstirView, context);
  		this.activity = (Activity) adstirView.activityRef.get();
  		this.adstirView = adstirView;
	}

	@Override
	public void handle(Context context) {
		
		if (adstirView == null) {
			Log.e(TAG, "adstirView is blank.");
			return;
		}
		
		if (activity == null) {
			Log.e(TAG, "activity is blank.");
			return;
		}

		rtbView = new RtbView(context);
		// A null spot number is passed as "" rather than "null".
		rtbView.setIds(adstirView.getAppId(), adstirView.getSpotNo() != null ? Integer.toString(adstirView.getSpotNo()) : "");
		rtbView.setFailureListener(this);

		adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, rtbView));

	}

	@Override
	public void onFailed() {
		if (resolved == false) {
			Log.w(TAG, "Failed on recieved RTB Request.");

			adstirView.recordStockOver(Integer.toString(27));
			resolved = true;
		}
	}
	
	/**
	 * Only settles resolved; unlike onFailed it leaves the stock state untouched.
	 */
	public void onReceived() {
		if (resolved == false) {
			Log.i(TAG, "onReceived by RTBAdapter.");
			
			resolved = true;
		}
	}
}
