/*
 * Downloads mediation weights and priorities for a spot and, when a refresh is due, replaces three
 * per-spot preference tables that AdapterSelector reads: distWeiths (weight per SDK id),
 * distPriority (priority per SDK id) and distStatus (true means the SDK may serve). setAppId and
 * setSpotNo must be called before fetchWeights, since the URL and table names come from them.
 * recordStockOver flips one SDK's status to false and recounts how many are out. When that count
 * reaches the number of stored weights, the next fetch reloads everything and resets all statuses
 * to true.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WeightFetcher extends ContextHolder {
    /**
     * Set by requestRefresh and cleared when a refresh starts writing, so one forced reload covers
     * one successful response.
     */
    private boolean forceRefresh;

    private boolean shouldRefresh = false;

    /**
     * Number of stored SDKs whose status is false, recomputed by recordStockOver. It lives only in
     * this instance and starts at 0.
     */
    private int stockOverCount;

    private Integer spotNo;

    private String appId;

    public WeightFetcher(final Context context) {
        super();
        this.context = context;
    }

    public final void fetchWeights() {
        // Create preferences.
        SharedPreferences weights = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distWeiths", this.spotNo), Context.MODE_PRIVATE);
        SharedPreferences overStock = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distStatus", this.spotNo), Context.MODE_PRIVATE);
        SharedPreferences priorities = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distPriority", this.spotNo), Context.MODE_PRIVATE);
        SharedPreferences.Editor weightsEditor = weights.edit();
        SharedPreferences.Editor overStockEditor = overStock.edit();
        SharedPreferences.Editor prioritiesEditor = priorities.edit();

        // Example: with weights for ids 2, 5 and 9 and all three over stock, 3 == 3 and a refresh
        // follows. With no stored weights and no recorded stock-over it is 0 == 0, so a first
        // fetch also stores the data.
        if (this.stockOverCount == weights.getAll().size()) {
            // When prepare sdk's over stock and reset preference, "true"
            // is Set to shouldRefresh.
            shouldRefresh = true;
        } else {
            shouldRefresh = forceRefresh;
        }

        // The context must be an Activity, or the cast throws. When offline, the stored tables are
        // left as they are.
        if (AppUtil.isNetworkConnected((Activity) context) == false) {
            // Network is not connected.
            Log.d("Weights", "Netowok is Not connect");
        } else {
            final Locale locale = Locale.getDefault();
            // Request strings.
            final StringBuilder requestUrlBuilder = new StringBuilder(
                    String.format("%sweight/?app_id=%s&ver=%s&locale=%s",
                            "http://api.adnetwork.example/", appId,
                            "1.3.6", locale));
            if (spotNo != null) {
                requestUrlBuilder.append("&ad_spot_no=").append(String.valueOf(spotNo));
            }
            // HTTP GET request.
            String requestUrl = requestUrlBuilder.toString();
            HttpGet method = new HttpGet(requestUrl);
            DefaultHttpClient httpClient = new DefaultHttpClient();

            final HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout(params, 2000);

            Log.i("Weights", "requestUrl = " + requestUrl);
            try {
                final HttpResponse response = httpClient.execute(method);
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    Log.i("weights", "requestOK");
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(
                            inputStream);
                    BufferedReader bufferedReader = new BufferedReader(
                            inputStreamReader);
                    StringBuilder responseBuilder = new StringBuilder();
                    // Only the first line of the body is read and parsed as the JSON object.
                    responseBuilder.append(bufferedReader.readLine());
                    // Create dataArray from dataJson.
                    JSONObject dataJson = new JSONObject(responseBuilder
                            .toString());
                    final JSONArray dataArray = dataJson.getJSONArray("data");
                    // Serch Data Count.
                    final int dataCount = dataArray.length();
                    responseBuilder.delete(0, status);

                    Log.i("Weights", "dataCount = " + dataCount);
                    // A 200 with an empty data array, or any response while no refresh is due,
                    // changes nothing.
                    if (dataCount != 0) {
                        if (shouldRefresh) {
                            // Store new mediation weights.
                            weightsEditor.clear();
                            overStockEditor.clear();
                            prioritiesEditor.clear();
                            // forceRefresh is cleared before entries are parsed. A missing weight,
                            // sdk_id or priority field throws JSONException before any commit, so
                            // the tables keep their old content while the force flag is already
                            // gone.
                            forceRefresh = false;
                            Log.i("Weights", "Preferences Init");
                            for (int i = 0; i < dataCount; i++) {
                                JSONObject data = dataArray.getJSONObject(i);
                                String weight = data.getString("weight");
                                String sdkid = data.getString("sdk_id");
                                String priority = data.getString("priority");
                                // Weights and priorities are stored as strings, which
                                // AdapterSelector parses with Integer.valueOf. Every SDK starts
                                // with status true.
                                weightsEditor.putString(sdkid, weight);
                                overStockEditor.putBoolean(sdkid,
                                        true);
                                prioritiesEditor.putString(sdkid, priority);
                            }
                            weightsEditor.commit();
                            overStockEditor.commit();
                            prioritiesEditor.commit();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Weights", "Exception", e);
            } finally {
                // Runs on every path after the request is built, including exceptions.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    public final void setSpotNo(Integer spotNo) {
        this.spotNo = spotNo;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void requestRefresh() {
        this.forceRefresh = true;
    }

    /**
     * id is an SDK id key as used in distWeiths. An id absent from the weight table is still
     * written as false but does not raise the count.
     */
    public final void recordStockOver(String id) {
        Log.i("Weights", "StockOver.");
        Log.i("Weights", "preferencesKey = "
                + AppUtil.appendSuffix("distStatus",
                        this.spotNo));
        SharedPreferences statusPreferences = this.context
                .getSharedPreferences(AppUtil.appendSuffix(
                        "distStatus", this.spotNo),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = statusPreferences.edit();
        preferenceEditor.putBoolean(id, false);
        preferenceEditor.commit();

        
        SharedPreferences weightPreferences = this.context
        .getSharedPreferences(AppUtil.appendSuffix(
                "distWeiths", this.spotNo),
                Context.MODE_PRIVATE);
        // Recounts from scratch over the weight table's keys rather than incrementing, so marking
        // the same id twice still counts it once.
        stockOverCount = 0;
        for(final Iterator<String> i =  weightPreferences.getAll().keySet().iterator();i
                .hasNext();)
        {
            String key = i.next();
            if (!statusPreferences.getBoolean(key, true)) {
                stockOverCount++;
            }
            Log.i("Weights","StockOverCheck " + key + " = "+statusPreferences.getBoolean(key, true));
        }
    }
}
