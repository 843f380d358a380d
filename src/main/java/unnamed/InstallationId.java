package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Device identifier provider.
 * Returns the ANDROID_ID, or an installation specific UUID read from/written to
 * an application specific file when the ANDROID_ID is missing or a known shared value.
 */
public final class InstallationId {
	private static String sID = null;

	/**
	 * @param context コンテキスト
	 * @return 端末の識別子
	 */
	public synchronized static String getDeviceId(Context context) {
		if (sID == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null
					|| "9774d56d682e549c".equals(androidId)
					|| "c77cf6d661a8080e".equals(androidId)
					|| "8432796b7be7bd7c".equals(androidId)
					|| "de36860dc021280e".equals(androidId)) {
				File installation = new File(context.getFilesDir(), "INSTALLATION");
				try {
					if (!installation.exists()) {
						FileOutputStream out = new FileOutputStream(installation);
						out.write(UUID.randomUUID().toString().getBytes());
						out.close();
					}
					RandomAccessFile raf = new RandomAccessFile(installation, "r");
					byte[] data = new byte[(int) raf.length()];
					raf.readFully(data);
					raf.close();
					sID = new String (data);
				} catch (Exception e) {
					sID = "unknown";
				}
			} else {
				sID = androidId;
			}
		}
		return sID;
	}
}
