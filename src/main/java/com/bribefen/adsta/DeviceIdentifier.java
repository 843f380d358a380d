/*
 * Returns a per-device identifier string, computed once and then cached in a static field for the
 * life of the process. It prefers the platform's ANDROID_ID. When that is null or equals one of
 * four fixed values, it falls back to a random UUID kept in an app-private file. If the file work
 * throws, it settles on the literal "unknown".
 */
package com.bribefen.adsta;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * This helper class generates a unique ID for the device.
 */
public final class DeviceIdentifier {
    /**
     * Cached result, where null means not yet computed. Once set it is never recomputed, even when
     * it holds "unknown".
     */
    private static String deviceId = null;

    /**
     * Synchronized on the class, so two first callers cannot both run the lookup and create the
     * file.
     */
    public synchronized static String getDeviceId(Context context) {
        if (deviceId == null) {
            // try retrieving the android_id.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || "9774d56d682e549c".equals(androidId)
                    || "c77cf6d661a8080e".equals(androidId)
                    || "8432796b7be7bd7c".equals(androidId)
                    || "de36860dc021280e".equals(androidId)) {
                // if the android_id comes out to be null or broken, store an app installation key.
                File installation = new File(context.getFilesDir(), "INSTALLATION");
                try {
                    // The UUID is written only when the file is absent, so later calls and later
                    // process starts read back the same value.
                    if (!installation.exists()) {
                        FileOutputStream out = new FileOutputStream(installation);
                        String id = UUID.randomUUID().toString();
                        byte[] bytes = id.getBytes();
                        out.write(bytes);
                        out.close();
                    }
                    RandomAccessFile f = new RandomAccessFile(installation, "r");
                    // Sizes the buffer to the whole file, so the id is exactly the bytes that were
                    // written earlier.
                    byte[] bytes = new byte[(int) f.length()];
                    f.readFully(bytes);
                    f.close();
                    deviceId = new String(bytes);
                } catch (Exception e) {
                    deviceId = "unknown";
                }
            } else {
                deviceId = androidId;
            }
        }
        return deviceId;
    }
}
