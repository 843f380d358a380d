/*
 * Base class for the network adapters and the static entry point that picks one. The static handle
 * passes the network id to getAdapter, which builds the matching adapter only if its SDK class can
 * be loaded. The adapter's own handle then runs the request. getAdapterExist reports for each
 * known id whether its SDK is present. getSdkInitialPreference gives subclasses the per-spot
 * settings, keyed by network number.
 */
package com.bribefen.adstir.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import unnamed.AdstirView;
import unnamed.AppUtil;

public abstract class AdapterBase {
    private static final String TAG = "AdapterBase";
    /**
     * The WeakReference which contains {@link AdstirView}.
     */
    protected final WeakReference adstirViewReference;

    /**
     * Execute the handle(Context) method by overriding. {@link #getSdkInitialPreference(Context)}
     * can only be read from the subclasses that inherit this class.
     */
    public abstract void handle(Context context);

    /**
     * {@link AdstirView} is stored in {@link #adstirViewReference}
     */
    public AdapterBase(AdstirView adstirView, Context context) {
        // The context parameter is not stored.
        adstirViewReference = new WeakReference(adstirView);
    }

    /**
     * Test check whether the Class exists in className.If you have a Class,then true is returned.
     */
    private static boolean classCheck(String className) {
        // Class.forName either returns a class or throws, so success sets true. Only
        // ClassNotFoundException is caught, and other loading errors propagate.
        boolean classExist = false;
        try {
            if (Class.forName(className) != null) {
                classExist = true;
            }
        } catch (ClassNotFoundException e) {
        }

        return classExist;
    }

    /**
     * getAdapter returns an object of type corresponding to the id adapter. If you have
     * a corresponding Class, then returns the object.
     * 
     * @param adstirView {@link AdstirView}
     */
    private static AdapterBase getAdapter(AdstirView adstirView, String adapterId) {
        AdapterBase adapterBase = null;
        try {
            // Integer.valueOf throws NumberFormatException for a null or non-numeric id. The catch
            // below handles it, so a bad id gives null just like an unknown one.
            switch (Integer.valueOf(adapterId)) {
                case 26: // NETWORK_MEDIBAAD
                    // Both the SDK class and the proxy class must load; if either is missing, no
                    // adapter is built.
                    if (classCheck("mediba.ad.sdk.android.openx.MasAdView")
                            && classCheck("unnamed.AdListenerProxy")) {
                        adapterBase = new MedibaAdAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 4: // NETWORK_ADMAKER
                    if (classCheck(AdMakerAdapter.ClassName)) {
                        adapterBase = new AdMakerAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                // Ids 3, 7 and 27 have no class check, so these adapters are built whenever their
                // id is requested.
                case 3: // NETWORK_ADSTA
                    adapterBase = new AdstaAdapter(adstirView, adstirView.getContext());
                    break;
                case 7: // NETWORK_ADSTIR
                    adapterBase = new AdServerAdapter(adstirView, adstirView.getContext());
                    break;
                case 2: // NETWORK_ADMOB
                    if (classCheck(AdMobAdapter.ClassName)) {
                        adapterBase = new AdMobAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 5: // NETWORK_ADLANTIS
                    if (classCheck(AdLantisAdapter.ClassName)) {
                        adapterBase = new AdLantisAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 9: // NETWORK_NEND
                    if (classCheck("net.nend.android.NendAdView")) {
                        adapterBase = new NendAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 10: // NETWORK_I_MOBILE
                    if (classCheck("jp.co.imobile.android.AdView")) {
                        adapterBase = new I_MobileAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 12: // NETWORK_AMOAD
                    if (classCheck(AMoAdAdapter.ClassName)) {
                        adapterBase = new AMoAdAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 18: // NETWORK_ADPAPRI
                    if (classCheck(AdPapriAdapter.ClassName)) {
                        adapterBase = new AdPapriAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 15: // NETWORK_INMOBI
                    if (classCheck("com.inmobi.androidsdk.IMAdView")) {
                        adapterBase = new InMobiAdapter(adstirView, adstirView.getContext());
                    }
                    break;
                case 27: // NETWORK_RTB
                    adapterBase = new RTBAdapter(adstirView, adstirView.getContext());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception from an adapter constructor is also caught here and results in null.
            Log.e(TAG, "getAdapterException", e);
        }
        return adapterBase;
    }

    /**
     * Generate a Map set as built in resources.
     */
    public static Map getAdapterExist(AdstirView adstirView) {
        // A value of 1 means the SDK for that id was found and 0 that it was not; ids 3, 27 and 7
        // are always 1. The map holds twelve ids, and any other id is absent.
        Map map = new HashMap();
        map.put(3, 1);
        Log.i("NETWORK_ADSTA", "ExistSDK");

        map.put(27, 1);
        Log.i("NETWORK_RTB", "ExistSDK");

        map.put(7, 1);
        Log.i("NETWORK_ADSTIR", "ExistSDK");

        // Each check uses the same class name as the matching case in getAdapter, so an entry of 1
        // means getAdapter passes its class check for that id.
        if (classCheck(AdMobAdapter.ClassName)) {
            map.put(2, 1);
            Log.i("NETWORK_ADMOB", "ExistSDK");
        } else {
            map.put(2, 0);
            Log.i("NETWORK_ADMOB", "NotExistSDK");
        }

        if (classCheck(AdMakerAdapter.ClassName)) {
            map.put(4, 1);
            Log.i("NETWORK_ADMAKER", "ExistSDK");
        } else {
            map.put(4, 0);
            Log.i("NETWORK_ADMAKER", "NotExistSDK");
        }

        if (classCheck(AdLantisAdapter.ClassName)) {
            map.put(5, 1);
            Log.i("NETWORK_ADLANTIS", "ExistSDK");
        } else {
            map.put(5, 0);
            Log.i("NETWORK_ADLANTIS", "NotExistSDK");
        }

        if (classCheck("net.nend.android.NendAdView")) {
            map.put(9, 1);
            Log.i("NETWORK_NEND", "ExistSDK");
        } else {
            map.put(9, 0);
            Log.i("NETWORK_NEND", "NotExistSDK");
        }

        if (classCheck(AMoAdAdapter.ClassName)) {
            map.put(12, 1);
            Log.i("NETWORK_AMOAD", "ExistSDK");
        } else {
            map.put(12, 0);
            Log.i("NETWORK_AMOAD", "NotExistSDK");
        }

        if (classCheck("jp.co.imobile.android.AdView")) {
            map.put(10, 1);
            Log.i("NETWORK_I_MOBILE", "ExistSDK");
        } else {
            map.put(10, 0);
            Log.i("NETWORK_I_MOBILE", "NotExistSDK");
        }

        if (classCheck("mediba.ad.sdk.android.openx.MasAdView")
                && classCheck("unnamed.AdListenerProxy")) {
            map.put(26, 1);
            Log.i("NETWORK_MEDIBAAD", "ExistSDK");
        } else {
            map.put(26, 0);
            Log.i("NETWORK_MEDIBAAD", "NotExistSDK");
        }

        if (classCheck(AdPapriAdapter.ClassName)) {
            map.put(18, 1);
            Log.i("NETWORK_ADPAPRI", "ExistSDK");
        } else {
            map.put(18, 0);
            Log.i("NETWORK_ADPAPRI", "NotExistSDK");
        }

        if (classCheck("com.inmobi.androidsdk.IMAdView")) {
            map.put(15, 1);
            Log.i("NETWORK_INMOBI", "ExistSDK");
        } else {
            map.put(15, 0);
            Log.i("NETWORK_INMOBI", "NotExistSDK");
        }

        return map;
    }

    /**
     * Gets the adapter for the given id and lets it handle the request.
     */
    public static void handle(AdstirView adstirView, Context context, String adapterId) {

        // Null results from an unknown id, a missing SDK or an exception, and each of these ends
        // in the log below with no adapter run.
        AdapterBase adapterBase = getAdapter(adstirView, adapterId);

        if (adapterBase != null) {
            adapterBase.handle(context);
        } else {
            Log.e(TAG, "active ads is nothing.");
        }

    }

    /**
     * SharedPreferences can only be read from the subclasses that inherit this class.
     * 
     * @return The initial setting SharedPreferences
     */
    protected SharedPreferences getSdkInitialPreference(Context context) {
        // The preference file name includes the spot number, so each spot has its own settings,
        // and the referenced view must still exist at call time. Keys inside are network ids as
        // strings, such as "12", which AMoAdAdapter reads for its publisher id.
        return context.getSharedPreferences(AppUtil.appendSuffix("initialSdkSettings",
                ((AdstirView) adstirViewReference.get()).getSpotNo()),
                Context.MODE_PRIVATE);
    }

}
