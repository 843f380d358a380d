/*
 * Builds a banner from an SDK found at run time by class name, sets its publisher id from the
 * setting keyed "5", sizes it and posts it to the owning AdstirView. Unlike the callback-driven
 * adapters, it clears the stock flag as soon as the view is built. So only a construction failure
 * is reported as stock-over for id 5.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import unnamed.AdstirView;

public class AdLantisAdapter extends AdapterBase {
    private final static String TAG = "AdlantisAdapter. ";

    protected final static String ClassName = "jp.Adlantis.Android.AdlantisView";

    public AdLantisAdapter(AdstirView adstirView, Context context) {
        super(adstirView, context);
    }

    private View getInstance(Context context) {
        Object result = null;

        // Read before the try block, so a missing key gives an empty publisher id rather than an
        // error.
        String publisher = getSdkInitialPreference(context).getString(
                Integer.toString(5), "");

        try {
            Class<?> adlantisViewClass = Class.forName(ClassName);
            if (adlantisViewClass != null) {
                result = adlantisViewClass.getConstructor(Context.class).newInstance(context);

                Method method = result.getClass().getMethod("setPublisherID",
                        new Class<?>[] {
                            String.class
                        });
                method.invoke(result, publisher);
            }
        } catch (Exception e) {
            // After any failure no view is returned, not even one built without a publisher id.
            Log.e(TAG, "Exception", e);
            result = null;
        }
        return (View) result;
    }

    @Override
    public void handle(Context context) {
        AdstirView adstirView = (AdstirView) adstirViewReference.get();
        if (adstirView == null) {
            Log.e(TAG, "adstirView is blank.");
            return;
        }
        Activity activity = (Activity) adstirView.activityRef.get();
        if (activity == null) {
            Log.e(TAG, "activity is blank.");
            return;
        }

        // The view is built with the given context, while the activity only supplies the display
        // density.
        ViewGroup view = (ViewGroup) getInstance(context);
        if (view == null) {
            adstirView.recordStockOver(Integer.toString(5));
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        // Converts 50 dp to pixels, rounding to the nearest whole number: density 2.0 gives
        // (int)(100 + 0.5) = 100 px, and density 1.5 gives 75 px.
        int adHeight = (int) (50 * density + 0.5f);
        // The banner takes the full parent width and a fixed height.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, adHeight));

        adstirView.clearStockFlag();
        adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, view));
    }

}
