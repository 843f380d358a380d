/*
 * Downloads the per-spot SDK configuration synchronously inside the constructor and stores one
 * string per SDK id in that spot's initialSdkSettings preferences. Each response entry becomes a
 * value whose fields depend on its sdk_id, with multi-part values joined by ":delimiter:". The
 * stored table is replaced only when the request returns 200 with a non-empty data array and every
 * entry parses; otherwise the previous table remains. Construction blocks the calling thread while
 * the request runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InitialSettingsFetcher extends ContextHolder {
    private final String appId;

    private final Integer spotNo;

    public InitialSettingsFetcher(final Context context, final String appId,
            final Integer spotNo) {
        super();
        this.appId = appId;
        this.spotNo = spotNo;
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException. Without a
        // connection, nothing is fetched or changed.
        if (AppUtil.isNetworkConnected((Activity) this.context) == false) {
            Log.d("InitialSdkSetting", "Netowok is Not connect");
        } else {
            // The query carries app_id, the fixed ver 1.3.6 and, only for a non-null spot,
            // ad_spot_no.
            final StringBuilder requestUrlBuilder = new StringBuilder(String
                    .format("%sinitial/?app_id=%s&ver=%s",
                            "http://api.adnetwork.example/", this.appId,
                            "1.3.6"));
            if (this.spotNo != null) {
                requestUrlBuilder.append("&ad_spot_no=").append(this.spotNo);
            }
            String requestUrl = requestUrlBuilder.toString();
            Log.i("InitialSdkSettinghttprequest", requestUrl);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet method = new HttpGet(requestUrl);

            // タイムアウトの設定
            HttpParams params = httpclient.getParams();
            // Two-second limits on connecting and on each socket read bound how long a silent
            // server can stall the constructor.
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout(params, 2000);

            try {
                HttpResponse httpResponse = httpclient.execute(method);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    Log.i("InitialSDKSetting", "requestOK");
                    HttpEntity entity = httpResponse.getEntity();
                    InputStream inputStream = entity.getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(
                            inputStream);
                    BufferedReader bufferedReader = new BufferedReader(
                            inputStreamReader);
                    // Only the first line of the body is parsed. An empty body reads as null,
                    // becomes the text "null", and fails as a JSONException that is logged.
                    String response = bufferedReader.readLine();
                    JSONObject dataJson = new JSONObject("" + response);
                    JSONArray jsonArray = dataJson.getJSONArray("data");
                    int dataCount = jsonArray.length();
                    // An empty data array returns before clear(), so the stored settings survive,
                    // and finally still shuts the client down.
                    if (dataCount == 0) {
                        return;
                    }

                    final SharedPreferences preferences = this.context
                            .getSharedPreferences(AppUtil.appendSuffix(
                                    "initialSdkSettings", this.spotNo), Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = preferences.edit();
                    // The clear is staged together with the puts and applied only by commit, so an
                    // exception in any entry leaves the old table intact.
                    editor.clear();
                    for (int i = 0; i < dataCount; i++) {
                        JSONObject elementJson = jsonArray.getJSONObject(i);
                        String sdkKey = elementJson.getString("sdk_id");
                        String sdkValue = "";
                        // sdk_id must parse as an integer, or NumberFormatException aborts the
                        // batch, and a missing field makes getString throw JSONException with the
                        // same effect. Ids without a case, and id 18, store an empty string.
                        // Example: id 3 with ADSTA_MEDIA_ID "m1" and ADSTA_SLOT_ID "s1" stores
                        // "m1:delimiter:s1".
                        switch (Integer.valueOf(sdkKey)) {
                            case 2:
                                sdkValue = elementJson.getString("adUnitID");
                                break;
                            case 3:
                                sdkValue = String.format("%s%s%s",
                                        elementJson.getString("ADSTA_MEDIA_ID"),
                                        ":delimiter:",
                                        elementJson.getString("ADSTA_SLOT_ID"));
                                break;
                            case 4:
                                sdkValue = String.format("%s%s%s%s%s",
                                        elementJson.getString("SiteID"),
                                        ":delimiter:",
                                        elementJson.getString("ZoneID"),
                                        ":delimiter:",
                                        elementJson.getString("AdUrl"));
                                break;
                            case 5:
                                sdkValue = elementJson.getString("publisherID");
                                break;
                            case 9:
                                sdkValue = String.format("%s%s%s",
                                        elementJson.getString("spotID"),
                                        ":delimiter:",
                                        elementJson.getString("apiKey"));
                                break;
                            case 10:
                                sdkValue = String.format("%s%s%s",
                                        elementJson.getString("mediaId"),
                                        ":delimiter:",
                                        elementJson.getString("spotId"));
                                break;
                            case 12:
                                sdkValue = elementJson.getString("SID");
                                break;
                            case 15:
                                sdkValue = elementJson.getString("appid");
                                break;
                            case 18:
                                sdkValue = "";
                                break;
                            case 26:
                                sdkValue = elementJson.getString("auid");
                                break;
                            default:
                                break;
                        }
                        if (sdkKey == null) {
                            Log.e("InitialSdkSetting", "sdk_id is blank.");
                        } else {
                            editor.putString(sdkKey, sdkValue);
                        }
                    }
                    editor.commit();
                }

            } catch (JSONException e) {
                Log.e("InitialSdkSetting", "JSONException. ", e);
            } catch (Exception e) {
                Log.e("InitialSdkSetting", "Failed HttpRequest. ", e);
            } finally {
                // Runs on every exit, including the early return for an empty array.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }
}
