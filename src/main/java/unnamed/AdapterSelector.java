/*
 * Picks one ad SDK id for a spot from locally stored mediation tables, combining the per-spot
 * weight, priority and status preferences written by WeightFetcher with the adapter availability
 * map from AdapterBase. SDKs with a positive weight are drawn at random in proportion to their
 * weight. Only when none qualifies does the lowest numeric priority among zero-weight SDKs win.
 * selectSdk must run before getSelectedSdk can return a fresh choice.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.adapters.AdapterBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AdapterSelector extends ContextHolder {
    private static final String TAG = AdapterSelector.class.getSimpleName();
    
    /**
     * Value in the adapter map that marks an SDK adapter as available.
     */
    private static final Integer ENABLED = 1;

    private AdstirView adstirView;

    /**
     * Kept across calls: it starts at "0", and when no SDK qualifies selectSdk leaves it
     * unchanged, so the previous choice is reported again.
     */
    private String currentSdk;

    public String selectedSdk;

    public AdapterSelector(Context context, AdstirView adstirView) {
        super();
        this.currentSdk = "0";
        this.context = context;
        this.adstirView = adstirView;
    }

    public final void selectSdk() {
        Map<Integer, Integer> adapterExists = AdapterBase
                .getAdapterExist(this.adstirView);

        SharedPreferences weights = this.context.getSharedPreferences(AppUtil
                .appendSuffix("distWeiths", this.adstirView.getSpotNo()), Context.MODE_PRIVATE);
        SharedPreferences priorities = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distPriority", this.adstirView
                        .getSpotNo()), Context.MODE_PRIVATE);
        Map<String, ?> weightsMap = weights.getAll();
        ArrayList<String> selectList = new ArrayList<String>();
        TreeMap<String, String> priorityList = new TreeMap<String, String>();
        SharedPreferences preferences = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distStatus", this.adstirView.getSpotNo()), Context.MODE_PRIVATE);
        Log.i(TAG, "preferencesKey = " + AppUtil.appendSuffix("distStatus",
                this.adstirView.getSpotNo()));
        Log.i(TAG, "SpotNo = " + this.adstirView.getSpotNo());
        // Diagnostic pass only: it logs each stored SDK's status flag, which defaults to true when
        // absent.
        Iterator<String> statusKeys = weightsMap.keySet().iterator();
        while (statusKeys.hasNext()) {
            String key = statusKeys.next();
            Log.i(TAG,
                    "StockOverCheck " + key + " = "
                            + preferences.getBoolean(key, true));
        }
        // Keys are SDK ids as text and must parse as integers, otherwise Integer.valueOf throws
        // out of selectSdk. A null adapter map admits no SDK.
        Iterator<String> weightKeys = weightsMap.keySet().iterator();
        while (weightKeys.hasNext()) {
            String key = weightKeys.next();
            if (adapterExists != null && adapterExists.containsKey(Integer.valueOf(key))
                    && adapterExists.get(Integer.valueOf(key)) == AdapterSelector.ENABLED) {
                String valueString = weightsMap.get(key).toString();
                int value = Integer.valueOf(valueString);
                // A status of false means WeightFetcher.recordStockOver marked the SDK as over
                // stock, and it is skipped until a weight refresh resets it.
                if (preferences.getBoolean(key, true) == false) {
                    Log.i(TAG, "StockOverCheck");
                } else if (100 >= value && value >= 0) {
                    if (value == 0) {
                        String priorityStr = priorities.getString(key, "0");
                        Log.i(TAG, "id=" + key + " priority=" + priorityStr);
                        if (preferences.getBoolean(key, true) != false
                                && priorityStr != null
                                && !priorityStr.equals("0")
                                && !priorityStr.equals("null")
                                && adapterExists.get(Integer.valueOf(key)) != null
                                && adapterExists.get(Integer.valueOf(key)) == AdapterSelector.ENABLED) {
                            // Keyed by priority text, so when two SDKs share the same priority
                            // string, only the one put last is kept.
                            priorityList.put(priorityStr, key);
                        }
                    } else {
                        // Adding the id once per weight point makes a uniform draw
                        // weight-proportional: weights 30 and 10 give 40 entries, so the odds are
                        // 75% and 25%.
                        for (int i = 0; i < value; i++) {
                            selectList.add(key);
                        }
                    }
                }
            }
        }

        int selectSize = selectList.size();

        if (selectSize == 0) {
            if (!priorityList.isEmpty()) {
                Log.d(TAG, "select with priority.");

                // Find with high priority.
                int comparePriority = Integer.MAX_VALUE;
                Iterator<String> priorityKeys = priorityList.keySet().iterator();
                while (priorityKeys.hasNext()) {
                    String priorityStr = priorityKeys.next();
                    String sdk = priorityList.get(priorityStr);

                    int selectPriority = Integer.MAX_VALUE;
                    try {
                        selectPriority = Integer.valueOf(priorityStr);
                        if (comparePriority < selectPriority)
                            continue;
                    } catch (final NumberFormatException e) {
                        continue;
                    }
                    this.currentSdk = sdk;
                    comparePriority = selectPriority;
                }
            }
        } else {
            if (selectSize > 0) {
                // At least one target sdk is found.
                Log.d(TAG, "select with weight.");
                Random rand = new Random();
                this.currentSdk = selectList.get(rand.nextInt(selectSize));
            } else {
                // No target sdks are found.
                Log.d(TAG, "select target sdk is none.");
            }
        }
        Log.d(TAG, "selected sdk=" + this.currentSdk);
        this.selectedSdk = this.currentSdk;
    }

    public final String getSelectedSdk() {
        return this.selectedSdk;
    }
}
