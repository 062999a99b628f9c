package com.meltario.vpn.control;

/**
 * Initialization State Manager
 */
public class InitializationStateManager {

    private static final String TAG =
        com.d.a.a.LogTags.formatMessage(com.d.a.a.LogTags.LogModule.VPN_LIB, "InitializationStateManager");

    /**
     * Starts UNINITIALIZED and changes only through setState.
     */
    private static InitializationState state = InitializationState.UNINITIALIZED;

    /**
     * Sets the initialization state
     *
     * @param newState new state
     */
    public static void setState(final InitializationState newState) {
        // No transition check is made; any state may be set from any other.
        state = newState;
    }

    /**
     * Checks validity of the request
     *
     * @param request request type to check against current initialization state
     * @return {@link ResultCode#NONE} implies no error
     */
    public static ResultCode checkRequest(final RequestType request) {
        com.d.a.a.FileLogger.logInfo(TAG, "Request State = " + request);
        com.d.a.a.FileLogger.logInfo(TAG, "Current Initialization State = " + state);

        // All current RequestType values have a case. A new value without one makes this method
        // return null.
        ResultCode result = null;

        switch (request) {
            case CLOSE:
                result = (state == InitializationState.INITIALIZED) ?
                    ResultCode.NONE : ResultCode.INVALID_STATE;
                break;

            // Like CLOSE, these are accepted only when INITIALIZED, so both INITIALIZING and
            // UNINITIALIZING reject them.
            case FORCE_ELIGIBLE:
            case USE_SQUID:
            case STATS_COLLECTOR:
            case STATS_UPLOADER:
                result = (state == InitializationState.INITIALIZED) ?
                    ResultCode.NONE : ResultCode.INVALID_STATE;
                break;

            // Pre-initialization settings, rejected once initialization has begun.
            case INIT:
            case ADD_PACKET_LENGTH:
            case API_ENDPOINT:
            case LOLLIPOP_OS:
                result = (state == InitializationState.UNINITIALIZED) ?
                    ResultCode.NONE : ResultCode.INVALID_STATE;
                break;

            // Accepted in every state.
            case UID_MAP:
            case VPN_SERVER_IP:
            case VPN_SERVER_PORT:
            case VPN_SERVER_SECRET:
            case PER_APP_META_DATA_ACTIVE:
            case SET_AUTH_TOKEN_HANDLER:
            case REMOVE_AUTH_TOKEN_HANDLER:
            case LOG_LEVEL:
            case ROAMING_ALLOWED:
            case SHOULD_COLLECT_NON_SPONSORED_STATS:
                result = ResultCode.NONE;
                break;
        }

        return result;
    }

    /**
     * Request types checked against the initialization state
     */
    public enum RequestType {

        /**
         * Request to initialize
         */
        INIT,

        /**
         * Request to de-initialize
         */
        CLOSE,

        /**
         * to set UID map
         */
        UID_MAP,

        /**
         * Force eligibility for the VPN user
         */
        FORCE_ELIGIBLE,

        /**
         * Use squid packet processor or not
         */
        USE_SQUID,

        /**
         * Stats collector
         */
        STATS_COLLECTOR,

        /**
         * Stats uploader
         */
        STATS_UPLOADER,

        /**
         * Whether collect per app meta data or not
         */
        PER_APP_META_DATA_ACTIVE,

        /**
         * Api endpoint
         */
        API_ENDPOINT,

        /**
         * Add packet length or not
         */
        ADD_PACKET_LENGTH,

        /***
         * Sets the authentication token handler
         */
        SET_AUTH_TOKEN_HANDLER,

        /**
         * Removes the authentication token handler
         */
        REMOVE_AUTH_TOKEN_HANDLER,

        /**
         * Sets the log level
         */
        LOG_LEVEL,

        ROAMING_ALLOWED,

        SHOULD_COLLECT_NON_SPONSORED_STATS,

        VPN_SERVER_IP,
        VPN_SERVER_PORT,
        VPN_SERVER_SECRET,

        LOLLIPOP_OS
    }

    /**
     * Represents initial state of the library
     */
    public enum InitializationState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        UNINITIALIZING
    }
}
