/*
 * Collects per-app usage feeds and posts them to the server from a single scheduler thread.
 * Callers add feeds with addFeed. Each UploadTask run drains the pending list under feedLock, asks
 * the server for ids of packages that have none, posts the batch as JSON, and puts the batch back
 * on failure. shutdown and flush write the id map and unsent feeds to private files, and
 * IdMapLoader and FeedLoader read them back; the constructor queues both loaders ahead of any
 * upload. Periodic uploads begin only after scheduleUpload is called.
 */
package com.meltario.vpn;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.d.a.a.AppUtils;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.net.Result;
import com.meltario.vpn.api.WebApiClient;
import com.meltario.vpn.eligibility.VpnSettings;

/**
 * Stores and uploads VPN usage stats to the server.
 *
 * Two types of stats are collected. Sponsored and non-sponsored. Feeds are collected and uploaded
 * periodically on a single thread. Apps without a known id are registered with the server before upload.
 *
 * Pending feeds and the id-package map are saved to the disk on shutdown and loaded again on construction.
 */
class UsageUploader{
    static final String USAGE_FILE_NAME = "pending_usage_feeds";

    /**
     * Copy-on-write, so the size read, serialization and re-adds can run from other threads
     * without a ConcurrentModificationException. feedLock is still needed to make UploadTask's
     * copy-then-clear a single step against addFeed.
     */
    final List<UsageFeed> pendingFeeds = new CopyOnWriteArrayList<UsageFeed>();

    /**
     * Maps package name to server id. IdMapLoader replaces it, storeIdMappings extends it, and
     * assignAppIds reads it.
     */
    LinkedHashMap<String, Integer> idPackageMap = new LinkedHashMap<>();
    /**
     * Used as both the first delay and the period of the repeating upload.
     */
    private int uploadIntervalSeconds = VpnSettings.intervalSeconds;
    private ScheduledFuture<?> uploadFuture;
    private final Object feedLock = new Object();
    final Context context;
    private ScheduledExecutorService scheduler;
    static final String logTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "StatsUploader");
    private DirectExecutor directExecutor;
    private final Runnable loadIdMapTask = new IdMapLoader(this);
    private final Runnable loadFeedsTask = new FeedLoader(this);

    /**
     * Construct an uploader and load the saved id-package map and feeds from the disk.
     *
     * @param context
     */
    public UsageUploader(Context context){
        this.context = context;
        scheduler = Executors.newScheduledThreadPool(1);
        // Both loaders run in submission order on the scheduler's single thread, so they finish
        // before any upload task queued later on this scheduler starts.
        scheduler.submit(loadIdMapTask);
        scheduler.submit(loadFeedsTask);
        directExecutor = new DirectExecutor();
    }


    public void addFeed(UsageFeed feed){
        // Taken so a feed cannot slip in between the copy and the clear in UploadTask.run, where
        // it would be erased without being uploaded.
        synchronized (feedLock){
            pendingFeeds.add(feed);
        }
    }

    /**
     * start a repeating upload task.
     */
    public void scheduleUpload(){
        // Lets uploads restart after shutdown; the new executor does not rerun the disk loaders.
        if(scheduler == null)
            scheduler = Executors.newScheduledThreadPool(1);
        if(uploadFuture != null){
            // Only one repeating task is kept. cancel(true) also interrupts a run in progress.
            uploadFuture.cancel(true);
            uploadFuture = null;
        }
        // The first upload waits a full interval: with 60 seconds, runs start at 60, 120, 180 and
        // so on. A zero or negative interval makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        uploadFuture = scheduler.scheduleAtFixedRate(new UploadTask(), uploadIntervalSeconds, uploadIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Change the stats uploading interval.
     *
     * @param seconds new interval in seconds.
     */
    public void setUploadIntervalSeconds(int seconds){
        uploadIntervalSeconds = seconds;
        scheduleUpload();
    }

    /**
     * Shutdown the scheduler and save pending feeds.
     */
    public void shutdown(){
        ScheduledExecutorService oldScheduler = scheduler;
        // Cleared first, so a later scheduleUpload creates a fresh executor instead of reusing one
        // that is shutting down.
        scheduler = null;
        if(oldScheduler != null){
            oldScheduler.shutdown();
            try{
                // Waits up to 10 seconds for a running upload to return its batch to pendingFeeds.
                // After a timeout the save goes ahead without that batch.
                oldScheduler.awaitTermination(10, TimeUnit.SECONDS);
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        savePendingFeeds();
        saveIdPackageMap();
    }

    /**
     * Upload pending feeds on the calling thread, then save what is left to the disk.
     */
    public void flush(){
        // Blocks the caller for the network calls. It may run alongside a scheduled upload, but
        // feedLock makes each drain take a different set of feeds.
        directExecutor.execute(new UploadTask());
        savePendingFeeds();
        saveIdPackageMap();
    }

    /**
     * Persists the id-package map to the disk
     */
    private void saveIdPackageMap() {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE overwrites the previous file, so each save holds the whole current map.
            fos = context.openFileOutput(IdMapLoader.SAVED_ID_PACKAGE_FILE_NAME, context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(idPackageMap);
            FileLogger.logInfo(logTag, "Id-Package map saved Successfully");
            // The map is kept in memory, so a later save still writes every known mapping.
        } catch (Exception e) {
            FileLogger.logException(e);
        } finally {
            AppUtils.closeQuietly(fos);
            AppUtils.closeQuietly(oos);
        }
    }

    /**
     * Persists all feeds to the disk
     */
    private void savePendingFeeds() {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(USAGE_FILE_NAME, context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            // Serializes the list object itself; FeedLoader reads it back and only requires it to
            // be a List.
            oos.writeObject(pendingFeeds);
            FileLogger.logInfo(logTag, "pending feeds saved Successfully");
            // The feeds stay in memory, so a later save or upload still includes them.
        } catch (Exception e) {
            FileLogger.logException(e);
        } finally {
            AppUtils.closeQuietly(fos);
            AppUtils.closeQuietly(oos);
        }
    }

    /**
     * Java object that represents the usage stats of one app.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static class UsageFeed implements Serializable{
        final String packageName;
        /**
         * -1 marks a feed whose package has no server id yet; see isIdAssigned.
         */
        int packageId = -1;
        final double sponsoredIn;
        final double sponsoredOut;
        final double nonSponsoredIn;
        final double nonSponsoredOut;
        final String timestamp;

        UsageFeed(String packageName, double sponsoredIn, double sponsoredOut, double nonSponsoredIn, double nonSponsoredOut, String timestamp){
            this.packageName = packageName;
            // This package gets id 0 up front, so it is never sent for registration.
            if("generic.app".equals(this.packageName)){
                packageId = 0;
            }
            this.sponsoredIn = sponsoredIn;
            this.sponsoredOut = sponsoredOut;
            this.nonSponsoredIn = nonSponsoredIn;
            this.nonSponsoredOut = nonSponsoredOut;
            this.timestamp = timestamp;
        }

        boolean isIdAssigned(){
            return packageId != -1;
        }

        boolean hasSponsoredUsage(){
            // Either direction counts: in 0 and out 512 gives true, and buildUsageJson then writes
            // both values.
            return sponsoredIn != 0 || sponsoredOut != 0;
        }

        boolean hasNonSponsoredUsage(){
            return nonSponsoredIn != 0 || nonSponsoredOut != 0;
        }
    }

    private class DirectExecutor implements  Executor{
        /**
         * Runs the task on the calling thread with no queue, which is what makes flush
         * synchronous.
         */
        public void execute(Runnable r){
            r.run();
        }
    }

    private class UploadTask implements Runnable{

        /**
         * Holds one drained batch. The same instance is reused on every periodic run, so the batch
         * is cleared at the end.
         */
        private final List<UsageFeed> feeds = new ArrayList<>();

        @Override
        public void run(){
            FileLogger.logError(logTag, "Total feeds to upload :" + pendingFeeds.size());
            synchronized (feedLock){
                feeds.addAll(pendingFeeds);
                pendingFeeds.clear();
            }
            if(!feeds.isEmpty()){
                // After a successful registration, any feed that still has no id is posted with
                // appId -1.
                if(registerUnknownApps()){
                    if(!postUsageFeeds()){
                        FileLogger.logInfo(logTag, "Feeds upload failed. " +
                                "Adding feeds back to the feeds to upload list.");
                        pendingFeeds.addAll(feeds);
                    }
                }
                else{
                    // On a failed registration or post, the batch goes back to pendingFeeds after
                    // any feeds added in the meantime. It is then retried on the next run or saved
                    // to disk.
                    pendingFeeds.addAll(feeds);
                }
                // Without this, the next periodic run would post this batch again alongside the
                // new one.
                feeds.clear();
            }
        }

        private boolean postUsageFeeds(){
            try{
                Result<JSONObject> result = WebApiClient.sendUsageStats(buildUsageJson());
               // Only a result of 200 counts as success. Any other value, or an
               // InterruptedException, returns false, so run() re-queues the batch.
               if (result.arg == 200) {
                    return true;
               } else if (result.arg == 401) {
                   VpnSettings.postTokenExpired();
                   return false;
                }
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Each feed becomes an object with appId, timestamp, sponsoredData and nonSponsoredData. A
         * category with both counts at 0 is sent as an empty object. A JSONException, such as one
         * from a NaN count, makes this return null, and that null is passed to sendUsageStats.
         */
        private String buildUsageJson(){
            JSONArray usageArr = new JSONArray();
            JSONObject usageJson = new JSONObject();
            String output = null;
            try{

                for(UsageFeed feed : feeds){
                    JSONObject feedJson = new JSONObject();
                    feedJson.put("appId", feed.packageId);
                    feedJson.put("timestamp", feed.timestamp);
                    JSONObject sponsoredJson = new JSONObject();
                    if(feed.hasSponsoredUsage()){
                        sponsoredJson.put("inBytes", feed.sponsoredIn);
                        sponsoredJson.put("outBytes", feed.sponsoredOut);
                    }
                    feedJson.put("sponsoredData", sponsoredJson);
                    JSONObject nonSponsoredJson = new JSONObject();
                    if(feed.hasNonSponsoredUsage()){
                        nonSponsoredJson.put("inBytes", feed.nonSponsoredIn);
                        nonSponsoredJson.put("outBytes", feed.nonSponsoredOut);
                    }
                    feedJson.put("nonSponsoredData", nonSponsoredJson);
                    usageArr.put(feedJson);
                }
                usageJson.put("usage", usageArr);
                usageJson.put("accessToken", VpnSettings.label);
                output = usageJson.toString();
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            return output;
        }

        boolean registerUnknownApps(){
            List<UsageFeed> unknownApps = new ArrayList<>();
            for(UsageFeed feed : feeds){
                if(!feed.isIdAssigned())
                    unknownApps.add(feed);
            }
            // Short-circuits: with no unknown feeds this returns true without any network call.
            return unknownApps.isEmpty() || registerApps(unknownApps);
        }

        private boolean registerApps(List<UsageFeed> unknownApps){
            try{
                Result<JSONObject> result = WebApiClient.getPackageIds(buildAppIdsJson(unknownApps));
                if(result.arg == 200){
                    // Mappings are merged into idPackageMap before ids are assigned, so later
                    // batches find these packages already known. Packages missing from the
                    // response keep -1.
                    storeIdMappings(result.data.data);
                    assignAppIds(unknownApps);
                    return true;
                }
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            return false;
        }

        private void assignAppIds(List<UsageFeed> unknownApps){
            for(UsageFeed feed : unknownApps){
                Integer id = idPackageMap.get(feed.packageName);
                if(id != null)
                    feed.packageId = id;
            }
        }

        private String buildAppIdsJson(List<UsageFeed> unknownApps){
            // Two unknown apps com.a and com.b give ["com.a","com.b"]; names are put between
            // quotes exactly as they are. An empty list yields null, but registerApps is only
            // reached with a non-empty one.
            if(!unknownApps.isEmpty()){
                StringBuilder sb = new StringBuilder();
                // packageNames are expecting as the form JSONArray.
                sb.append("[");
                boolean first = true;
                for(UsageFeed unknownApp : unknownApps){
                    if(first){
                        first = false;
                    }
                    else{
                        sb.append(",");
                    }
                    sb.append("\"" + unknownApp.packageName + "\"");
                }
                sb.append("]");
                return sb.toString();
            }
            return null;
        }

        /**
         * Walks the response recursively and treats every key whose value is neither an array nor
         * an object as a package name. For {"apps":[{"com.a":12},{"com.b":"7"}]} it stores
         * com.a=12 and com.b=7, because optInt converts numeric strings. A non-numeric value is
         * stored as 0. Array elements that are not objects come back as null and are skipped by
         * the null check.
         */
        private void storeIdMappings(JSONObject jsonObject){
            if(jsonObject != null){
                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    try{
                        if(jsonObject.get(key) instanceof JSONArray){
                            JSONArray subObject = jsonObject.getJSONArray(key);
                            int subObjLength = subObject.length();
                            for(int i=0; i<subObjLength; i++){
                                JSONObject object = subObject.optJSONObject(i);
                                storeIdMappings(object);
                            }
                        }
                        else if(jsonObject.get(key) instanceof JSONObject){
                            JSONObject subObject = jsonObject.optJSONObject(key);
                            storeIdMappings(subObject);
                        }
                        else{
                            System.out.println(key + " : " + jsonObject.optString(key));
                            idPackageMap.put(key, jsonObject.optInt(key));
                        }
                    }
                    catch (Throwable throwable) {
                        System.out.println(key + " : " + jsonObject.optString(key));
                        throwable.printStackTrace();
                    }
                }
            }
        }
    }
}
