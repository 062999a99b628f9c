/*
 * Plain mutable holder for one app download's campaign, package, store and installer fields; both
 * size fields hold -1 until set.
 */
package com.meltario.freeway.android;

public class DownloadInfoData {
	public String campaignId;
	public String packageName;
	public String storeName;
	public String installerName;
	public double fileSizeMb = -1;
	public double downloadedMb = -1;
	public String appId;
	public String operatorId;
	public String appVersion;

}
