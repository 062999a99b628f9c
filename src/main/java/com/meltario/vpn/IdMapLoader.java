/*
 * Restores the package-name-to-id map written by UsageUploader.saveIdPackageMap, so apps
 * registered in an earlier run are not sent for registration again. UsageUploader runs it once on
 * its scheduler thread at construction, before the feed loader.
 */
package com.meltario.vpn;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

import com.d.a.a.AppUtils;
import com.d.a.a.FileLogger;

/**
 * Load id-package name map from the disk.
 *
 */
class IdMapLoader implements Runnable{
    /**
     * saveIdPackageMap writes to this same name, so the saving and loading sides agree on the
     * file.
     */
    public static final String SAVED_ID_PACKAGE_FILE_NAME = "id_package_map";
    final UsageUploader owner;

    IdMapLoader(UsageUploader serviceRef){
        owner = serviceRef;
    }
    @SuppressWarnings("unchecked")
    public void run(){
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try{
            if(!owner.context.getFileStreamPath(SAVED_ID_PACKAGE_FILE_NAME).exists()){
                FileLogger.logInfo(UsageUploader.logTag, "No Id-Package map found on disk.");
                return;
            }
            fis = owner.context.openFileInput(SAVED_ID_PACKAGE_FILE_NAME);
            ois = new ObjectInputStream(fis);
            // Replaces the owner's map as a whole instead of merging into it; if an exception
            // occurs, the existing map stays.
            owner.idPackageMap = (LinkedHashMap<String, Integer>)ois.readObject();
            if (owner.idPackageMap != null) {
                FileLogger.logInfo(UsageUploader.logTag, "Id-Package map loaded successfully from the disk");
            }
        }
        catch(Exception e){
            FileLogger.logException(e);
        }
        finally{
            AppUtils.closeQuietly(fis);
        }
    }
}
