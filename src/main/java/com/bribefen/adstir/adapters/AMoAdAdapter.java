/*
 * Loads a banner from an SDK found at run time by class name and reports the outcome to the owning
 * AdstirView under network id 12. getInstance constructs the view, sets its publisher id from the
 * spot's initial settings, attaches a dynamic proxy as the SDK callback and requests an ad. handle
 * then posts the view to the main handler for display. The proxy turns the first success or
 * failure callback into clearStockFlag or recordStockOver.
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

public class AMoAdAdapter extends AdapterBase {
    private final static String TAG = "AMoADAdapter. ";

    protected final static String ClassName = "jp.co.cyberagent.AMoAdView";
    private static final String AdCallbackClassName = "jp.co.cyberagent.AdCallback";

    public AMoAdAdapter(AdstirView adstirView, Context context) {
        super(adstirView, context);
    }

    /**
     * Implements the SDK callback interface through java.lang.reflect.Proxy, so this class needs
     * no compile-time reference to the SDK.
     */
    public class ProxyListener implements InvocationHandler {
        /**
         * Set by the first success or failure callback. Later calls, including a second failure,
         * are ignored, so the stock state is updated at most once per listener.
         */
        boolean finished = false;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (!finished) {
                Log.d(TAG, "Callback method : " + method.getName());
                AdstirView adstirView = (AdstirView) adstirViewReference.get();
                if (adstirView == null) {
                    Log.w(TAG, "adstirView is null.");
                } else {
                    // An error and an empty ad both count as failure and pass id 12 to
                    // recordStockOver.
                    if (method.getName().equals("didFailToReceiveAdWithError") || method.getName().equals("didReceiveEmptyAd")) {
                        Log.w(TAG, "NETWORK_AMOAD is StockOver.");
                        finished = true;
                        adstirView.recordStockOver(Integer.toString(12));
                    } else if (method.getName().equals("didReceiveAd")){
                        finished = true;
                        adstirView.clearStockFlag();
                    }
                }
            }
            // Returns null for every callback name, which suits void callback methods.
            return null;
        }
    }

    private View getInstance(Context context, String publisherId) {
        Object result = null;
        try {
            Class<?> amoAdViewClass = Class.forName(ClassName);
            Class<?> listenerClass = Class.forName(AdCallbackClassName);
            // The publisher id is read here from the setting keyed "12", so the publisherId
            // argument is not used. An absent key gives an empty string.
            String publisher = getSdkInitialPreference(context).getString(Integer.toString(12), "");
            
            Log.i(TAG + "publisherId", publisher);

            if (amoAdViewClass != null && listenerClass != null) {
                // The id and callback are set before requestFreshAd, so the proxy is in place when
                // the request is made.
                result = amoAdViewClass.getConstructor(Context.class).newInstance(
                        context);

                Method setSid = amoAdViewClass.getMethod("setSid", new Class<?>[] {
                        String.class
                });
                setSid.invoke(result, publisher);

                Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                        new Class<?>[] {
                            listenerClass
                        }, new ProxyListener());
                
                Method setCallback = amoAdViewClass.getMethod("setCallback", new Class<?>[] {
                        listenerClass
                });
                setCallback.invoke(result, listener);

                Method requestFreshAd = amoAdViewClass.getMethod("requestFreshAd", new Class<?>[] {
                });
                requestFreshAd.invoke(result);

            }
        } catch (Exception e) {
            // Any reflection failure, including a missing SDK class, returns null, and handle
            // then passes id 12 to recordStockOver.
            Log.e(TAG, "Exception", e);
            result = null;
        }
        // The SDK object is returned as a View, and handle then casts it to ViewGroup.
        return (View) result;
    }
    
    @Override
    public void handle(Context context) {
        AdstirView adstirView = (AdstirView) adstirViewReference.get();
        if (adstirView == null) {
            return;
        }
        // The activity, not the given context, is what gets passed to the SDK view constructor.
        Activity activity = (Activity) adstirView.activityRef.get();
        if (activity == null) {
            return;
        }

        View view = getInstance(activity, getSdkInitialPreference(context).getString(Integer.toString(12), ""));
        if (view == null) {
            // A failure to build the view is reported here with the same id 12 that the callback
            // uses.
            adstirView.recordStockOver(Integer.toString(12));
            return;
        }
        
        // The view is attached on the main thread through mainHandler, and changing the stock flag
        // is left to the callback.
        adstirView.mainHandler.post(new AdstirView.ViewUpdater(adstirView, (ViewGroup) view));

    }

}
