/*
 * Keeps a list of completed campaigns whose conversion URL still has to reach the server, and
 * sends them one at a time. A send chain starts from retryAllFailed, which clears every entry's
 * retried flag and calls tryNextFailed. tryNextFailed takes the first unretried entry off the list
 * and passes it to sendConversionUrl. handleFailedCampaign or removeFailedCampaign, called with
 * isFromRetry true, then continue the chain. A per-campaign state map blocks sending a campaign
 * already IN_PROGRESS, and a scheduled RetryTask restarts the chain every five minutes while the
 * device is connected.
 */
package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.WebApiRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SponsorRewardCompletionTracker {

    protected static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "SponsorRewardCompletionTracker");

    private ScheduledExecutorService scheduler;
    private Future retryTask;

    private static SponsorRewardCompletionTracker instance = new SponsorRewardCompletionTracker();
    /**
     * Maps campaign id to send state, guarded by mapLock. An id with no entry is treated the same
     * as IDLE in sendConversionUrl.
     */
    private Map<Integer,CampaignState> campaignStates = new HashMap<Integer, CampaignState>();

    /**
     * Both locks are static while the data they guard belongs to the instance; this holds because
     * only the single eager instance exists. listLock is taken again inside nested calls, which
     * Java's reentrant monitors allow.
     */
    private static final Object listLock = new Object();
    private static final Object mapLock = new Object();

    private PreferenceStore settings = Injector.get(PreferenceStore.class);
    /**
     * Pending campaigns, guarded by listLock. Entries are unique by campaign id because every add
     * first checks contains, which uses RetryableCampaign.equals.
     */
    private List<RetryableCampaign> failureList = new ArrayList<RetryableCampaign>();

    CampaignCompletionListener listener;

    public interface CampaignCompletionListener {
        void onCampaignCompleted(CatalogData.Content campaign);
    }

    enum CampaignState {
        IDLE, IN_PROGRESS
    }

    public void setListener(CampaignCompletionListener listener) {
        this.listener = listener;
    }


    private SponsorRewardCompletionTracker() {
    }

    public static SponsorRewardCompletionTracker getInstance() {
        return instance;
    }


    public void clearFailureList() {
        synchronized(listLock) {
            if(null != failureList) {
                failureList.clear();
            }
        }
    }

    public void reset() {

        stopRetryTimer();
        clearFailureList();
    }

    public void startRetryTimer(boolean immediate) {
        stopRetryTimer();
        // After stopRetryTimer above, the scheduler is always null, so each call creates a new
        // single-thread executor.
        if (null == scheduler || scheduler.isShutdown() || scheduler.isTerminated())
            scheduler =
                    Executors.newSingleThreadScheduledExecutor();

        // Example: immediate=false waits 300000 ms (5 minutes) before the first run; either way,
        // the task then repeats every 300000 ms.
        long delayInMS = immediate ? 0 : (5 * 60 * 1000);

        retryTask = scheduler.scheduleAtFixedRate(new RetryTask(this),
                delayInMS,
                5 * 60 * 1000,
                TimeUnit.MILLISECONDS);
    }

    public void addCompletedRewards(List<CatalogData.Content> sendPartialRequestList, boolean sponsored) {
        FileLogger.logInfo(TAG, "setCompletedSponsoredRewards:: sendPartialRequestList: " + sendPartialRequestList + ", size: " + (sendPartialRequestList == null ? "null" : sendPartialRequestList.size()) + ", shouldReplaceList: " + sponsored);
        // A sponsored batch replaces the whole pending list rather than adding to it. The clear
        // happens even if the new list is null or empty.
        if (sponsored) {
            clearFailureList();
        }

        if(sendPartialRequestList != null && sendPartialRequestList.isEmpty() == false) {
            synchronized (listLock) {
                for (CatalogData.Content content : sendPartialRequestList) {
                    // Every entry is marked sponsored here, whatever the sponsored argument was.
                    RetryableCampaign retryable = new RetryableCampaign(content, true);
                    if (false == failureList.contains(retryable)) {
                        FileLogger.logInfo(TAG, "setCompletedSponsoredRewards:: Adding Campaign campaign. ID: " + content.getId());
                        failureList.add(retryable);
                    }
                }
            }
            retryAllFailed();
        }
    }

    public void startRetry() {
        startRetryTimer(false);
    }

    public void stopRetryTimer() {
        if(null != retryTask) {
            retryTask.cancel(true);
        }
        if( null != scheduler) {
            scheduler.shutdownNow();
        }
        retryTask = null;
        scheduler = null;
    }

    /**
     * Wraps a campaign with a retried flag that marks it as already attempted in the current
     * round, so tryNextFailed skips it.
     */
    static class RetryableCampaign {
        private final CatalogData.Content campaign;
        private final boolean sponsored;
        private boolean retried;

        private RetryableCampaign(CatalogData.Content campaign, boolean isSponsored){
            this.campaign = campaign;
            this.sponsored = isSponsored;
        }

        public void setRetried(boolean retried) {
            this.retried = retried;
        }

        public boolean isRetried() {
            return retried;
        }

        @Override
        public boolean equals(Object anotherObj)
        {
            if(anotherObj != null && anotherObj instanceof RetryableCampaign) {
                RetryableCampaign anotherCampaign = (RetryableCampaign) anotherObj;

                // Two wrappers are equal when both hold a campaign and their ids compare equal
                // with ==. A wrapper with a null campaign equals nothing, not even itself.
                if((this.campaign != null && anotherCampaign.campaign != null) && ((this.campaign.getId() == anotherCampaign.campaign.getId()))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Puts a failed campaign back on the list if no entry with its id is there. With isFromRetry
     * true, it is first marked retried, so the chain moves on to the next unretried entry instead
     * of picking it again. With false, the chain stops here and the entry waits for the next
     * retryAllFailed.
     */
    public void handleFailedCampaign(RetryableCampaign retryable, boolean isFromRetry){

        if(retryable != null) {

            if(isFromRetry){
                retryable.setRetried(true);
            }

            synchronized (listLock) {
                if (false == failureList.contains(retryable)) {
                    FileLogger.logInfo(TAG, "handledFailedCampaigns:: Failure list contains CamapignId: " +
                            (retryable != null ? retryable.campaign.getId() : null) +
                            ", Removing it. isFromRetry: " + isFromRetry);


                    failureList.add(retryable);
                }

                if(isFromRetry){
                    tryNextFailed(isFromRetry);
                }
            }
        }
    }

    /**
     * Does nothing unless isFromRetry is true. In that case it drops the campaign if it is still
     * listed, then continues the chain.
     */
    void removeFailedCampaign(RetryableCampaign retryable, boolean isFromRetry){

        synchronized (listLock) {
            if(isFromRetry){
                if (failureList.contains(retryable)) {
                    failureList.remove(retryable);
                }

                tryNextFailed(isFromRetry);
            }
        }

    }

    /**
     * Example: for the list [A retried, B, C], B is taken off the list and sent, while A and C
     * stay. The chain ends when no unretried entry remains, since each step removes one entry or
     * marks one retried.
     */
    private void tryNextFailed(boolean isFromRetry) {

        FileLogger.logInfo(TAG, "tryNext => isFromRetry: " +  isFromRetry);

        if(isFromRetry) {
            synchronized (listLock) {
                Iterator<RetryableCampaign> iterator = failureList.iterator();

                RetryableCampaign pandingCampaign = null;

                while (iterator.hasNext()) {
                    RetryableCampaign next = iterator.next();
                    FileLogger.logInfo(TAG, "tryNext => Campaign: " + next.campaign.getId() + ", isRetried: " + next.isRetried());
                    if (!next.isRetried()) {
                        pandingCampaign = next;
                        // Removed before sending, so the entry is off the list while its request
                        // is in flight; the failure paths re-add it.
                        iterator.remove();
                        break;
                    }
                }

                if (null != pandingCampaign){
                    sendConversionUrl(pandingCampaign, isFromRetry);
                }
            }
        }
    }

    public void retryAllFailed() {
        try {
            synchronized (listLock) {
                FileLogger.logInfo(TAG, "retryAll:: mSponsoredCompletionFailureList Size: " + (failureList != null ? failureList.size() : null));

                // Resetting every flag starts a fresh round, so campaigns that failed in an
                // earlier round are tried again.
                if (failureList != null && !failureList.isEmpty()) {
                    for (RetryableCampaign retryableCampaign : failureList) {
                        retryableCampaign.setRetried(false);
                    }

                    tryNextFailed(true);
                }
            }
        }catch(Exception e){
            // Any exception from the chain is logged and swallowed, so a RetryTask run never
            // throws and its fixed-rate schedule keeps going.
            FileLogger.logError(TAG, "retryAll:: " + e.toString());
        }

    }

    private void sendConversionUrl(RetryableCampaign retryable, final boolean isRetryRequest){

        if(retryable != null) {

            // When offline, the campaign is put back unretried and the chain stops; the next
            // retryAllFailed or RetryTask run picks it up.
            if(!ConnectivityUtil.isConnected()){
                synchronized (listLock) {
                    if (false == failureList.contains(retryable)) {
                        failureList.add(retryable);
                    }
                }
            }else {
                synchronized (listLock) {
                    if (failureList.contains(retryable)) {
                        FileLogger.logInfo(TAG, "sendConversionUrlToServer:: Failure list contains: " + retryable +
                                ", Removing it. isFromRetry: " + isRetryRequest);

                        failureList.remove(retryable);
                    }
                }

                final CatalogData.Content campaign = retryable.campaign;


                if (campaign != null) {
                    final String packageName = campaign.getFirstContentApp().getPackageName();
                    String conversionUrl = campaign.getConversionUrl();
                    String appGuid = campaign.getFirstContentApp().getPackageName();
                    final CampaignState campaignState = getCampaignState(campaign);
                    // A campaign whose state is still IN_PROGRESS is not sent again. With
                    // isRetryRequest, it goes back on the list marked retried, and the chain
                    // advances to the next entry.
                    if (campaignState != null && campaignState != CampaignState.IDLE) {
                        if (isRetryRequest) {
                            this.handleFailedCampaign(retryable, isRetryRequest);
                        }
                        return;
                    }
                    // Marked before the request is issued, so an overlapping chain sees the
                    // campaign as busy. Within this class, the mark is cleared only when the
                    // request call is interrupted.
                    setCampaignState(campaign, CampaignState.IN_PROGRESS);

                    FileLogger.logInfo(TAG, "packageName: " + packageName + ", conversionUrl " + conversionUrl + " , isSponsoredReward: " + retryable.sponsored + ", campaign: " + campaign.getId());

                    String clientAnchorTime = settings.getString(PreferenceStore.PreferenceKey.CLIENT_ANCHOR_TIME);
                    String serverAnchorTime = settings.getString(PreferenceStore.PreferenceKey.SERVER_ANCHOR_TIME);
                    String currentTime = String.valueOf(System.currentTimeMillis());

                    // Example: "...?id=7" becomes
                    // "...?id=7&clientAnchorTime=<stored>&serverAnchorTime=<stored>&clientCurrentTime=<now
                    // ms>&isUnsignedApp=true" when AppUtils.isSignedByPlayStore returns false; the
                    // URL must already hold a query string.
                    conversionUrl = conversionUrl + "&clientAnchorTime=" + clientAnchorTime + "&serverAnchorTime=" + serverAnchorTime + "&clientCurrentTime=" + currentTime + "&isUnsignedApp=" + (!AppUtils.isSignedByPlayStore(packageName, appGuid));


                    try {
                        // The reply goes to SponsoredConversionCallback, which receives this
                        // tracker, the campaign, its wrapper and the retry flag. The current
                        // activity's dialog manager is passed only when an activity exists.
                        WebApiRequests.fetchUrl(new SponsoredConversionCallback(this, null,
                                        BaseFreewayApplicationLib.currentActivity != null ? BaseFreewayApplicationLib.currentActivity.dialogManager : null,
                                        BaseFreewayApplicationLib.currentActivity,
                                        true,
                                        packageName,
                                        campaign,
                                        retryable,
                                        isRetryRequest),
                                conversionUrl,
                                new WebApiRequests.RequestOptions(settings, false, false),
                                true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupted call clears the busy mark and re-adds the campaign with
                        // isFromRetry false. The campaign is therefore not marked retried, and the
                        // chain stops until the next round.
                        removeCampaignState(campaign);
                        handleFailedCampaign(retryable, false);
                    }
                }
            }
        }
    }

    private void setCampaignState(CatalogData.Content campaign, CampaignState state) {
        if(campaign != null) {
            synchronized (mapLock) {
                this.campaignStates.put(campaign.getId(), state);
            }
        }
    }

    void removeCampaignState(CatalogData.Content campaign) {
        if(campaign != null) {
            synchronized (mapLock) {
                this.campaignStates.remove(campaign.getId());
            }
        }
    }

    private CampaignState getCampaignState(CatalogData.Content campaign) {
        synchronized (mapLock)
        {
            return campaign != null ? this.campaignStates.get(campaign.getId()) : null;
        }
    }

}
