/*
 * Small static helpers: one adds an optional numeric suffix to a string, the other reports whether
 * the device has a connected active network.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Set of utility methods
 */
public final class AppUtil {
	/**
	 * Appends "_" and the suffix only when it is non-null, so "level" with 3 gives "level_3" and
	 * with null returns "level" unchanged.
	 */
	public static String appendSuffix(String str, Integer suffix) {
		if (suffix != null) {
			StringBuilder filename = new StringBuilder(str);
			filename.append("_").append(suffix);
			str = filename.toString();
		}
		return str;
	}

	/**
	 * No active network gives null from the manager, reported as false.
	 */
	public static boolean isNetworkConnected(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = manager.getActiveNetworkInfo();

		if (nwInfo == null) {
			return false;
		}

		return nwInfo.isConnected();
	}
}
