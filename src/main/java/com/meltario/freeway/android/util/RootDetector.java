/*
 * Reports whether the device looks rooted by combining three checks: a test-keys build tag, known
 * su or Superuser paths on disk, and whether which finds su. isRooted short-circuits, running the
 * cheaper checks first and the process launch last. It returns false without running any check
 * when the brand is ROAMFREE, and each check logs its result.
 */
package com.meltario.freeway.android.util;

import android.os.Build;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.Brand;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootDetector {
    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "RootUtility");
    public static boolean isRooted() {
        return Brand.getBrand() != Brand.BrandType.ROAMFREE && (hasTestKeys() || hasSuperUserFiles() || canRunSuCommand());
    }
    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        boolean isTestKeyPresent = (buildTags != null && buildTags.contains("test-keys"));
        FileLogger.logInfo(logTag, "isTestKeyPresent in buildTags " + isTestKeyPresent);
        return isTestKeyPresent;
    }

    private static boolean hasSuperUserFiles() {
        String[] suDirectories = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };
        boolean exist = false;
        // The scan stops at the first path that exists.
        for (String filename : suDirectories) {
            if (new File(filename).exists()){
                exist = true;
                break;
            }
        }
        FileLogger.logInfo(logTag, "is SuperUser Dir Exist: " + exist);
        return  exist;
    }

    private static boolean canRunSuCommand() {
        Process process = null;
        boolean status = true;
        try {
            // Any line of output counts as su being found. No output, or any throwable such as an
            // IOException when which is missing, clears status. The finally block always destroys
            // the process.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String mReadLine = in.readLine();
            if (mReadLine == null) status = false;
            FileLogger.logInfo(logTag, "readLine string: " + mReadLine);
        } catch (Throwable t) {
            status = false;
            if (t != null) {
                t.printStackTrace();
            }
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        FileLogger.logInfo(logTag, "isRunSuCommandSuccess: " + status);
        return status;
    }
}
