/*
 * Lazily created singleton that reports signs of abuse to the server. Each report method builds a
 * body shaped as {token, data:{...}} from the stored auth token, logs it, and sends it through
 * postUserData, which wraps WebApiRequests.setUserdata with an AbuseReportRequest callback.
 * startCheck launches AbuseCheckTask on a new thread, and that task calls back into
 * reportParallelOrRoot. A map of flags keeps the result of each package signature check so that
 * other code can read it with getFlag. getInstance must be called first, because it sets the
 * static prefStore that every other method reads.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;

import com.d.core.app.ContextApplication;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.catalog.WebApiRequests;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbuseTracker {

	/**
	 * Set by the first getInstance call and never replaced afterwards.
	 */
	public static AbuseTracker instance;

	private static Context appContext;
	private static final String logTag= LogTags.formatMessage(LogTags.LogModule.SPON_LIB,"FreewayAbuseTracker");
	/**
	 * Shared with AbuseCheckTask, and null until getInstance has run once.
	 */
	static PreferenceStore prefStore;
	/**
	 * Keys are package names written by checkPackageMode, or any key given to putFlag. Values are
	 * Booleans.
	 */
	private Map<String, Object> flags;
	/**
	 * One-shot guard: startCheck clears it when it launches the check thread.
	 */
	boolean enabled = true;
	private AbuseTracker() {
		this.flags = new HashMap<String, Object>();
	}

	/**
	 * Only the context from the first call is stored; later calls ignore their argument and return
	 * the existing instance.
	 */
	public static AbuseTracker getInstance(Context context) {
		if (instance == null) {
			appContext = context;
			instance = new AbuseTracker();
			prefStore = Injector.get(PreferenceStore.class);
		}

		return instance;
	}
	
	/**
	 * Uses the current activity's dialog manager and the activity itself when one is showing,
	 * otherwise null for both. An InterruptedException from setUserdata is printed and not
	 * rethrown.
	 */
	private void postUserData(JSONObject userData){
		try {
			AbuseReportRequest request = new AbuseReportRequest(this, null, BaseFreewayApplicationLib.currentActivity != null?BaseFreewayApplicationLib.currentActivity.dialogManager:null,
					BaseFreewayApplicationLib.currentActivity, true);
			WebApiRequests.setUserdata(request, userData, new WebApiRequests.RequestOptions(prefStore, false, false), true);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Batches every qualifying app into one request. Null entries, empty package names and
	 * packages whose signature hash is 0 are skipped. For example, with three apps where one
	 * hashes to 0, the array holds two objects. An empty list, or one where nothing qualifies,
	 * sends nothing.
	 */
	public void reportUnsignedApps(List<AppInfo> failedList){
		if(failedList.size() > 0){
			JSONObject cData = new JSONObject();
			JSONObject setUserDataObj = new JSONObject();
			JSONArray unsignedArray = new JSONArray();
			try{
				setUserDataObj.put("token", prefStore.getString(PreferenceKey.APP_AUTH_TOKEN, true));
				setUserDataObj.put("data", cData);
				// cData and the array are attached before they are filled; org.json stores the
				// references, so entries added later still appear in the sent body.
				cData.put("unsignedApp", unsignedArray);
				for(AppInfo app : failedList){
					JSONObject currentObj;
					if(app != null ){
						String packageName = app.getPackageName();
						if(!TextUtils.isEmpty(packageName)){
							int clientSignature = AppUtils.getPackageSignatureHash(packageName);
							if(clientSignature != 0){
								currentObj = new JSONObject();
								currentObj.put("id", app.getId()); 
								currentObj.put("clientSignature",String.valueOf(clientSignature));
								currentObj.put("serverSignature", app.getSignature());
								String packageInstaller = AppUtils.getInstallerPackage(packageName, ContextApplication.getContext());
								// The installer is included only when AppUtils returns a non-empty
								// name.
								if(!TextUtils.isEmpty(packageInstaller)){
									currentObj.put("packageInstaller", packageInstaller);
								}
								// push the object to the array
								unsignedArray.put(currentObj);
							}
						}
					}
				}
				// Guards against posting a body whose unsignedApp array is empty.
				if(unsignedArray.length() > 0){
					FileLogger.logInfo(logTag, "Unsigned App Detected. Calling setUserData Api with parameters : " + setUserDataObj);
					postUserData(setUserDataObj);
				}

			}catch(JSONException ex){
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Single-package version of reportUnsignedApps. If the catalog has no app with this name, the
	 * package's flag is dropped and nothing is sent. Otherwise a one-element unsignedApp array is
	 * posted, unless the signature hash is 0.
	 */
	public void reportUnsignedApp(String packageName){
		if(!TextUtils.isEmpty(packageName)){
			CatalogManager cm = Injector.get(CatalogManager.class);
			AppInfo app = cm.findAppByName(packageName);
			if(app == null){
				removeFlag(packageName);
			}else{
				int clientSignature;
				JSONObject cData = new JSONObject();
				JSONObject setUserDataObj = new JSONObject();
				JSONArray unsignedArray = new JSONArray();
				try {
					clientSignature = AppUtils.getPackageSignatureHash(packageName);
					if (clientSignature != 0) {
						setUserDataObj.put("token", prefStore.getString(PreferenceKey.APP_AUTH_TOKEN, true));
						setUserDataObj.put("data", cData);
						cData.put("unsignedApp", unsignedArray);
						JSONObject currentObj = new JSONObject();
						currentObj.put("id", app.getId());
						currentObj.put("clientSignature", String.valueOf(clientSignature));
						currentObj.put("serverSignature", app.getSignature());
						String packageInstaller = AppUtils.getInstallerPackage(packageName, ContextApplication.getContext());
						if (!TextUtils.isEmpty(packageInstaller)) {
							currentObj.put("packageInstaller", packageInstaller);
						}
						// push the object to the array
						unsignedArray.put(currentObj);
						FileLogger.logInfo(logTag, "Unsigned App Detected for packageName : " + packageName + " calling setUserData Api with parameters : " + setUserDataObj);
						postUserData(setUserDataObj);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Uses the Play-store signing check, that is, checkPackageMode with signMode false.
	 */
	public boolean checkPackage(String packageName, String fbSignature) {
		return checkPackageMode(packageName, fbSignature,false);
	}

	/**
	 * signMode true compares the package signature with fbSignature directly; false asks whether
	 * the package is Play-store signed. Either result is cached under packageName, replacing any
	 * earlier value.
	 */
	public boolean checkPackageMode(String packageName, String fbSignature,boolean signMode) {
		boolean check=false;
		if (signMode) {
			check = AppUtils.isSignatureMatch(packageName, fbSignature);
		} else {
			check = AppUtils.isSignedByPlayStore(packageName, fbSignature);
		}

		flags.put(packageName, check);
		return check;
	}

	public void putFlag(String key, boolean val){
		flags.put(key, val);
	}

	/**
	 * Returns null for a key that was never set or was removed.
	 */
	public Object getFlag(String key){
		return this.flags.get(key);
	}

	public void removeFlag(String key){
		if(flags!=null && flags.containsKey(key))
			flags.remove(key);
	}

	/**
	 * Only checks that came out true are added to data. With both false, the request is still
	 * sent, with an empty data object.
	 */
	public void reportParallelOrRoot(boolean isParallelSpace, boolean isRootDevice){
		JSONObject cData = new JSONObject();
		JSONObject setUserDataObj = new JSONObject();
		try{
			setUserDataObj.put("token", prefStore.getString(PreferenceKey.APP_AUTH_TOKEN, true));
			setUserDataObj.put("data", cData);
			if(isParallelSpace){
				cData.put("isRunningInParallelSpace", isParallelSpace);
			}
			if(isRootDevice){
				cData.put("isRootDevice", isRootDevice);
			}
			FileLogger.logInfo(logTag, "ParallelSpace Or RootDevice Detected. Calling setUserData Api with parameters : " + setUserDataObj);
			postUserData(setUserDataObj);
		}catch(JSONException ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Unlike reportParallelOrRoot, the key is always included, even when isTampered is false.
	 */
	public void reportClockTampered(boolean isTampered){
		JSONObject cData = new JSONObject();
		JSONObject setUserDataObj = new JSONObject();
		try{
			setUserDataObj.put("token", prefStore.getString(PreferenceKey.APP_AUTH_TOKEN, true));
			setUserDataObj.put("data", cData);
			cData.put("isClockSpeedTempered", isTampered);
			FileLogger.logInfo(logTag, "Clock Speed Tempered. Calling setUserData Api with parameters : " + setUserDataObj);
			postUserData(setUserDataObj);
			
		}catch(JSONException ex){
			ex.printStackTrace();
		}

	}

	/**
	 * The check runs at most once per instance. enabled is cleared before the thread starts, so
	 * repeated calls start no second thread. Without a stored token, enabled stays true, so a
	 * later call can still start the check.
	 */
	public void startCheck(){
		if(this.enabled == true && !TextUtils.isEmpty(prefStore.getString(PreferenceKey.APP_AUTH_TOKEN))){
			this.enabled = false;
			new Thread(new AbuseCheckTask(this)).start();
		}
	}


}
