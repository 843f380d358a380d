/*
 * Creates a banner view from an SDK found at run time by class name and reports the outcome to the
 * owning AdstirView under network id 2. handle stores the ad unit id from the setting keyed "2" in
 * a static field. getInstance then builds a BANNER-sized view with that id, loads a fresh request
 * and attaches a proxy listener. The view is posted to the main handler, and the listener turns
 * the first receive or fail callback into clearStockFlag or recordStockOver.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import unnamed.AdstirView;

public class AdMobAdapter extends AdapterBase {
    /**
     * Static, so it is shared by every instance and overwritten by each handle call; getAdUnitID
     * returns the most recent value.
     */
    private static String adUnitID;

    private final static String TAG = "AdMobAdapter.";

    protected final static String ClassName = "com.google.ads.AdView";

    private static final String ListenerClassName = "com.google.ads.AdListener";

    private static final String AdRequestClassName = "com.google.ads.AdRequest";

    private static final String AdSizeClassName = "com.google.ads.AdSize";

    public AdMobAdapter(AdstirView adstirView, Context context) {
        super(adstirView, context);
    }

    public class ProxyListener implements InvocationHandler {
        boolean finished = false;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Only onReceiveAd and onFailedToReceiveAd set finished. The screen and leave
            // callbacks do nothing, so a later result is still handled.
            if (!finished) {

                System.out.println("method:" + method.getName());
                AdstirView adstirView = (AdstirView) adstirViewReference.get();
                if (adstirView == null) {
                    Log.w(TAG, "adstirView is null.");
                } else {
                    if (method.getName().compareTo("onReceiveAd") == 0) {
                        adstirView.clearStockFlag();
                        finished = true;
                    } else if (method.getName().compareTo("onFailedToReceiveAd") == 0) {
                        Log.w(TAG, "Admob ads is StockOver.");
                        adstirView.recordStockOver(Integer.toString(2));
                        finished = true;
                    } else if (method.getName().compareTo("onPresentScreen") == 0) {
                        // screen callbacks are ignored
                    } else if (method.getName().compareTo("onLeaveApplication") == 0) {
                        // leaving the application is ignored
                    }
                }
            }

            return null;
        }

    }

    public static String getAdUnitID() {
        return adUnitID;
    }

    private View getInstance(Activity activity) {
        Object result = null;

        try {
            Class<?> admobAdClass = Class.forName(ClassName);
            Class<?> admobAdSizeClazz = Class.forName(AdSizeClassName);
            Class<?> admobAdRequestClazz = Class.forName(AdRequestClassName);

            if (admobAdClass != null) {
                // BANNER is read as a static field, hence the null target.
                Object admobAdSizeObj = admobAdSizeClazz.getField("BANNER").get(null);

                result = admobAdClass.getConstructor(Activity.class, admobAdSizeClazz,
                        String.class).newInstance(activity, admobAdSizeObj, "" + adUnitID);

                Class<?> clazz = result.getClass();
                // AdRequest is created through its accessible no-argument constructor.
                Object admobAdRequestObj = admobAdRequestClazz.newInstance();

                Method loadAd = clazz.getMethod("loadAd", new Class<?>[] {
                        admobAdRequestClazz
                });
                loadAd.invoke(result, admobAdRequestObj);

                Class<?> listenerClass = Class.forName(ListenerClassName);
                Method method = clazz.getMethod("setAdListener", new Class<?>[] {
                        listenerClass
                });
                method.invoke(
                        result,
                        Proxy.newProxyInstance(listenerClass.getClassLoader(),
                                new Class<?>[] {
                                    listenerClass
                                }, new ProxyListener()));
            }

        } catch (Exception e) {
            // result keeps whatever was assigned before the exception, so a view built before a
            // later step fails is still returned.
            Log.e(TAG, "Exception", e);
        }
        return (View) result;
    }

    public static void setAdUnitID(String adUnitID) {
        AdMobAdapter.adUnitID = adUnitID;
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

        // An absent key stores an empty string as the ad unit id.
        adUnitID = getSdkInitialPreference(context).getString(
                Integer.toString(2), "");

        View view = getInstance(activity);
        adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, (ViewGroup) view));
        
    }

}
