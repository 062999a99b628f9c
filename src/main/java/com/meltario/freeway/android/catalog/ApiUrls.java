/*
 * Builds the base address for web API calls. getApiUrl uses the endpoint stored in settings, falls
 * back to a host picked by production mode when that is empty, and appends the v2 or v3 path.
 * getScheme supplies the prefix separately, so callers join scheme, base URL and operation name.
 * The static secure flag is shared process-wide and set through setSecure.
 */
package com.meltario.freeway.android.catalog;

import android.text.TextUtils;

import com.meltario.freeway.android.EnvironmentMode;
import com.meltario.freeway.android.PreferenceStore;

public class ApiUrls {

	/**
	 * Read only by getScheme, and only for external requests.
	 */
	private static boolean secure = true;

	public static String getApiUrl(final PreferenceStore settings, boolean v3) {
		String domain = settings.getString(PreferenceStore.PreferenceKey.FREEWAY_API_ENDPOINT, true);
		if(TextUtils.isEmpty(domain)){
			domain = getHost(settings);
		}
		if(v3){
			return domain + getVersion3Path();
		}
		return domain + getVersion2Path();
	}

	public static String getApiUrlDefault(final PreferenceStore settings) {
		return getApiUrl(settings, false);
	}

	public static String getHost(final PreferenceStore settings) {
		return EnvironmentMode.isProduction() ? "live.service.example" : "staging.service.example";
	}

	public static String getVersion2Path(){
		return "/scspsd/v2/";
	}

	public static String getVersion3Path(){
		return "/scspsd/v3/";
	}

	// Non-external requests always use plain http
	public static String getScheme(final boolean external) {
		return external ? secure ? "https://" : "http://" : "http://";
	}

	public static void setSecure(boolean secure) {
		ApiUrls.secure = secure;
	}

}
