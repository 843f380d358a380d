package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bribefen.adstir.adapters.AdapterBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AdapterSelector extends ContextHolder {
    private static final String TAG = AdapterSelector.class.getSimpleName();
    
    private static final Integer ENABLED = 1;

    private AdstirView spotProvider;

    private String currentSdk;

    public String selectedSdk;

    public AdapterSelector(Context context, AdstirView spotProvider) {
        super();
        this.currentSdk = "0";
        this.context = context;
        this.spotProvider = spotProvider;
    }

    public final void selectSdk() {
        Map<Integer, Integer> map = AdapterBase
                .getAdapterExist(this.spotProvider);

        SharedPreferences weights = this.context.getSharedPreferences(AppUtil
                .appendSuffix("distWeiths", this.spotProvider.getSpotNo()), 0);
        SharedPreferences priorities = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distPriority", this.spotProvider
                        .getSpotNo()), 0);
        Map<String, ?> weightsMap = weights.getAll();
        Map<String, String> tmpSelectList = new HashMap<String, String>();
        ArrayList<String> selectList = new ArrayList<String>();
        TreeMap<String, String> priorityList = new TreeMap<String, String>();
        SharedPreferences preferences = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distStatus", this.spotProvider.getSpotNo()), 0);
        Log.i(TAG, "preferencesKey = " + AppUtil.appendSuffix("distStatus",
                this.spotProvider.getSpotNo()));
        Log.i(TAG, "SpotNo = " + this.spotProvider.getSpotNo());
        Iterator<String> i3 = weightsMap.keySet().iterator();
        while (i3.hasNext()) {
            String key = (String) i3.next();
            Log.i(TAG,
                    "StockOverCheck " + key + " = "
                            + preferences.getBoolean(key, true));
        }
        Iterator<String> i2 = weightsMap.keySet().iterator();
        while (i2.hasNext()) {
            String key = (String) i2.next();
            if (map != null && map.containsKey(Integer.valueOf(key))
                    && map.get(Integer.valueOf(key)) == AdapterSelector.ENABLED) {
                String valueString = weightsMap.get(key).toString();
                int value = Integer.valueOf(valueString);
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
                                && map.get(Integer.valueOf(key)) != null
                                && map.get(Integer.valueOf(key)) == 1) {
                            priorityList.put(priorityStr, key);
                        }
                    } else {
                        for (int i1 = 0; i1 < value; i1++) {
                            selectList.add(key);
                        }
                        tmpSelectList.put(key, valueString);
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
                Iterator<String> i1 = priorityList.keySet().iterator();
                while (i1.hasNext()) {
                    String priorityStr = i1.next();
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
