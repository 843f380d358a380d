/*
 * Builds an ad view from an SDK found at run time by class name and reports the outcome to the
 * owning AdstirView under network id 4. setUpAdMakerRequest splits the setting keyed "4" into site
 * id, zone id and URL. It writes these into the SDK object through public fields and a setter,
 * attaches a proxy listener and calls start. handle posts the result to the main handler, and
 * success or failure arrives later through ProxyListener.
 */
package com.bribefen.adstir.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import unnamed.AdstirView;

public class AdMakerAdapter extends AdapterBase {
    private static final String ListenerClassName = "jp.co.nobot.libAdMaker.AdMakerListener";
    protected final static String ClassName = "jp.co.nobot.libAdMaker.libAdMaker";
    private final static String TAG = "AdMakerAdapter";

    /**
     * Holds the looked-up start method; it is assigned and invoked only inside
     * setUpAdMakerRequest.
     */
    private Method start;

    public AdMakerAdapter(AdstirView adstirView, Context context) {
        super(adstirView, context);
    }

    /**
     * The first callback wins: success clears the stock flag, failure passes id 4 to recordStockOver,
     * and everything after that is ignored.
     */
    public class ProxyListener implements InvocationHandler {
        /**
         * Each request gets a fresh ProxyListener, so this flag guards only one request.
         */
        boolean finished = false;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (!finished) {
                AdstirView adstirView = (AdstirView) adstirViewReference.get();
                if (adstirView == null) {
                    Log.w(TAG, "adstirView is null.");
                } else {
                    // A compareTo result of zero means an exact name match. Other callbacks fall
                    // through and leave finished unchanged.
                    if (method.getName().compareTo("onReceiveAdMaker") == 0) {
                        adstirView.clearStockFlag();
                        finished = true;
                    } else if (method.getName().compareTo("onFailedToReceiveAdMaker") == 0) {
                        Log.w(TAG, "onFailedAdMaker");
                        adstirView.recordStockOver(Integer.toString(4));
                        finished = true;
                    }
                }
            }
            return null;
        }

    }

    private Object setUpAdMakerRequest(Context context) {
        Log.d(TAG, "create AdMakerRequest.");
        SharedPreferences preference = getSdkInitialPreference(context);
        Log.d(TAG, "call Preference Object.");
        // Parts are joined by the literal ":delimiter:", so "a:delimiter:b:delimiter:c" gives
        // siteId "a", zoneId "b" and adUrl "c". An absent key gives "", which splits into one
        // empty element and fails the length check. Parts beyond the third are ignored.
        String[] adMakerInfo = preference.getString(Integer.toString(4),
                "")
                .split(":delimiter:");

        if (adMakerInfo.length < 3) {
            Log.e(TAG, "adMakerInfo is NULL.");
            return null;
        }

        // The value must have at least three parts; a shorter one gives no view.
        String siteId = adMakerInfo[0];
        String zoneId = adMakerInfo[1];
        String adUrl = adMakerInfo[2];

        Log.d(TAG + "siteId", siteId);
        Log.d(TAG + "zoneId", zoneId);
        Log.d(TAG + "adUrl", adUrl);

        Object result = null;

        try {
            Class<?> adMakerClass = Class.forName(ClassName);
            if (adMakerClass != null) {
                result = adMakerClass.getConstructor(Context.class).newInstance(
                        context);

                Class<?> clazz = result.getClass();

                // instance variables setting
                Field siteIdField = clazz.getField("siteId");
                Field zoneIdField = clazz.getField("zoneId");

                siteIdField.set(result, siteId);
                zoneIdField.set(result, zoneId);

                Method setUrlMethod = clazz.getMethod("setUrl", new Class<?>[] {
                        String.class
                });
                setUrlMethod.invoke(result, adUrl);

                Class<?> listenerClass = Class
                        .forName(ListenerClassName);
                Method setAdMakerListener = clazz
                        .getMethod(
                                "setAdMakerListener", new Class<?>[] {
                                        listenerClass
                                });
                setAdMakerListener.invoke(
                        result,
                        Proxy.newProxyInstance(
                                listenerClass.getClassLoader(), new Class<?>[] {
                                    listenerClass
                                }, new ProxyListener()));

                // start is called last, after the ids, URL and listener are in place.
                start = clazz.getMethod("start");
                start.invoke(result);
            }
        } catch (Exception e) {
            // A failure after construction returns no view, not the partly configured instance.
            Log.e(TAG, "Exception", e);
            result = null;
        }

        // Returned as Object, which handle then casts to ViewGroup.
        return result;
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
        // The SDK object is constructed with the given context, not the activity.
        ViewGroup view = (ViewGroup) setUpAdMakerRequest(context);
        if (view == null) {
            // A null here covers both a malformed setting and any reflection failure.
            adstirView.recordStockOver(Integer.toString(4));
            return;
        }
        adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, view));


    }

}
