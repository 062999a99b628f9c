/*
 * Common base for the app's screens. On create it takes the current network state and builds three
 * request option presets, a dialog manager and a local finish receiver; between start and stop it
 * listens for network and sponsorship changes. Each network change is compared with one static
 * last-known state shared by every instance, so the lost-connection dialog appears only on a move
 * into a disconnected state and is closed on a move into a different connected state. Permissions
 * are asked one at a time from a queue: each missing one launches a helper activity, and the
 * system result feeds back into the same queue until one granted or denied callback fires.
 */
package com.meltario.freeway.android.ui;

import com.d.a.a.ConnectivityUtil;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.LocationService;
import com.meltario.freeway.android.LocationTracker;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.PermissionManager;
import com.meltario.freeway.android.PermissionManager.Permission;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.SponsorshipStatus;
import com.meltario.freewaysdk.android.SponsorshipStatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends FragmentActivity implements
		NetworkStateListener.NetworkStateObserver, SponsorshipStatusListener {

	/**
	 * These three presets are built in onCreate from the same preference store and differ only in
	 * their two boolean flags: (false, false), (true, false) and (false, true).
	 */
	protected WebApiRequests.RequestOptions defaultRequest;
	protected WebApiRequests.RequestOptions forcedRequest;
	protected WebApiRequests.RequestOptions retryRequest;

	/**
	 * Because this is static, every activity instance reads and overwrites the same last-known
	 * state; onCreate seeds it and onNetworkStatusChanged replaces it after each comparison.
	 */
	protected static  NetworkStateListener.NetworkStateEvent networkStatus;

	private static final String TAG = LogTags
			.formatMessage(LogTags.LogModule.SPON_LIB, "BaseActivity");

	public Handler handler = new Handler();

	/**
	 * These are looked up by field initializers, so they exist when the instance is constructed,
	 * before onCreate runs.
	 */
	protected FreewaySdkManager tracker = Injector
			.get(FreewaySdkManager.class);
	protected LocationService dataService = Injector
			.get(LocationService.class);
	protected CatalogManager appConfig = Injector
			.get(CatalogManager.class);
	public PreferenceStore settings2 = Injector
			.get(PreferenceStore.class);
	protected LocationTracker featureFlags = Injector
			.get(LocationTracker.class);
	protected MetricsTracker eventLogger = Injector
			.get(MetricsTracker.class);


	public FragmentManager fragmentManager = getSupportFragmentManager();

	public static List<Fragment> fragments = new ArrayList<>();
	public DialogManager dialogManager;
	protected List<Permission> permissionList;
	/**
	 * pendingPermissions is the queue still to be checked and is consumed from the front;
	 * requestedPermissions keeps the full set of the current run so the final verdict covers all
	 * of them.
	 */
	protected List<Permission> pendingPermissions, requestedPermissions;
	public boolean initialized = false;
	/**
	 * True only for the duration of refreshResume, so onResume can tell a manual refresh from a
	 * lifecycle call.
	 */
	private boolean resuming;

	@Override
	protected void onCreate(final Bundle bundle) {
		 AppUtils.adjustLayoutScaling(this);
		networkStatus = NetworkStateListener.getNetworkState(this);
		super.onCreate(bundle);
		// Subclasses supply this list by overriding getRequiredPermissions; the base returns null,
		// which makes startPermissionRequests return at once.
		this.permissionList = getRequiredPermissions();
		b.b.a.a.d_2.a(this,new com.crashlytics.android.a_2(), new com.crashlytics.android.ndk.b_2());
		AppUtils.checkPlayServices(this);

		this.defaultRequest = new WebApiRequests.RequestOptions(settings2, false, false);
		this.forcedRequest = new WebApiRequests.RequestOptions(settings2, true, false);
		this.retryRequest = new WebApiRequests.RequestOptions(settings2, false, true);
		this.dialogManager = BaseFreewayApplicationLib.getInstance().createDialog(this);

		// Construct our Intent filter and Broadcast receiver to listen on the finish action
		IntentFilter filter = new IntentFilter("com.meltario.freeway.android.action.finish.self_freeway_2.0.roamfree");
		// Registered in onCreate and unregistered in onDestroy, so the receiver stays registered
		// even while the activity is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
	}

	private void checkBuildExpiry(){
		Date now  = new Date();
		// Date's deprecated constructor counts years from 1900 and months from 0, so these
		// arguments produce the date named in the trailing comment.
		Date expiryDate = new Date(114, 6, 31); // 31 st Jul 2014

		// Once the current time is past that date, a dialog is shown whose only button finishes
		// this activity.
		if (now.after(expiryDate)) {
			FileLogger.logInfo(TAG,"InValid Build");
			new AlertDialog.Builder(this)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					BaseActivity.this.finish();
				}
			})
			.setTitle("Build Expired")
			.setMessage("This Build has expired. Contact info@builds.example for an updated build")
			.show();
		} else {
			FileLogger.logInfo(TAG,"Valid Build");
		}
	}

	private void onResumeExtra(){
	}
	@Override
	public void onStart() {
		super.onStart();
		FileLogger.logInfo(TAG, "OnStart: Starts");

		// set up the callback with Freeway SDK
		tracker.addStatusListener(this);

		BaseFreewayApplicationLib.setCurrentActivity(this);

		// Runs the handler once with the present state before subscribing, so a change that
		// happened while the activity was stopped is still acted on. Right after onCreate, the
		// stored state usually equals the current one, so this first call changes nothing.
		onNetworkStatusChanged(NetworkStateListener.getNetworkState(this));
		NetworkStateListener.addListener(this);

		FileLogger.logInfo(TAG, "OnStart: Ends");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		NetworkStateListener.removeListener(this);
		tracker.removeStatusListener(this);
	}

	@Override
	public void onResume(){
		AppseeManager.getInstance().restartSessionIfEnabled();
		// When refreshResume drives this call, only the session restart runs; super.onResume,
		// onResumeExtra and the expiry check are skipped, so a refresh does not re-enter the
		// framework lifecycle.
		if(!resuming){
			super.onResume();
			onResumeExtra();
			// The expiry check runs unless the stored flag is false; true is passed as the
			// default.
			if (settings2.getBoolean(PreferenceStore.PreferenceKey.ENABLE_BUILD_EXPIRY, true))
				checkBuildExpiry();
		}
	}

	/**
	 * The flag is cleared right after the call, so only this nested onResume sees it.
	 */
	public void refreshResume(){
		resuming = true;
		onResume();
		resuming = false;
	}
	
	/**
	 * Returns true only when some view held focus and a hide request was sent for its window; with
	 * nothing focused there is no token to use, so it returns false.
	 */
	public boolean hideKeyboard(){
		boolean isKeyboardClosed = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();

		if(view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			isKeyboardClosed = true;
		}

		return isKeyboardClosed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hideKeyboard result doubles as the touch-consumed flag, so a touch is reported as
		// handled only when a focused view existed.
		return hideKeyboard();
	}

	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public void onNetworkStateChanged(Intent intent, NetworkStateListener.NetworkStateEvent event) {
		onNetworkStatusChanged(event);
	}

	protected void onNetworkStatusChanged(NetworkStateListener.NetworkStateEvent event) {

		FileLogger.logInfo(TAG, "***** STARTS *****");

		//check if existing event and new event are same, if yes , no need to do anything
		FileLogger.logInfo(TAG, "sNetworkStatus : " + networkStatus.getState()
				+ " Type: " + networkStatus.getType() + ", Roaming: "
				+ networkStatus.isRoaming());
		FileLogger.logInfo(TAG, "New NetworkStatus : " + event.getState()
				+ " Type: " + event.getType() + ", Roaming: "
				+ event.isRoaming());
		// Example: a stored state of CONNECTED, same type, not roaming, followed by a new
		// CONNECTED, same type, not roaming, only logs. The same event with roaming now true
		// closes dialog 508, and so does any CONNECTED event that follows a non-connected stored
		// state.
		switch (event.getState()) {
			case CONNECTED:
				FileLogger.logInfo(TAG, "Case: Connected");
				if (networkStatus.getState() == ConnectivityUtil.ConnectionState.CONNECTED
						&& networkStatus.getType() == event.getType()
						&& networkStatus.isRoaming() == event.isRoaming()) {
					FileLogger.logInfo(TAG, "Case: Connected : Nothing to do.");
					break;
				}
				dismissDialog();
				break;
			case CONNECTING:
				// CONNECTING takes no action but is still stored below, so a later NOT_CONNECTED
				// counts as a fresh loss and shows the dialog.
				FileLogger.logInfo(TAG, "Case : Connection");
				break;
			case NOT_CONNECTED:
			case NO_CONNECTION:
				FileLogger.logInfo(TAG, "Case : Not Connected || No Connection.");
				// The dialog and error report happen only on a move out of a connected or
				// connecting state. A second NOT_CONNECTED, or a NO_CONNECTION after a
				// NOT_CONNECTED, finds a disconnected stored state and stays silent.
				if (networkStatus.getState() != ConnectivityUtil.ConnectionState.NOT_CONNECTED
						&& networkStatus.getState() != ConnectivityUtil.ConnectionState.NO_CONNECTION) {
					FileLogger.logInfo(TAG, "Total Connectivity Lost");
					// 508 is the dialog id that dismissDialog closes again on reconnect.
					this.dialogManager.showOkDialog(
							getResources()
									.getString(
											R.string.dialog_no_internet_connection_heading),
							getResources()
									.getString(
											R.string.dialog_no_internet_connection_message),
							508);
					ErrorReporter
							.getInstance()
							.reportError(
									R.string.dialog_no_internet_connection_message,
									R.string.error_cause_no_network_connection);
				}

				break;
			default:
				break;
		}
		// Every path reaches this assignment, even events that changed nothing, so the next
		// comparison is always made against the latest event.
		networkStatus = event;
		FileLogger.logInfo(TAG, "Updated sNetworkStatus : "
				+ networkStatus.getState());
		FileLogger.logInfo(TAG, "***** ENDS *****");
	}

	protected void dismissDialog() {
		this.dialogManager
				.dismissDialog(508);
	}

	/**
	 * Created at construction. The same object is registered in onCreate and unregistered in
	 * onDestroy, and unregistering needs that identical instance.
	 */
	private final BroadcastReceiver finishReceiver = new FinishActivityReceiver(this);

	@Override
	public void onSponsorshipStatus(SponsorshipStatus status) {
		// The base implementation only logs the status, at error level.
		FileLogger.logError(TAG,
				" BaseActivity onStatusChange callback is called satatus result: "
						+ status);

	}

	/**
	 * Method to get the list of permission (if defined)
	 * 
	 * @return
	 */
	protected List<PermissionManager.Permission> getRequiredPermissions() {
		// Returning null here makes startPermissionRequests return at once unless a subclass
		// overrides this method.
		return null;
	}

	/**
	 * Override this to receive callbacks for permissions.
	 * 
	 * @param requestCode
	 *            the request code passed in
	 *            {@link #startPermissionRequests(int)}.
	 */
	protected void onPermissionsGranted(final int requestCode) {
		// No-op
	}

	/**
	 * Override this to receive callbacks for permissions.
	 * 
	 * @param requestCode
	 *            the request code passed in
	 *            {@link #startPermissionRequests(int)}.
	 */
	protected void onPermissionsDenied(final int requestCode) {
		// No-op
	}

	/**
	 * begin requesting a set of permissions. Permissions must be added to your
	 * manifest.xml to be requested.
	 * 
	 * @param requestCode
	 *            unique request code echoed back in your callbacks, letting you
	 *            know that this permission request was initiated by you and
	 *            should be evaluated.
	 */
	public void startPermissionRequests(final int requestCode) {
		// A null or empty list ends the call with no callback, so neither onPermissionsGranted nor
		// onPermissionsDenied fires.
		if (permissionList == null || permissionList.isEmpty()) {
			return;
		}
		// Two separate copies are made: the pending queue is drained as permissions are checked,
		// while the requested list stays whole for the final verdict.
		pendingPermissions = new ArrayList<>(permissionList);
		requestedPermissions = new ArrayList<>(pendingPermissions);
		processPermissionQueue(requestCode);
	}

	public void requestPermissions(final int requestCode,
			List<Permission> permissionList) {
		// Works like startPermissionRequests but on a list from the caller. The parameter hides
		// the field of the same name, so the field is left unchanged.
		if (permissionList == null || permissionList.isEmpty()) {
			return;
		}
		pendingPermissions = new ArrayList<>(permissionList);
		requestedPermissions = new ArrayList<>(pendingPermissions);
		processPermissionQueue(requestCode);
	}

	/**
	 * Recursive step. Example with [A, B], where A is granted and B is not: A is removed and
	 * skipped, then B is removed and its request starts. The run pauses until
	 * onRequestPermissionsResult calls back here, and with the queue now empty the verdict branch
	 * runs.
	 */
	private void processPermissionQueue(final int requestCode) {
		if (pendingPermissions != null && !pendingPermissions.isEmpty()) {
			final Permission permission = pendingPermissions.get(0);
			// A null entry is dropped without any request.
			if (permission == null) {
				pendingPermissions.remove(0);
				processPermissionQueue(requestCode);
				return;
			}

			// The entry is removed before its request starts, so the result callback continues
			// with the next entry instead of asking for this one again.
			pendingPermissions.remove(0);
			if (!PermissionManager.getInstance().isGranted(this, permission)) {
				requestPermissionViaActivity(permission, requestCode);

			} else {
				// move to next permission in the queue
				processPermissionQueue(requestCode);
			}

		} else if (requestedPermissions == null || requestedPermissions.isEmpty()) {
			// No run in progress, so there is nothing to report.
			return;
		} else if (PermissionManager.getInstance().hasAll(this,
				requestedPermissions)) {
			// The verdict is taken over the whole requested set. Clearing the set afterwards makes
			// any later call with an empty queue return without a second callback.
			onPermissionsGranted(requestCode);
			requestedPermissions.clear();
		} else {
			onPermissionsDenied(requestCode);
			requestedPermissions.clear();
		}
	}

	private void requestPermissionViaActivity(Permission permission,
			final int requestCode) {
		// A null permission launches nothing.
		if (permission != null) {
			// An implicit intent for a helper activity registered under this action. It carries
			// the enum name and the request code, and startActivityForResult uses the same code.
			Intent intent = new Intent();
			intent.setAction("com.meltario.freeway.android.ui.permission.roamfree");
			intent.putExtra("permission",
					permission.name());
			intent.putExtra("permissionRequestCode",
					requestCode);
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that are RESULT_OK and flagged isFromPermission are handled. Any other
		// result leaves the queue where it is, because the queue moves only when
		// onRequestPermissionsResult arrives.
		if (resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra("isFromPermission", false)) {
			String permissionString = data.getStringExtra("permission");
			int permRequestCode = data.getIntExtra("permissionRequestCode", -1);
			FileLogger.logInfo(TAG,"onActivityResult permission is not null "+(permissionString != null)+" , requestCode "+permRequestCode);

			// -1 is the default for a missing code, so the actual request goes to
			// PermissionManager only when both a name and a non-negative code came back.
			if (!TextUtils.isEmpty(permissionString) && permRequestCode > -1) {
				PermissionManager permMgr = PermissionManager.getInstance();
				Permission permission = permMgr.fromName(permissionString);
				permMgr.requestPermission(this, permission, permRequestCode);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		// PermissionManager is told first, then the results are tracked, then
		// processPermissionQueue makes the next request or reports the verdict.
		PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		recordPermissionResults(permissions, grantResults);

		FileLogger.logInfo(TAG, String.format("onRequestPermissions:: ResultActivity: %s, RequestCode %s, Permissions: %s, Results: %s",
				this, requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

		processPermissionQueue(requestCode);
	}

	private void recordPermissionResults(final String[] permissions, final int[] results) {
		// Null arrays, or arrays of different lengths, are skipped entirely instead of being
		// paired.
		if(permissions != null && results != null && permissions.length == results.length){
			for(int cIndx = 0; cIndx < permissions.length; cIndx++){
				Map<String, Object> eventPropMap = new HashMap<>();
				Permission permissionEnum = PermissionManager.getInstance().fromPermissionName(permissions[cIndx]);
				if(permissionEnum != null) {
					eventPropMap.put(MetricsTracker.EventParam.name.name(), permissionEnum.getPermissionName());
					// Android grant results are 0 for granted and -1 for denied, so this test maps
					// {0, -1} to approved "true" and "false".
					eventPropMap.put(MetricsTracker.EventParam.approved.name(), results[cIndx] > -1 ? "true" : "false");
					eventLogger.trackEventWithProperties(MetricsTracker.EventType.PERMISSION, eventPropMap);
				}else{
					FileLogger.logInfo(BaseActivity.TAG,"permissionEnum is null for : "+permissions[cIndx]);
				}
			}
		}
	}

}
