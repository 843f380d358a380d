// Plain stand-in for the legacy Google AdMob SDK (com.google.ads), which can't be had: a blank
// banner of the requested size that reports each load as received. It makes no network call.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {

	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (size.getWidth() * density));
		setMinimumHeight((int) (size.getHeight() * density));
		setBackgroundColor(Color.DKGRAY);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onReceiveAd(this);
		}
	}
}
