/*
 * Runnable that writes the current DeviceId.deviceId value to the given file, printing any
 * IOException instead of throwing it.
 */
package com.d.a.a;

import java.io.File;
import java.io.IOException;

final class DeviceIdWriter implements Runnable {

    final File file;

    DeviceIdWriter(File deviceIdFile) {
        this.file = deviceIdFile;
    }

    @Override
    public void run() {
        try {
            DeviceId.writeFile(file, DeviceId.deviceId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
