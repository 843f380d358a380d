package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

import jp.evnoto.android.sarunpa1free.Sarunpa1Activity;

/**
 * Checks that the running package is signed with one of the publisher's certificates and does
 * not run on an excluded device.
 */
public final class ApkIntegrityChecker {

	private boolean tampered = true;

	public void checkApk(Sarunpa1Activity activity) {
		boolean signed = false;
		try {
			Signature[] signatures = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null) {
				for (Signature signature : signatures) {
					String hash = md5Hex(signature.toByteArray());
					for (String known : Sarunpa1Activity.signatureHashes) {
						if (known.equals(hash)) {
							signed = true;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			signed = false;
		}
		boolean excluded = false;
		for (String device : Sarunpa1Activity.excludedDevices) {
			if (device.equals(Build.MODEL)) {
				excluded = true;
			}
		}
		tampered = !signed || excluded;
	}

	public boolean isTampered() {
		return tampered;
	}

	/**
	 * @return the MD5 digest as 32 upper-case hex digits.
	 */
	private static String md5Hex(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
