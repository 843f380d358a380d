/*
 * Uploads the per-day selection counts that DistributionRecorder stores in the per-spot
 * distResults preferences, and deletes each day's entries once the server accepts them.
 * sendReports first regroups the "sdkId:dayStamp" keys into day, then SDK, then count. It then
 * sends one form-encoded POST per day carrying a JSON data array plus app, version, user-agent and
 * optional spot fields. The HTTP calls block, and ReportTask runs this from doInBackground.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultReporter extends ContextHolder {
    private final String appId;

    private final String sdkVersion;

    private final Integer spotNo;

    /**
     * Fallback used when encoding the device model fails. Otherwise it becomes
     * Android_app_<model>_<API level>: model "X 1" on API 33 gives Android_app_X+1_33, since
     * URLEncoder turns spaces into plus signs.
     */
    private String userAgent = "Android_app";

    public ResultReporter(final Context context, final String appId,
            final Integer spotNo) {
        super();
        this.appId = appId;
        this.sdkVersion = "1.3.6";
        this.spotNo = spotNo;
        this.context = context;
        try {
            this.userAgent = String.format("Android_app_%s_%d",
                    URLEncoder.encode(Build.MODEL, "UTF-8"),
                    Build.VERSION.SDK_INT);
        } catch (Exception ignores) {
        }
    }

    public final void sendReports() {
        // Preferenceに保存されている配信結果情報を取得.
        final SharedPreferences preference = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distResults", this.spotNo), Context.MODE_PRIVATE);
        // getAll gives a snapshot to iterate, while removals of malformed keys go straight to the
        // preferences.
        final Map<String, ?> values = preference.getAll();
        final Map<String, Map<String, String>> reportData = new HashMap<String, Map<String, String>>();

        for (Iterator<String> iterator = values.keySet().iterator(); iterator
                .hasNext();) {
            String currentKey = iterator.next();

            // key=<sdkId>:<day timestamp>
            String[] keys = currentKey.split(":");

            // Malformed key. Remove preference data.
            if (keys.length < 2) {
                SharedPreferences.Editor editor = preference.edit();
                editor.remove(currentKey);
                editor.commit();
                continue;
            }

            // Example: key "5:D" with a stored count of 12 becomes reportData[D][5] = "12". The
            // count is everything recorded for that day since the last accepted upload.
            String sdkId = keys[0];
            String dayStamp = keys[1];
            int selectCount = preference.getInt(currentKey, 0);
            String impression = Integer.toString(selectCount);

            // reportData
            // key <day timestamp> value Map<sdkId, impression>
            if (reportData.containsKey(dayStamp)) {
                Map<String, String> sdkCountMap = reportData.get(dayStamp);
                sdkCountMap.put(sdkId, impression);
                reportData.put(dayStamp, sdkCountMap);
            } else {
                Map<String, String> sdkCountMap = new HashMap<String, String>();
                sdkCountMap.put(sdkId, impression);
                reportData.put(dayStamp, sdkCountMap);
            }
        }

        // One client serves every day's POST and is shut down only after the loop. Consuming each
        // response entity frees its connection for the next request.
        DefaultHttpClient httpclient = new DefaultHttpClient();

        // タイムアウトの設定
        final HttpParams params = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 2000);

        final String requestUrl = String.format("%sreport/",
                "http://api.adnetwork.example/");

        for (Iterator<String> iterator = reportData.keySet().iterator(); iterator
                .hasNext();) {
            final String currentDateStr = iterator.next();
            JSONObject root = new JSONObject();

            Map<String, String> sdkCountMap = reportData.get(currentDateStr);
            JSONArray dataArray = new JSONArray();
            // Collects the exact preference keys included in this day's payload, so that only
            // these are deleted after a 200.
            ArrayList<String> reportedKeys = new ArrayList<String>();

            for (Iterator<String> i = sdkCountMap.keySet().iterator(); i
                    .hasNext();) {
                final String sdkKey = i.next();
                final String sdkValue = sdkCountMap.get(sdkKey);
                try {
                    JSONObject data = new JSONObject();
                    data.put("sdk_id", sdkKey);
                    data.put("impression", sdkValue);
                    dataArray.put(data);
                } catch (JSONException e) {
                    Log.e("NoticeOfResults", "JSONException", e);
                }
                reportedKeys
                        .add(String.format("%s:%s", sdkKey, currentDateStr));
            }

            try {
                // Payload shape is {"data":[{"sdk_id":"5","impression":"12"}, ...]}, with counts
                // sent as strings.
                root.put("data", dataArray);
            } catch (JSONException e) {
                Log.e("NoticeOfResults", "JSON Save Data Exception", e);
            }

            HttpPost post = new HttpPost(requestUrl);

            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

            // Content-Type travels as an ordinary form field, while UrlEncodedFormEntity sends the
            // body as URL-encoded form data.
            nvps.add(new BasicNameValuePair("Content-Type",
                    "application/json; charset=UTF-8"));

            nvps.add(new BasicNameValuePair("data", root.toString()));
            // The day stamp goes out as the date field, pairing the counts with their day.
            nvps.add(new BasicNameValuePair("date", currentDateStr));

            nvps.add(new BasicNameValuePair("ver", this.sdkVersion));
            nvps.add(new BasicNameValuePair("app_id", this.appId));
            nvps.add(new BasicNameValuePair("ua", this.userAgent));

            // A null spot sends no ad_spot_no field.
            if (this.spotNo != null) {
                nvps.add(new BasicNameValuePair("ad_spot_no", this.spotNo
                        .toString()));
            }

            try {
                Log.d("NoticeOfResults", "Report API URL: " + requestUrl);
                Log.d("NoticeOfResults", nvps.toString());
                post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                HttpResponse response = httpclient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                EntityUtils.consume(response.getEntity());
                // Counts are running totals, not deltas. On a non-200 or an exception the keys
                // stay, and the next run sends the then-current total for that day again. A
                // failure for one day does not stop the remaining days.
                if (statusCode == 200) {
                    // Success Report API.
                    int size = reportedKeys.size();
                    // Each removal is committed separately, so an interruption part way through
                    // leaves only the unremoved keys to resend.
                    for (int i = 0; i < size; ++i) {
                        final String notifyKey = reportedKeys.get(i);

                        SharedPreferences.Editor editor = preference.edit();
                        editor.remove(notifyKey);
                        editor.commit();
                        Log
                                .i("NoticeOfResults",
                                        String
                                                .format(
                                                        "remove preference data, spotNo: %s, key: %s",
                                                        this.spotNo, notifyKey));
                    }
                } else {
                    // Different from HTTP_OK.
                    Log.w("NoticeOfResults", "Report API Warning. response "
                            + "code=" + statusCode);
                }
            } catch (Exception e) {
                Log.e("NoticeOfResults", "Report API Exception", e);
            }
        }
        // Reached after every day has been attempted.
        httpclient.getConnectionManager().shutdown();
    }
}
