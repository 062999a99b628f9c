/*
 * Drives one SDK initialization on a dedicated handler thread and reports the outcome through the
 * listener. start posts a START message, and HandlerCallback then calls initialize on that thread.
 * initialize starts the domain cache and gives up early if the returned future was cancelled.
 * Otherwise it runs the native hook and, if that succeeds, starts the eligibility check with an
 * EligibilityCallback. Each outcome posts an InitErrorNotifier to mainHandler, and RELEASE quits
 * the thread once the work has finished or been stopped. sdkInitiated, handler and
 * eligibilityManager are shared with these helper classes.
 */
package com.meltario.freewaysdk.android.web;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.EligibilityStatusListener;
import com.meltario.freewaysdk.android.SponsorshipStatus;
import com.meltario.freewaysdk.android.base.Command;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.base.SdkState;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * SDK Initializer. Runs the initialization on its own handler thread: checks
 * the native hook, then runs the eligibility check and reports the result on
 * the main thread.
 */
public class SdkInitializer {
	/**
	 * Carries the start arguments to the handler thread in Message.obj; start passes the package
	 * id and signature into the appKey and appSecret fields.
	 */
	class StartRequest {
		final String appId;
		final String appKey;
		final String appSecret;
		public StartRequest(String appId, String appKey, String appSecret) {
			this.appId = appId;
			this.appKey = appKey;
			this.appSecret = appSecret;
		}
	}

	/**
	 * Cached Command values indexed by msg.what, because messages carry only a Command ordinal.
	 */
	final static Command[] actions;
	
    /**
     * Static, so constructing a new SdkInitializer overwrites the start time used by every
     * InitErrorNotifier.
     */
    static long startTime;
    static {
		actions = Command.values();
    }
    /**
     * Callback handling the messages of the initializer thread.
     */
    private final Handler.Callback messageCallback = new HandlerCallback(this);
    /**
     * Handler of the initializer thread.
     */
    final Handler handler;
    private final HandlerThread handlerThread;
    private Handler mainHandler;
    private final Future<?> initTask;
    /**
     * Listener notified with the initialization result.
     */
    final EligibilityStatusListener callback;

    /**
     * Indicates SDK initialization is executed and completed.
     */
    boolean sdkInitiated;
    final EligibilityManager eligibilityManager;
	private DomainCacheManager domainCacheManager;

    static final String logTag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils
            .decryptHexString(""));

    private Context context;

    private final PreferenceStore sdkConfig;

    static final String classLogTag = SdkLogTags.LOG_PREFIX +
			EligibilityStatusListener.class.getSimpleName();
    
    public SdkInitializer(EligibilityStatusListener initCallback, long startTime, Context context) {
    	SdkInitializer.startTime = startTime;
    	this.context = context;
        // The thread is started before the Handler is built because getLooper waits until the
        // thread has prepared its looper.
        this.handlerThread = new HandlerThread("Sdk-Intializer");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(),
                messageCallback);
        // new Handler() binds to the looper of the thread running this constructor, so that thread
        // must have a looper, and listener results are delivered on it.
        this.mainHandler = new Handler();
        // Created once, so every call to start returns the same future.
        this.initTask = new InitFuture();
        this.callback = initCallback;
        this.eligibilityManager = Injector.get(EligibilityManager.class);
        this.sdkConfig = Injector.get(PreferenceStore.class);
        this.domainCacheManager = Injector.get(DomainCacheManager.class);
	}

	/**
	 * The request may be null for commands other than START, since only START reads msg.obj.
	 */
	public void postAction(Command action, StartRequest request){
    	Message msg = this.handler.obtainMessage();
    	msg.what = action.ordinal();
    	msg.obj = request;
		this.handler.sendMessage(msg);
    }

    public Future<?> start(String appId, String appPackageId, String appSignature){
    	postAction(Command.START, new StartRequest(appId, appPackageId, appSignature));
		return this.initTask;
    }

    /**
     * Posting through mainHandler moves the listener call off the initializer thread.
     */
    final void reportError(ErrorCode errorCode) {
    	this.mainHandler.post(new InitErrorNotifier(this, errorCode));
    }
    
    /**
     * Future returned by start; it carries no value and only tracks cancellation.
     */
    private class InitFuture implements Future<Object> {

    	private boolean cancelled;

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			Logger.errorExtra(logTag, "", "future task cancel request. mSdkInitiated = " + sdkInitiated);
			// Cancel takes effect only while sdkInitiated is false; after that it returns false
			// and sends nothing. STOP is queued behind any pending START, so initialize may still
			// see the flag and report UNKNOWN.
			if(!sdkInitiated){
				this.cancelled = true;
				handler.sendMessage(handler.obtainMessage(Command.STOP.ordinal()));
			}
			return this.cancelled;
		}

		@Override
		public boolean isCancelled() {
			return this.cancelled;
		}

		@Override
		public boolean isDone() {
			return this.cancelled;
		}

		@Override
		public Object get() {
			return null;
		}

		@Override
		public Object get(long period, TimeUnit unit) {
			return null;
		}
    }

    public void initialize(String appId, String appPackageId,
			String appSignature) {
    	// The domain cache is started on every path, including the cancelled one.
    	this.domainCacheManager.start();
        // If cancelled before completion, UNKNOWN is reported without running the hook, and the
        // STOP sent by cancel releases the thread.
        if(this.initTask.isCancelled() && !this.sdkInitiated){
        	Logger.errorExtra(SdkInitializer.logTag, "", "start=> mDriverTask object has been "
                    + "canceled during initialization. So setting SDK State to UNIITIALIZED"
                    + " and sending errorCode in afterInitialization callback as UNKNOWN");
            SdkState.setState(SdkState.SdkStateValue.UNIITIALIZED);
            reportError(ErrorCode.UNKNOWN);
        } else {
        	// Invoke hookCall() and check if hook is successful
            boolean isSdkHooked = this.hookCall();
            String message = String.format(SdkUtils.decryptHexString(""), isSdkHooked);
            Logger.debugExtra(logTag, "", message);
            // The thread is released here because no EligibilityCallback is created on this path
            // to release it.
            if (!isSdkHooked) {
                Logger.errorExtra(SdkInitializer.logTag, "",
                        "Native Call Hook failed. So setting SDK State to UNIITIALIZED and "
                                + "sending errorCode in afterInitialization callback as UNSUPPORTED_DEVICE");
                SdkState.setState(SdkState.SdkStateValue.UNIITIALIZED);
                eligibilityManager.closeWithStatus((SponsorshipStatus) null);
                handler.sendMessage(handler
                        .obtainMessage(Command.RELEASE.ordinal()));
                reportError(ErrorCode.UNSUPPORTED_DEVICE);
            } else {
            	// Run the eligibility check
                this.eligibilityManager.startEligibilityCheck(new EligibilityCallback(this), appId, appPackageId, appSignature);
            }
        }
	}

	/**
     * method to invoke native call
     */
	private native boolean hookCall();
}
