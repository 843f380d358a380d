/*
 * Sends pending report results when constructed. It reads the app id and version from manifest
 * metadata, then takes each key of the reporting preferences as a spot number, sets that spot's
 * sdkSettings flag to false and starts a ReportTask for it while the network is connected. The
 * context must be an Activity for the network check's cast.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Set;

public final class ReportingHelper {

	/** アプリID */
	private String appId;

	/** アプリバージョン */
	private String appVersion;

	/** コンテキスト */
	private Context context;

	/**
	 * コンストラクタ
	 * @param context アクティビティ
	 */
	public ReportingHelper(Context context) {
		this.context = context;
		loadAppInfo();
	}

	/**
	 * アプリの情報をロードします
	 */
	private void loadAppInfo() {
		// AndroidManifest.xmlからappId,appVersion取得
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appId = appInfo.metaData.getString("ADSTIR_APP_ID");
			appVersion = appInfo.metaData.getString("ADSTIR_APP_VERSION");
		} catch (Exception e) {
			Log.e("Terminate", "Exception", e);
		}

		// 集計用のデータが無いもの場合は処理を行わない
		SharedPreferences reportPrefs = context.getSharedPreferences("reporting", Activity.MODE_PRIVATE);
		Set<String> keys = reportPrefs.getAll().keySet();
		for (String reportSpotNoKey : keys) {

			// キーのspotNoをIntegerに変換
			Integer spotNo = null;
			// The key -1 stands for a null spot; any other non-numeric key throws
			// NumberFormatException and is skipped before its flag is written.
			try {
				// キーが"-1"の場合はnullとする
				if (! "-1".equals(reportSpotNoKey)) {
					spotNo = Integer.valueOf(reportSpotNoKey);
				}

				// settingSdkDataの「sdkSettings」フラグをfalseにして保存
				SharedPreferences settingSdkPrefs = context.getSharedPreferences(AppUtil.appendSuffix("settingSdkData", spotNo), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settingSdkPrefs.edit();
				editor.putBoolean("sdkSettings", false);
				editor.commit();

				// ネットワーク接続判定
				if (AppUtil.isNetworkConnected((Activity)context)) {
					// 集計結果を通知
					new ReportTask(context, appId, spotNo).execute();
					Log.d("Terminate", "notifiedSelectAdResults.");
				} else {
					Log.d("Terminate", "Netowok is Not connect");
					// The first failed network check ends the loop, so the remaining spots wait
					// for a later construction.
					break;
				}
			} catch (NumberFormatException e) {
				Log.e("Terminate","Convert Integer reportSpotNoKey", e);
			}
		}
	}
}
