package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.MetricsTracker.EventParam;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.events.MetricsTracker.NetworkKind;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.util.UnitRates;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.eligibility.VpnSettings;
import com.meltario.vpn.usage.UsageRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for tracking user session and create related 
 * session detail/summary metrics. Also interacts with the 
 * stats module to retrieve and initialize the user sessions. 
 */
public class SessionTracker implements Injector.Component {

	private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "OffersUsageSessionTracker");

	private SponsoredUsageHandler usageTracker;

	private NonSponsoredStats nonSponsoredStats;


	private String foregroundPackage = null, ownPackageName;
	/**
	 * previousUsage is the usage total captured at session start. Reports subtract it to get this
	 * session's usage.
	 */
	private long sessionStartTime = 0, previousUsage = 0;
	private boolean isSponsored = false, sponsoredSession = false, isSponsoredApp =  false ;
	private NetworkKind connectionType;
	private int campaignId = 0, appId = 0;
	private CatalogManager catalogManager;
	private PreferenceStore settings;
	private boolean shutdown = false;
	private Object lock;
	private boolean lastSponsoredState = false;
	private Context context;

	public SessionTracker(Context context){
		lock = new Object();
		this.context = context;
	}

	/**
	 * Runs for each app brought to the foreground. After shutdown() it only logs and returns.
	 */
	public void onForeground(String packageName){

		if(shutdown){
			FileLogger.logInfo(TAG, "session tracking is shutdown");
			return;
		}

		synchronized (lock) {
			// The upload request for packageName is made before the empty check, so it also runs
			// for a null or empty name.
			nonSponsoredStats.uploadForPackage(packageName);

			if(!TextUtils.isEmpty(packageName)){

				// The first foreground package opens a session without reporting anything.
				if( TextUtils.isEmpty(foregroundPackage)){

					startSession(packageName);
				}
				else if(isConnectionChanged(packageName, foregroundPackage)){

					// A change of app, network kind or sponsored state closes the current session,
					// checking for expiry, and then opens one for packageName.
					try {

						reportExpiredSession(true);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					startSession(packageName);
				}
			}
		}
	}

	/**
	 * stop true restarts the session for the current package without reporting. false reports it
	 * first, without the expiry check.
	 */
	public void onSessionChanged(boolean stop){

		if(!stop){
			try {
				reportExpiredSession(false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		startSession(foregroundPackage);
	}

	/**
	 * Classifies the current network into one of four NetworkKind values and compares it with the
	 * session's. As a side effect it updates lastSponsoredState, so a second call sees no
	 * sponsored change.
	 */
	private boolean isConnectionChanged(String packageName, String lastPackage){

		boolean connected = ConnectivityUtil.getConnectionState(context).isMetered(); 

		boolean hasAppChanged = !TextUtils.equals(lastPackage, packageName);
		NetworkKind kind;

		// The VPN counts as active if either source reports connected. The sponsored-change check
		// below uses only VpnSessionManager.
		boolean active = (VpnFacade.getConnectionState() == VpnState.CONNECTED || VpnSessionManager.getInstance().isConnected());

		if(active){

			kind = connected ? NetworkKind.WWAN_SPON : 
				NetworkKind.WLAN_SPON;
		}
		else{

			kind = connected ? NetworkKind.WWAN_NONSPON : 
				NetworkKind.WLAN_NONSPON;
		}

		boolean sponChanged = (VpnSessionManager.getInstance().isConnected() != lastSponsoredState);
		lastSponsoredState = VpnSessionManager.getInstance().isConnected();

		return sponChanged || hasAppChanged || (kind != connectionType);
	}

	/**
	 * Clears appId and campaignId before each session. The own package is tracked only while
	 * VpnSessionManager is connected; its server id text is the usage key and its server port
	 * becomes campaignId.
	 */
	private void startSession(String packageName){

		appId = 0;
		campaignId = 0;

		foregroundPackage = packageName;

		if( TextUtils.equals(packageName, ownPackageName)){

			if(VpnSessionManager.getInstance().isConnected()){

				usageTracker.ensureOfferEntry(VpnSessionManager.getInstance().getServerIdText());

				campaignId =  VpnSessionManager.getInstance().getServerPort();

				boolean connected = ConnectivityUtil.getConnectionState(context).isMetered(); 

				sessionStartTime = System.currentTimeMillis();
				connectionType = connected ? NetworkKind.WWAN_SPON : 
					NetworkKind.WLAN_SPON;

				sponsoredSession = true;

				previousUsage = usageTracker.getTotalConsumedData(VpnSessionManager.getInstance().getServerIdText());

				FileLogger.logInfo(TAG, "mIsSponsored: " + isSponsored +", isSponsoredApp: true" + 
						", mPreviousUsage: " + previousUsage + 
						", mCampaignId: " + campaignId + 
						" , mAppId: " + appId + 
						" , mForegroundPackageName: " + foregroundPackage
						);
			}
		}
		else{

			// A package counts as a VPN offer only if it is in both the host list and the category
			// map.
			boolean isFromVpn = VpnSettings.getHostList() != null &&
					VpnSettings.getHostList().contains(packageName) && 
					VpnFacade.getSessionMap() != null &&
					VpnFacade.getSessionMap().containsKey(packageName);

			if(isFromVpn){
				usageTracker.ensureOfferEntry(packageName);
				appId = ((UsageRecord) VpnFacade.getSessionMap().get(packageName)).getContentId();
				campaignId = ((UsageRecord) VpnFacade.getSessionMap().get(packageName)).getCampaignId();
			}

			// A stored history entry alone makes the app tracked, even without a VPN entry.
			boolean isFromHistory = nonSponsoredStats.hasStats(packageName);
			isSponsoredApp = isFromHistory || isFromVpn;

			if(isSponsoredApp){

				boolean connected = ConnectivityUtil.getConnectionState(context).isMetered();

				sessionStartTime = System.currentTimeMillis();
				isSponsored = VpnFacade.getConnectionState() == VpnState.CONNECTED;  

				if(isSponsored){
					connectionType = connected ? NetworkKind.WWAN_SPON : 
						NetworkKind.WLAN_SPON;
				}
				else{
					connectionType = connected ? NetworkKind.WWAN_NONSPON : 
						NetworkKind.WLAN_NONSPON;

				}

				// Sponsored counters are used only when the VPN is connected and the app has a VPN
				// entry. Otherwise the non-sponsored counters are used, and the ids come from
				// stored stats, replacing any taken from the VPN map.
				if(isSponsored && isFromVpn){  // sponsored usage
					sponsoredSession = true;
					previousUsage = usageTracker.getTotalConsumedData(packageName);
				}
				else{ // sponsored offer from history but app usage was off

					sponsoredSession = false;
					previousUsage = nonSponsoredStats.getTotalNonSponUsage(packageName);
					campaignId = nonSponsoredStats.getCampaignId(packageName);
					appId = nonSponsoredStats.getContentId(packageName);
				}

				FileLogger.logInfo(TAG, "mIsSponsored: " + isSponsored +", isSponsoredApp: " + isFromVpn + ", mPreviousUsage: " + previousUsage + 
						", mCampaignId: " + campaignId + 
						" , mAppId: " + appId + 
						" , mForegroundPackageName: " + foregroundPackage
						);
			}
		}
	}


	/**
	 * Nothing is reported for the own package, untracked apps or campaignId 0. When
	 * needToCheckExpired is false, the session is never marked expired.
	 */
	private void reportExpiredSession(boolean needToCheckExpired) throws JSONException {

		FileLogger.logInfo(TAG, "needToCheckExpired: " + needToCheckExpired);

		if(TextUtils.equals(foregroundPackage, ownPackageName) || !isSponsoredApp || campaignId == 0){
			return;
		}

		// If the campaign is not found, no session events are sent.
		Content content = catalogManager.findCampaign(campaignId, false ,false ,true);
		if(content != null){

			List<CatalogData.AppInfo> contentApps = content.getContentApps();

			boolean isCampaignExpired = false;

			if(needToCheckExpired && ( (!content.isInAppOffer() && !content.isUsageTracked() && content.isValid()) || 
					(content.isStopped()))){
				isCampaignExpired = true;
			}

			reportSessionTime(isCampaignExpired);	                     

			// A campaign-wide summary is sent only when the campaign lists more than one app.
			if(contentApps != null && contentApps.size() > 1){

				reportCampaignSession(contentApps);
			}
		}      
	}

	/**
	 * Session usage is the current total minus the start snapshot, e.g. 12,000,000 - 10,000,000 =
	 * 2,000,000 bytes. The duration is added to the store before the totals are read, so the
	 * totals include this session.
	 */
	private void reportSessionTime(boolean isCampaignExpired) throws JSONException{

		long duration = System.currentTimeMillis() - sessionStartTime;

		Map<String, Object> summaryPropertyBag = new HashMap<String, Object>();
		Map<String, Object> detailPropertyBag = new HashMap<String, Object>();

		detailPropertyBag.put(EventParam.packageName.toString(), foregroundPackage);
		detailPropertyBag.put(EventParam.campaignId.toString(), String.valueOf(campaignId));
		detailPropertyBag.put(EventParam.appId.toString(), String.valueOf(appId));
		detailPropertyBag.put(EventParam.connectionType.toString(), connectionType.name());

		summaryPropertyBag.put(EventParam.packageName.toString(), foregroundPackage);
		summaryPropertyBag.put(EventParam.campaignId.toString(), String.valueOf(campaignId));
		summaryPropertyBag.put(EventParam.appId.toString(), String.valueOf(appId));
		summaryPropertyBag.put(EventParam.connectionType.toString(), connectionType.name());

		long totalSponsoredUsage = usageTracker.getTotalConsumedData(foregroundPackage);
		long totalNonSponsoredUsage = nonSponsoredStats.getTotalNonSponUsage(foregroundPackage);
		long appUsage = 0;

		long totalDurationForConnectionType = 0;
		long totalUsageForConnectionType = 0;


		if(sponsoredSession){
			appUsage = totalSponsoredUsage - previousUsage;

			usageTracker.recordDuration(foregroundPackage, connectionType, duration);
			totalDurationForConnectionType = usageTracker.getModeDuration(foregroundPackage, connectionType);
			totalUsageForConnectionType = usageTracker.getTotalModeConsumedData(foregroundPackage, connectionType);
		}
		else{
			appUsage = totalNonSponsoredUsage - previousUsage;

			nonSponsoredStats.addNonSponsoredDuration(foregroundPackage, connectionType, duration);
			totalDurationForConnectionType = nonSponsoredStats.getNonSponDurationForType(foregroundPackage, connectionType);
			totalUsageForConnectionType = nonSponsoredStats.getNonSponUsage(foregroundPackage, connectionType);

		}

		long totalSponDuration = usageTracker.getTotalDuration(foregroundPackage);
		long totalNonSponDuration = nonSponsoredStats.getTotalNonSponDuration(foregroundPackage);

		long totalDuration = totalSponDuration + totalNonSponDuration;
		long totalUsage = totalSponsoredUsage + totalNonSponsoredUsage;

		int operatorId = settings.getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG,true);

		detailPropertyBag.put(EventParam.operatorId.toString(), String.valueOf(operatorId));
		detailPropertyBag.put(EventParam.totalDurInCurMode.toString(), totalDurationForConnectionType);
		detailPropertyBag.put(EventParam.totalUsageInCurMode.toString(), totalUsageForConnectionType);
		detailPropertyBag.put(EventParam.usage.toString(), appUsage);
		detailPropertyBag.put(EventParam.duration.toString(), duration);

		summaryPropertyBag.put(EventParam.operatorId.toString(), String.valueOf(operatorId));
		summaryPropertyBag.put(EventParam.totalCost.toString(), formatCost(totalSponsoredUsage, operatorId));
		summaryPropertyBag.put(EventParam.totalSponDur.toString(), totalSponDuration);
		summaryPropertyBag.put(EventParam.totalSponUsage.toString(), totalSponsoredUsage);
		summaryPropertyBag.put(EventParam.totalNonSponDur.toString(), totalNonSponDuration);
		summaryPropertyBag.put(EventParam.totalNonSponUsage.toString(), totalNonSponsoredUsage);
		summaryPropertyBag.put(EventParam.totalDuration.toString(), totalDuration);
		summaryPropertyBag.put(EventParam.totalUsage.toString(), totalUsage);

		MetricsTracker mTracker = Injector.get(MetricsTracker.class);

		mTracker.trackEventInternal(isCampaignExpired? EventType.APP_SESSION_TIME_DETAILED_PC : EventType.APP_SESSION_TIME_DETAILED, detailPropertyBag, TrackingOptions.Provider.All);
		mTracker.trackEventInternal(isCampaignExpired? EventType.APP_SESSION_TIME_SUMMARY_PC : EventType.APP_SESSION_TIME_SUMMARY, summaryPropertyBag, TrackingOptions.Provider.All);
	}

	/**
	 * Sums usage and duration over every app of the campaign. appId -1 marks the event as
	 * campaign-wide, and the per-mode totals use this session's sponsored flag and connectionType.
	 */
	private void reportCampaignSession(List<CatalogData.AppInfo> contentApps){

		Map<String, Object> summaryPropertyBag = new HashMap<String, Object>();

		summaryPropertyBag.put(EventParam.campaignId.toString(), String.valueOf(campaignId));
		summaryPropertyBag.put(EventParam.appId.toString(), String.valueOf(-1));
		summaryPropertyBag.put(EventParam.connectionType.toString(), connectionType.name());

		long totalSponsoredUsage = 0;
		long totalNonSponsoredUsage = 0;
		long totalSponsoredDuration = 0;
		long totalNonSponDuration = 0;
		long totalUsage = 0;
		long totalDuration = 0;
		long totalDurationForCurrentConnection = 0;
		long totalUsageForCurrentConnection = 0;

		for(CatalogData.AppInfo appInfo : contentApps){

			totalSponsoredUsage += usageTracker.getTotalConsumedData(appInfo.getPackageName());
			totalNonSponsoredUsage += nonSponsoredStats.getTotalNonSponUsage(appInfo.getPackageName());

			if(sponsoredSession){
				totalDurationForCurrentConnection += usageTracker.getModeDuration(appInfo.getPackageName(), connectionType);
				totalUsageForCurrentConnection += usageTracker.getTotalModeConsumedData(appInfo.getPackageName(), connectionType);
			}
			else{

				totalDurationForCurrentConnection += nonSponsoredStats.getNonSponDurationForType(appInfo.getPackageName(), connectionType);
				totalUsageForCurrentConnection += nonSponsoredStats.getNonSponUsage(appInfo.getPackageName(), connectionType);

			}

			totalSponsoredDuration += usageTracker.getTotalDuration(appInfo.getPackageName());
			totalNonSponDuration += nonSponsoredStats.getTotalNonSponDuration(appInfo.getPackageName());

			// Recomputed on each pass; only the value after the last app is reported.
			totalUsage = totalSponsoredUsage + totalNonSponsoredUsage;
			totalDuration = totalSponsoredDuration + totalNonSponDuration;
		}

		int operatorId = settings.getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG,true);

		summaryPropertyBag.put(EventParam.operatorId.toString(), String.valueOf(operatorId));
		summaryPropertyBag.put(EventParam.totalCost.toString(), formatCost(totalSponsoredUsage, operatorId));
		summaryPropertyBag.put(EventParam.totalSponDur.toString(), totalSponsoredDuration);
		summaryPropertyBag.put(EventParam.totalSponUsage.toString(), totalSponsoredUsage);
		summaryPropertyBag.put(EventParam.totalNonSponDur.toString(), totalNonSponDuration);
		summaryPropertyBag.put(EventParam.totalNonSponUsage.toString(), totalNonSponsoredUsage);
		summaryPropertyBag.put(EventParam.totalDurInCurMode.toString(), totalDurationForCurrentConnection);
		summaryPropertyBag.put(EventParam.totalUsageInCurMode.toString(), totalUsageForCurrentConnection);
		summaryPropertyBag.put(EventParam.totalUsage.toString(), totalUsage);
		summaryPropertyBag.put(EventParam.totalDuration.toString(), totalDuration);

		MetricsTracker mTracker = Injector.get(MetricsTracker.class);
		mTracker.trackEventInternal(EventType.CAMPAIGN_SESSION_TIME_2, summaryPropertyBag, TrackingOptions.Provider.All);

	}

	/**
	 * Looks up the rate in a JSON map of operator rates keyed by the operator id as a string. It
	 * falls back to DATA_RATE if operatorId is negative, the map is empty or unparsable, or the
	 * entry is missing or empty.
	 */
	private String formatCost(long usage, int operatorId){

		//Get operator specific data rate.
		String dataRates = settings.getString(PreferenceKey.OPERATOR_DATA_RATES,true);
		String dataRate = settings.getString(PreferenceKey.DATA_RATE,true);

		if((operatorId > -1) && !TextUtils.isEmpty(dataRates)){

			try {
				JSONObject operatorDataRateMapping = new JSONObject(dataRates);
				String operatorDataRate = operatorDataRateMapping.optString(String.valueOf(operatorId));
				dataRate = TextUtils.isEmpty(operatorDataRate) ? dataRate : operatorDataRate;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Double rate = UnitRates.parseRate(dataRate);
		// usage in megabytes
		double fUsage = (usage != 0) ? (usage/(1024.0 * 1024)) : usage;

		return AppUtils.formatNumberWithDigits(3,3,false, (rate * fUsage));
	}

	/**
	 * Creates and initialises both trackers. Stats are loaded only when an auth token is stored;
	 * otherwise start() must be called later.
	 */
	@Override
	public void start3(){

		ownPackageName = context.getPackageName(); 

		usageTracker = new SponsoredUsageHandler();
		usageTracker.init(context);

		nonSponsoredStats = new NonSponsoredStats();
		nonSponsoredStats.init(context);

		catalogManager = Injector.get(CatalogManager.class);
		settings = Injector.get(PreferenceStore.class);

		String token = settings.getString(PreferenceKey.APP_AUTH_TOKEN, true);

		if(TextUtils.isEmpty(token)){
			return;
		}

		start();
	}

	/**
	 * Loads the stored stats before clearing the shutdown flag, under the same lock that
	 * onForeground uses.
	 */
	public void start() {

		synchronized (lock) {

			usageTracker.loadStats();
			nonSponsoredStats.load();

			shutdown = false;
		}
	}

	/**
	 * After this, onForeground ignores new packages until start() runs again.
	 */
	public void shutdown(){

		synchronized (lock) {

			FileLogger.logInfo(TAG, " going to shutdown stats tracking");

			shutdown = true;

			usageTracker.unregisterListener();
			nonSponsoredStats.disable();
		}
	}

	public void updateUsage(Map<String, CatalogManager.RewardInfo> usages) {
		nonSponsoredStats.syncCampaigns(usages);
	}

	/**
	 * Web sessions always use the sponsored connection kinds and store usage under host. Duration
	 * and previousUsage come from the current app session, and non-sponsored values are always 0.
	 */
	public void reportWebSession(String host, String domain){

		try {

			long duration = System.currentTimeMillis() - sessionStartTime;

			Map<String, Object> summaryPropertyBag = new HashMap<String, Object>();
			Map<String, Object> detailPropertyBag = new HashMap<String, Object>();

			NetworkKind connectionType;

			if(ConnectivityUtil.getConnectionState(context).isMetered()){
				connectionType =  NetworkKind.WWAN_SPON;
			}
			else{
				connectionType = NetworkKind.WLAN_SPON;
			}

			detailPropertyBag.put(EventParam.campaignId.toString(), String.valueOf(campaignId));
			detailPropertyBag.put(EventParam.appId.toString(), String.valueOf(host));
			detailPropertyBag.put(EventParam.connectionType.toString(), connectionType.name());

			summaryPropertyBag.put(EventParam.campaignId.toString(), String.valueOf(campaignId));
			summaryPropertyBag.put(EventParam.appId.toString(), String.valueOf(host));
			summaryPropertyBag.put(EventParam.connectionType.toString(), connectionType.name());

			long totalSponsoredUsage = usageTracker.getTotalConsumedData(String.valueOf(host));
			long totalNonSponsoredUsage = 0;

			long appUsage = totalSponsoredUsage - previousUsage;

			usageTracker.recordDuration(String.valueOf(host), connectionType, duration);
			long totalDurationForConnectionType = usageTracker.getModeDuration(String.valueOf(host), connectionType);
			long totalUsageForConnectionType = usageTracker.getTotalModeConsumedData(String.valueOf(host), connectionType);

			long totalSponDuration = usageTracker.getTotalDuration(String.valueOf(host));

			long totalDuration = totalSponDuration;
			long totalUsage = totalSponsoredUsage + totalNonSponsoredUsage;

			int operatorId = settings.getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG,true);

			if(!TextUtils.isEmpty(domain)){
				detailPropertyBag.put(EventParam.url.toString(), domain);
				summaryPropertyBag.put(EventParam.url.toString(), domain);
			}

			detailPropertyBag.put(EventParam.operatorId.toString(), String.valueOf(operatorId));
			detailPropertyBag.put(EventParam.totalDurInCurMode.toString(), totalDurationForConnectionType);
			detailPropertyBag.put(EventParam.totalUsageInCurMode.toString(), totalUsageForConnectionType);
			detailPropertyBag.put(EventParam.usage.toString(), appUsage);
			detailPropertyBag.put(EventParam.duration.toString(), duration);

			summaryPropertyBag.put(EventParam.totalCost.toString(), formatCost(totalSponsoredUsage, operatorId));
			summaryPropertyBag.put(EventParam.totalNonSponDur.toString(), 0L);
			summaryPropertyBag.put(EventParam.totalNonSponUsage.toString(), totalNonSponsoredUsage);
			summaryPropertyBag.put(EventParam.operatorId.toString(), String.valueOf(operatorId));
			summaryPropertyBag.put(EventParam.totalSponDur.toString(), totalSponDuration);
			summaryPropertyBag.put(EventParam.totalSponUsage.toString(), totalSponsoredUsage);
			summaryPropertyBag.put(EventParam.totalDuration.toString(), totalDuration);
			summaryPropertyBag.put(EventParam.totalUsage.toString(), totalUsage);

			MetricsTracker mTracker = Injector.get(MetricsTracker.class);

			mTracker.trackEventInternal(EventType.WEB_SESSION_DETAIL, detailPropertyBag, TrackingOptions.Provider.All);
			mTracker.trackEventInternal(EventType.WEB_SESSION_SUMMERY, summaryPropertyBag, TrackingOptions.Provider.All);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}  
}
