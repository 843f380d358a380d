/*
 * Counts one selection of an SDK for the current day as a side effect of construction, then flags
 * the spot as having delivered. Counts live in the per-spot distResults preferences under
 * "adUnitKey:dayStamp", the key format that ResultReporter.sendReports splits on the colon and
 * uploads.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DistributionRecorder extends ContextHolder {
    private final String adUnitKey;

    private final Integer spotNo;

    private String dayStamp;

    public DistributionRecorder(final Context context, final String adUnitKey,
            final Integer spotNo) {
        super();
        this.adUnitKey = adUnitKey;
        this.spotNo = spotNo;
        this.context = context;

        // Increase preference value.
        // Key: adUnitKey+... Value: # of selected.
        final SharedPreferences preference = this.context.getSharedPreferences(
                AppUtil.appendSuffix("distResults", this.spotNo),
                Context.MODE_PRIVATE);
        final Date date = new Date();
        // Formatting to yyyyMMdd and parsing back truncates the current time to local midnight, so
        // every call on one day yields the same seconds-based stamp. If parsing fails, the stamp
        // stays null and the key ends in "null".
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        final String currentDateStr = dateFormat.format(date);
        try {
            Date toDate = dateFormat.parse(currentDateStr);
            this.dayStamp = Long.toString(toDate.getTime() / 1000);
        } catch (Exception e) {
            Log.e("DistributionRecord", "Exception", e);
        }
        final String key = String.format("%s:%s", this.adUnitKey, this.dayStamp);
        int selectedCount = preference.getInt(key, 0);
        ++selectedCount;
        final SharedPreferences.Editor edit = preference.edit();
        edit.putInt(key, selectedCount);
        edit.commit();

        // 配信をした事をマーキング.
        SharedPreferences pref = this.context.getSharedPreferences(
                "reporting",
                Context.MODE_PRIVATE);
        // A null spot number is recorded under "-1", and an existing flag is left as it is.
        String spotNoStr = String.valueOf(spotNo == null ? -1 : spotNo);
        if (pref.contains(spotNoStr) == false) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(spotNoStr, true);
            editor.commit();
        }
    }
}
