/*
 * Runs one round of ad selection for a view. It marks sdkSettings true, creates an
 * InitialSettingsFetcher and fetches weights on the calling thread, then on the main handler
 * selects an adapter, stores its type on the view and runs it. The started flag turns away a
 * second run until that posted step has finished.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * AdstirViewの初期化処理
 */
final class InitTask implements Runnable {

	final AdstirView adstirView;

	boolean started;

    InitTask(final AdstirView adstirView) {
    	this.adstirView = adstirView;
        this.started = false;
    }

    public final void run() {
        if (started) {
            Log.i("init", "二重初期化");
            return;
        }
        // Set before any work and cleared only at the end of the posted step, so a run started in
        // between returns at once.
        started = true;
		SharedPreferences prefs = adstirView.context.getSharedPreferences(AppUtil.appendSuffix("settingSdkData", adstirView.spotNo), Activity.MODE_PRIVATE);
        Log.i("init", "初期化開始");

		SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("sdkSettings", true);
	    editor.commit();

	    new InitialSettingsFetcher(adstirView.context, adstirView.appId, adstirView.spotNo);

	    adstirView.weightFetcher.fetchWeights();

        adstirView.mainHandler.post(new Runnable() {
        	public final void run() {

        		AdapterSelector adapterSelector = new AdapterSelector(adstirView.context, adstirView);
        		adapterSelector.selectSdk();
        		adstirView.adapterType = adapterSelector.getSelectedSdk();
				Log.i("AdstirView", "" + adstirView.adapterType);

				// A selected type of 0 sets sdkSettings back to false for this spot.
				if (adstirView.adapterType.equals("0")) {
					SharedPreferences prefs = adstirView.context.getSharedPreferences(AppUtil.appendSuffix("settingSdkData", adstirView.spotNo), Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("sdkSettings", false);
					editor.commit();
				}

				adstirView.runAdapter();

				started = false;
        	}
        });
    }
}
