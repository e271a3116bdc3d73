/*
 * Returns a per-device id, computed once per process and kept in a static field under the class
 * lock. It prefers the system ANDROID_ID. Otherwise it uses a random UUID saved to an INSTALLATION
 * file in the app's files directory, so the id stays the same across runs.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class DeviceIdProvider {

    private static String cachedDeviceId = null;
    public static synchronized String getDeviceId(Context context) {
        if (cachedDeviceId == null) {
            String androidDeviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // A null ID or any of the four listed values is not used and leads to the file
            // fallback.
            if (androidDeviceId != null &&
                    !"9774d56d682e549c".equals(androidDeviceId) &&
                    !"c77cf6d661a8080e".equals(androidDeviceId) &&
                    !"8432796b7be7bd7c".equals(androidDeviceId) &&
                    !"de36860dc021280e".equals(androidDeviceId)) {
                cachedDeviceId = androidDeviceId;
            } else {
                File installation = new File(context.getFilesDir(), "INSTALLATION");
                try {
                    if (!installation.exists()) {
                        try (FileOutputStream out = new FileOutputStream(installation)) {
                            out.write(UUID.randomUUID().toString().getBytes());
                        }
                    }
                    byte[] bytes;
                    try (RandomAccessFile file = new RandomAccessFile(installation, "r")) {
                        bytes = new byte[(int) file.length()];
                        file.readFully(bytes);
                    }
                    // The whole file content becomes the id; if writing or reading fails,
                    // "unknown" is cached instead.
                    cachedDeviceId = new String(bytes);
                } catch (Exception e) {
                    // all else fails and we have a problem.
                    cachedDeviceId = "unknown";
                }
            }
        }
        return cachedDeviceId;
    }

}
