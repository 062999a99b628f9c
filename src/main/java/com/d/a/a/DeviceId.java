/*
 * Supplies a device identifier and caches it in a static field. The first call reads it from a
 * device_id file in the app's files directory. If that file is absent, it builds a UUID from a
 * hash of the ANDROID_ID setting and starts a background DeviceIdWriter to save it. The method is
 * synchronized on the class, so concurrent first calls compute the value only once.
 */
package com.d.a.a;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceId {

    /**
     * Package-visible so DeviceIdWriter can read it. It is set before the writer thread starts.
     */
    static String deviceId = null;
    private static String fallbackId = null;

    public static synchronized String getDeviceId(
            final Context context) throws IOException {
        if (deviceId != null) {
            return deviceId;
        }
        // prepare file
        File rootDir = context.getFilesDir();
        File deviceIdFile = new File(rootDir, "device_id");
        // try and read device id from file
        if (deviceIdFile.exists()) {
            deviceId = readFile(deviceIdFile);
        } else {
            // if file doesn't exist, create new device id and write it to
            // file in background
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            long mostSigBits = AppUtils.stableHash(androidId);
            // The low 64 bits come from fixed strings and are the same on every device; only the
            // high half, from stableHash of ANDROID_ID, varies.
            long leastSigBits = "54321".hashCode() | (long) ("12345".hashCode() << 32);
            deviceId = new UUID(mostSigBits, leastSigBits).toString();
            Thread thread = new Thread(
                    new DeviceIdWriter(deviceIdFile), "device-id-file-write");
            thread.start();
        }
        return deviceId;
    }

    private static String readFile(final File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        } finally {
            f.close();
        }
    }

    static void writeFile(final File file, final String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes());
        } finally {
            out.close();
        }
    }
}
