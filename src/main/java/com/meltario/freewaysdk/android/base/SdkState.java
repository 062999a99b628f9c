package com.meltario.freewaysdk.android.base;

import com.meltario.freewaysdk.android.ErrorCode;

/**
 * Life cycle state of the SDK and the operations each state allows.
 */
public class SdkState {

    public enum SdkStateValue {
        UNIITIALIZED,
        INITIALIZING,
        INITIALIZED,
        START_SPONSORSHIP,
        STOP_SPONSORSHIP
    }

    public enum StateOp {
        INITIALIZE,
        CLOSE,
        START_SPONSORSHIP,
        STOP_SPONSORSHIP,
        REGISTER,
        FORCE_ELIGIBLE,
        FORCE_ROAMING,
        SIMULATION,
        USER_STATE
    }

    private static volatile SdkStateValue state = SdkStateValue.UNIITIALIZED;

    /**
     * Settings and initialization are only taken before the SDK starts; sponsorship starts from
     * an initialized or stopped session and stops a started one; the rest need a ready SDK.
     */
    public static ErrorCode checkState(StateOp op) {
        boolean allowed;
        switch (op) {
            case INITIALIZE:
                allowed = state == SdkStateValue.UNIITIALIZED;
                break;
            case CLOSE:
                allowed = isActive();
                break;
            case START_SPONSORSHIP:
                allowed = state == SdkStateValue.INITIALIZED || state == SdkStateValue.STOP_SPONSORSHIP;
                break;
            case STOP_SPONSORSHIP:
                allowed = state == SdkStateValue.START_SPONSORSHIP;
                break;
            default:
                allowed = isReady();
                break;
        }
        return allowed ? ErrorCode.NONE : ErrorCode.INVALID_STATE;
    }

    public static void setState(SdkStateValue value) {
        state = value;
    }

    public static SdkStateValue getState() {
        return state;
    }

    public static boolean isReady() {
        return state == SdkStateValue.INITIALIZED || state == SdkStateValue.START_SPONSORSHIP
                || state == SdkStateValue.STOP_SPONSORSHIP;
    }

    public static boolean isActive() {
        return state != SdkStateValue.UNIITIALIZED;
    }
}
