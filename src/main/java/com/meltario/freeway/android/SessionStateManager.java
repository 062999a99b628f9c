/*
 * Tracks whether the user session was last reported as started or stopped, and sends a change only
 * when the requested state differs. setSessionState records the new state and applies it as a
 * session parameter through Session.applyParameters. If that succeeds, it posts the state to the
 * server, and SessionStateCallback handles the reply. The state starts as null, and the
 * synchronized setter serialises updates.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.Session;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class SessionStateManager {
    static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, SessionStateManager.class.getSimpleName());

    enum SessionState {
        START,
        STOP
    }

    private SessionState state;
    private PreferenceStore settings;

    public SessionStateManager(PreferenceStore settings) {
        this.settings = settings;
    }

    /**
     * Example: before any set, both true and false report a change. After setSessionState(true)
     * succeeds, isStateChanged(true) is false, and after an initial unreported STOP,
     * isStateChanged(false) is false too.
     */
    public boolean isStateChanged(boolean setState) {
        SessionState aState = setState ? SessionState.START : SessionState.STOP;
        return state == null || state != aState;
    }

    public synchronized ErrorCode setSessionState(boolean setState, boolean retryOnUnauthorized) {
        ErrorCode _errorCode = ErrorCode.NONE;
        SessionState aSetSessionState = setState ? SessionState.START : SessionState.STOP;
        SessionState previousState = state;
        FileLogger.logInfo(TAG, "setSessionState call. previousState: " + previousState + " , current setState: " + aSetSessionState);
        if (previousState != aSetSessionState) {
            // The new state is recorded before anything is sent. If applyParameters fails, the
            // previous state is restored so a repeated call with the same value is sent again.
            state = aSetSessionState;
            // An initial STOP without any earlier state is not reported
            if (previousState == null && aSetSessionState == SessionState.STOP) return _errorCode;
            FileLogger.logInfo(TAG, "setSessionState call with state: " + aSetSessionState);
            ArrayList<BasicNameValuePair> parameters = new ArrayList<>();
            // The parameter carries the boolean as text, "true" or "false", while the request
            // below sends the enum name, START or STOP.
            parameters.add(new BasicNameValuePair("UserSessionState", String.valueOf(setState)));
            _errorCode = Session.applyParameters(parameters);
            if (_errorCode != ErrorCode.NONE) {
                state = previousState;
                return _errorCode;
            }
            // Runs only after the parameter was applied. An interrupted send is printed and
            // ignored, so the state stays set and the method returns NONE.
            sendSessionState(aSetSessionState, retryOnUnauthorized);
        }
        return _errorCode;
    }

    private void sendSessionState(SessionState sessionState, boolean retryOnUnauthorized) {
        try {
            WebApiRequests.setSessionState(new SessionStateCallback(this, null, null, null, true, retryOnUnauthorized), sessionState.name(), new WebApiRequests.RequestOptions(settings, true, false), true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
