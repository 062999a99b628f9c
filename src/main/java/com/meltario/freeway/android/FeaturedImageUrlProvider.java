/*
 * Fetches a JSON index of featured images and picks one image URL for the device's app version and
 * operator. requestImageUrl sends the fetch; FeaturedImageRequest stores the result in
 * featuredJson, calls buildImageUrl and passes the URL to the UrlCallback. The lookup narrows from
 * country.<appVersion>.<operatorId>, to that version's _default list, to the top-level _default
 * list, choosing randomly within whichever list it finds.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.WebApiRequests;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedImageUrlProvider {

	private final String logTag = "FeaturedImageUrlDownloader";

	private final String featuredImagesUrl = "http://images.example/images.json";

	private final String baseUrl = "http://images.example/";

	private final String countryKey = "country";

	private final String defaultKey = "_default";

	/**
	 * Null until the first successful fetch; each later successful fetch replaces it.
	 */
	JSONObject featuredJson = null;

	UrlCallback listener;

	public interface  UrlCallback {
		public void onUrlReady(String url);
	}
	public void setListener(UrlCallback originalListener){
		this.listener=originalListener;
	}

	public FeaturedImageUrlProvider(){}

	// Fetches the featured image json; once it arrives the listener
	// receives the image url picked for the given locale.
	public void requestImageUrl(DownloadInfoData locale) {
		try {
			PreferenceStore prefStore = Injector.get(PreferenceStore.class);
			FeaturedImageRequest request = new FeaturedImageRequest(this, null, null, null, true, locale);
			WebApiRequests.fetchUrl(request, featuredImagesUrl, new WebApiRequests.RequestOptions(prefStore, false, false), true);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Returns null when no JSON has arrived, the locale is null, or no list yields a URL. Example:
	 * with {"country":{"5.1":{"310":["a.png","b.png"]}},"_default":["c.png"]}, appVersion "5.1"
	 * and operatorId "310" give the base URL plus a.png or b.png. Operator "999" finds no operator
	 * list and no version _default, so it falls back to c.png.
	 */
	final String buildImageUrl(DownloadInfoData locale) {
		String relativeUrl = null;
		if (featuredJson != null && locale != null) {

			if (featuredJson.has(countryKey)) {
				JSONObject countryData = featuredJson.optJSONObject(countryKey);
				JSONObject appData = countryData.optJSONObject(locale.appVersion);
				if (appData != null) {
					JSONArray listData = appData.optJSONArray(locale.operatorId);
					if (listData != null && listData.length() > 0) {
						relativeUrl = pickRandomUrl(listData);
					}

					// we could not find proper relative url for given carrier, let's pick a general one.
					if (TextUtils.isEmpty(relativeUrl)) {
						listData = appData.optJSONArray(defaultKey);
						relativeUrl = pickRandomUrl(listData);
					}
				}
			}

			// we could not find proper relative url for given country, let's pick a general one.
			if (TextUtils.isEmpty(relativeUrl)) {
				JSONArray generalList = featuredJson.optJSONArray(defaultKey);
				relativeUrl = pickRandomUrl(generalList);
			}
		}
		// The base URL is prefixed only to a non-empty relative path; null or empty is returned as
		// is.
		String tempUrl = !TextUtils.isEmpty(relativeUrl)? (baseUrl + relativeUrl) : relativeUrl;
		FileLogger.logInfo(logTag, "Returning Url :: " + tempUrl);

		return tempUrl;
	}

	/**
	 * Picks a uniform index in [0, length). A null or empty array gives null, which lets the
	 * caller fall back to the next list.
	 */
	private String pickRandomUrl(JSONArray listData) {
		if (listData != null && listData.length() > 0) {
			int dataLen = listData.length();
			int x = new Random().nextInt(dataLen);
			return (String)listData.optString(x);
		}
		return null;
	}
}
