/*
 * Inflates an ad view from the host app's own layout resource named adpapri, wires it to an SDK
 * found at run time, and reports the outcome under network id 18. makeAdView looks up R$layout in
 * the app's package, inflates the layout and attaches a proxy listener. It then calls loadAd and
 * showAd and keeps the view in ad. The listener's first load or failure callback updates the
 * AdstirView and calls stopAd, which calls cancel and showAd on the kept view and clears the
 * field.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import unnamed.AdstirView;

public class AdPapriAdapter extends AdapterBase {
    private final static String TAG = "AdPapriAdapter.";
    public final static String ClassName = "jp.co.dac.smarti.android.AdView";
    private static final String AdViewListenerClassName = "jp.co.dac.smarti.android.AdViewListener";

    /**
     * The view from the latest makeAdView call, or null after stopAd or a failure. makeAdView and
     * the listener share it through stopAd.
     */
    private Object ad = null;

    public AdPapriAdapter(AdstirView adstirView, Context context) {
        super(adstirView, context);
    }

    public class ProxyListener implements InvocationHandler {
        boolean finished = false;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (!finished) {
                Log.d(TAG, "Callback method : " + method.getName());
                AdstirView adstirView = (AdstirView) adstirViewReference.get();
                if (adstirView == null) {
                    Log.w(TAG, "adstirView is null.");
                } else {
                    // An expand callback leaves finished false, so a later load or failure
                    // callback is still handled.
                    if (method.getName().equals("onInteractiveAdExpand")) {
                        // expanding the ad needs no action
                    } else if (method.getName().equals("onAdLoaded")) {
                        adstirView.clearStockFlag();
                        finished = true;
                        stopAd();
                    } else if (method.getName().equals("onAdNothing")
                            || method.getName().equals("onException")) {
                        // The exception is logged only when the callback passes exactly one
                        // non-null Exception; the stock-over report happens either way.
                        if (method.getName().equals("onException")
                                && args.length == 1
                                && args[0] != null
                                && args[0] instanceof Exception) {
                            Log.w(TAG, "onException ", (Exception) args[0]);
                        }
                        Log.w(TAG, "NETWORK_ADPAPRI is StockOver.");
                        // No-fill and an exception both count as failure and pass id 18 to
                        // recordStockOver.
                        adstirView.recordStockOver(Integer.toString(18));
                        finished = true;

                        stopAd();
                    }
                }
            }
            return null;
        }
    }

    /**
     * The publisherId argument is not read in this method.
     */
    private View makeAdView(Activity activity, String publisherId) {
        Object result = null;
        Class<?> clazz = null;
        Method method = null;
        try {
            Class<?> adViewClass = Class.forName(ClassName);
            Class<?> listenerClass = Class.forName(AdViewListenerClassName);
            // R$layout is the host app's generated layout resource class. If it is missing,
            // forName throws ClassNotFoundException, and the catch block returns null.
            clazz = Class.forName(activity.getPackageName() + ".R$layout");

            if (clazz == null) {
                Log.d(TAG, "Nothing res/layout/adpapri.xml");
                return null;
            }

            if ((adViewClass == null) || (listenerClass == null) || (clazz == null)) {
                ad = null;
                return null;
            }

            // Inflate AdPapri layout
            // ex. R.layout.adpapri (path : res/layout/adpapri.xml)
            Field field = clazz.getField("adpapri");
            // A static field read with a null target yields the layout resource id.
            Integer layoutId = (Integer) field.get(null);
            // With a null root, inflate returns the layout's root view. The SDK methods below are
            // invoked on it, so that root must be an instance of the SDK view class.
            result = View.inflate(activity, layoutId.intValue(), null);

            // Add AdView listener
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class<?>[] {
                        listenerClass
                    }, new ProxyListener());
            method = adViewClass.getMethod("setAdViewListener", new Class<?>[] {
                    listenerClass
            });
            method.invoke(result, listener);

            // Load ad
            method = adViewClass.getMethod("loadAd", new Class<?>[] {});
            method.invoke(result);

            method = adViewClass.getMethod("showAd", new Class<?>[] {});
            method.invoke(result);

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            result = null;
        }
        // Assigned on both the success and failure paths, so a failure also drops any earlier
        // view.
        ad = result;
        return (View) result;
    }

    private void stopAd() {
        try {
            Class<?> adViewClass = Class.forName(ClassName);
            // Confirms that the kept view is exactly the SDK class before calling its methods.
            if (ad != null && ad.getClass() == adViewClass) {
                Method method = adViewClass.getMethod("cancel", new Class<?>[] {});
                method.invoke(ad);
                method = adViewClass.getMethod("showAd", new Class<?>[] {});
                method.invoke(ad);
            }
            // Runs even when the check fails. An exception from a reflective call skips this
            // reset, so ad keeps its value in that case.
            ad = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void handle(Context context) {
        AdstirView adstirView = (AdstirView) adstirViewReference.get();
        if (adstirView == null) {
            return;
        }
        Activity activity = (Activity) adstirView.activityRef.get();
        if (activity == null) {
            return;
        }

        ViewGroup view = (ViewGroup) makeAdView(activity,
                getSdkInitialPreference(context).getString(Integer.toString(18), ""));
        // Reported immediately, using the same id 18 as the callback.
        if (view == null) {
            adstirView.recordStockOver(Integer.toString(18));
            return;
        }
        adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, view));

    }

}
