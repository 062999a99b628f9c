/*
 * Holds client configuration as one JSON object, loaded from the preference store in start3 and
 * replaced wholesale by updateParams, which also persists it. Readers look values up by enum key
 * under a shared lock. getParam swaps empty or invalid values for per-key defaults, while
 * getParamSet splits a comma-separated value into a set and applies no defaults. start3 must run
 * before updateParams, because storage is only assigned there.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParams implements Injector.Component {
	
	private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB,
			"ConfigParamController");
	private PreferenceStore storage;
	/**
	 * Starts empty, so reads made before start3, or after a stored string fails to parse, see no
	 * keys and get defaults.
	 */
	private JSONObject params = new JSONObject();
	/**
	 * Guards the swap of params in updateParams and the reads in getParam and getParamSet.
	 */
	private final Object paramsLock = new Object();

	
	
	@Override
	public void start3() {
		storage = Injector.get(PreferenceStore.class);
		loadParams();
	}
	
	private void loadParams(){
		String data = this.storage.getString(PreferenceStore.PreferenceKey.CONFIG_PARAMS, true);
		try {
		    // An empty or missing stored string keeps the empty object; malformed JSON is printed
		    // and also leaves params unchanged.
		    if(!TextUtils.isEmpty(data)){
			params = new JSONObject(data);
			}
	} catch (JSONException e) {
		e.printStackTrace();
	}
	}

	/**
	 * Round-trips data through its string form, so params holds a freshly parsed object rather
	 * than the caller's instance. A null argument stores and persists an empty object, which
	 * clears every key.
	 */
	public void updateParams(JSONObject data){
		
		try {
        synchronized (paramsLock) {
        	String newDataStr;
        	if(data!=null){
        		newDataStr = data.toString();	        		
        	} else {
        		//clear existing
        		JSONObject json = new JSONObject();
        		newDataStr = json.toString();
        	}

			params = new JSONObject(newDataStr);
			
			// The same string is persisted, so loadParams restores exactly this set on the next
			// start3.
			storage.putString(PreferenceStore.PreferenceKey.CONFIG_PARAMS, newDataStr, true);
        } 
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * optString yields an empty string for a missing key, and applyDefault then substitutes that
	 * key's default where one exists.
	 */
	public String getParam(ParamKey key){
        synchronized (paramsLock) {
        	String str = params.optString(key.name());

        	str = applyDefault(key, str);
        	return str;
        }
	}

	/**
	 * Returns null when the value is missing or empty. Otherwise the whole string is trimmed and
	 * split on commas, but the elements are not trimmed, so "50, 80" gives {"50", " 80"}. Stored
	 * values only: dataPassNotification's default is not seen here.
	 */
	public Set<String> getParamSet(ParamKey key){

		synchronized (paramsLock) {
        	String str = params.optString(key.name());

			Set<String> set = null;

			if(!TextUtils.isEmpty(str)){
				String[] arr = str.trim().split(",");
				if(arr!=null && arr.length>0){
					set = new HashSet<String>(Arrays.asList(arr));
				}
			}

        	return set;
        }
	}

	/**
	 * Most listed keys return a fixed default only when the value is empty. Keys not listed, such
	 * as appPackagesForInvite or referringCredits, fall to the default branch and pass through, so
	 * their empty string reaches the caller.
	 */
	private String applyDefault(ParamKey key, String val){

		switch(key){

			case referralEmailSubject:

				if(TextUtils.isEmpty(val)){
					return AppUtils.getStringResource(R.string.share_message_email_subject);
				}
				break;

			case referralEmailBody:
				if(TextUtils.isEmpty(val)){
					return AppUtils.getStringResource(R.string.share_message_email_body);
				}
				break;

			case referralOtherMessage:
				if(TextUtils.isEmpty(val)){
					return AppUtils.getStringResource(R.string.share_message_for_other_apps);
				}
				break;

			case referralMsgId:

				if(TextUtils.isEmpty(val)){
					return this.defaultReferralMsgId;
				}
				break;

			// Besides an empty value, a negative or non-integer value also falls back to "4". For
			// example "-1" and "2.5" both give "4", while "0" is kept.
			case decimalSupport:

				if(TextUtils.isEmpty(val)){
					return this.defaultDecimalSupport;
				} else {
					try{
						int num = Integer.parseInt(val);
						if(num<0){
							return this.defaultDecimalSupport;
						}
					} catch (NumberFormatException e){
						FileLogger.logInfo(logTag, "Invalid number");
						e.printStackTrace();
						return this.defaultDecimalSupport;
					}
				}

				break;

			case disableClevertap:

				if(TextUtils.isEmpty(val)) {
					return this.defaultDisableClevertap;
				}

				break;
			case vzCampaignId:

				if(TextUtils.isEmpty(val)) {
					return this.defaultVzCampaignId;
				}

				break;

			// The empty-value default is built on each call from the store URL with the referral
			// query string appended.
			case standardInviteUrl:

				if(TextUtils.isEmpty(val)) {
					return getPlayStoreUrl() + this.defaultStandardInviteUrl;
				}

				break;

			case useCurrencySymbolAsPostfix:
				if(TextUtils.isEmpty(val)) {
					return this.defaultUseCurrencySymbolAsPostfix;
				}
				break;

			case isFreewayAppSponsored:
				if(TextUtils.isEmpty(val)) {
					return this.defaultIsFreewayAppSponsored;
				}
				break;

			case appsflyer:
				if(TextUtils.isEmpty(val)) {
					return this.defaultAppsflyer;
				}
				break;

			case isRoamingEnabled:
				if(TextUtils.isEmpty(val)) {
					return this.defaultIsRoamingEnabled;
				}
				break;
			// An empty value is returned as it is, so this key behaves like the default branch.
			case supportEmailAddress:
				if(TextUtils.isEmpty(val)) {
					return "";
				}
				break;

			case clevertapApiLog:
				if(TextUtils.isEmpty(val)) {
					return defaultClevertapApiLog;
				}
				break;

			case enableAppsee:
				if(TextUtils.isEmpty(val)) {
					return defaultEnableAppsee;
				}
				break;

			case isFreewayEventEnabled:
				if(TextUtils.isEmpty(val)) {
					return defaultIsFreewayEventEnabled;
				}
				break;

			// Both operator keys share one brand-dependent fallback. A non-numeric value such as
			// "abc" is logged and replaced, and the result leaves through the final return rather
			// than inside the case.
			case forceEligibleSponsoredOperator:
			case forceEligibleNonSponsoredOperator:
				if(TextUtils.isEmpty(val)) {
					val = getForceEligibleOperator();

				} else {
					try {
						Integer.parseInt(val);
					} catch (NumberFormatException e) {
						FileLogger.logInfo(logTag, "Invalid number " + val);
						val = getForceEligibleOperator();
					}
				}
				break;
			case useTemperatureInCelsius:
				if(TextUtils.isEmpty(val)) {
					return defaultUseTemperatureInCelsius;
				}
				break;
			case dataPassNotification:
				if(TextUtils.isEmpty(val)) {
					return this.defaultDataPassNotification;
				}
				break;
			case expiryTimeNotification:
				if(TextUtils.isEmpty(val)) {
					return this.defaultExpiryTimeNotification;
				}
				break;
			case promptLocationPermission:
				if(TextUtils.isEmpty(val)) {
					return this.defaultPromptLocationPermission;
				}
				break;
			case showRootDeviceWarning:
				if(TextUtils.isEmpty(val)){
					return this.defaultShowRootDeviceWarning;
				}
				break;

			default:
			return val;
		}
		return val;
	}

	private final String defaultDecimalSupport = "4";
	private final String defaultDisableClevertap = "0";
	private final String defaultReferralMsgId = "ID001";
	private final String defaultVzCampaignId = "VZ_CAMPAIGN_ID_PLACEHOLDER";
	private final String defaultPlayStoreUrl = "https://play.google.com/store/apps/details?id=com.meltario.freeway.android";
	private final String defaultStandardInviteUrl = "&referrer=utm_source%3D<APP_NAME>%26utm_medium%3D<INVITE_TYPE>%26utm_content%3D<MSG_ID>";
	private final String defaultUseCurrencySymbolAsPostfix = "false";
	private final String defaultIsFreewayAppSponsored = "true";
	private final String defaultAppsflyer = "false";
	private final String defaultIsRoamingEnabled = "false";
	private final String defaultClevertapApiLog = "false";
	private final String defaultForceEligibleOperator = String.valueOf(3006);
	private final String defaultEnableAppsee = "false";
	private final String defaultIsFreewayEventEnabled = "false";
	/**
	 * Read through getParam, these come back as the raw comma-separated string.
	 */
	private final String defaultDataPassNotification = "50,80,100";
	private final String defaultExpiryTimeNotification = "15,10,5";
	private final String defaultPromptLocationPermission = "false";
	private final String defaultUseTemperatureInCelsius = "false";
	private final String defaultShowRootDeviceWarning = "false";

	public String getPlayStoreUrl(){

		return this.defaultPlayStoreUrl;

	}

	/**
	 * The brand check runs on every call rather than being cached in a field.
	 */
	public String getForceEligibleOperator(){
		if (Brand.isSecondaryBrand()) {
			return String.valueOf(6022);
		}
		return this.defaultForceEligibleOperator;
	}



	/**
	 * Each constant's name() is the JSON key looked up in params, so renaming a constant changes
	 * which stored key it reads.
	 */
	public static enum ParamKey {

		referralEmailSubject,
		referralEmailBody,
		referralOtherMessage,
		referralMsgId,
		appPackagesForInvite,
		decimalSupport,
		runningCounterRate,
		referringCredits,
		referredCredits,
		vzCampaignId,
		standardInviteUrl,
		disableClevertap,
		useCurrencySymbolAsPostfix,
		isFreewayAppSponsored,
		appsflyer,
		isRoamingEnabled,
		supportEmailAddress,
		clevertapApiLog,
		forceEligibleSponsoredOperator,
		forceEligibleNonSponsoredOperator,
		enableAppsee,
		isFreewayEventEnabled,
		dataPassNotification,
		expiryTimeNotification,
		promptLocationPermission,
		useTemperatureInCelsius,
		showRootDeviceWarning;
		
	}

}
