/*
 * Runs one request through the injected RequestBase and retries by recursion when the executor
 * throws. Each retry must pass the request's tryRetry check; once a retry is refused, the
 * outermost call turns its own exception into an ERROR result. An offline device gets the shared
 * NO_NETWORK failure at once, with no retry.
 */
package com.d.core.net;

import java.io.IOException;

import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.core.util.Injector;

class RequestAttempt {

    /**
     * A single instance is returned for every offline request, with code -1 and no data.
     */
    private static final Result failResult = new Result<>(ResultListener.Event.FAIL, -1, null, ResultListener.Error.NO_NETWORK);
    private final RequestBase httpExecutor;

    RequestAttempt() {
        httpExecutor = Injector.get(RequestBase.class);
    }

    <T> Result<T> executeRequest(final Request<T> request, boolean retried) {

        // The first attempt uses up one count too, but only a retry can be refused.
        if (!request.tryRetry() && retried) {
            return null;
        }

        // Only nested calls notify the request of a retry; the first attempt does not.
        if(retried)
            request.deliverRetry();

        Result<T> result;
        int errorCode = -1;
        try {
            // Connectivity is checked before each attempt, so going offline partway through a
            // retry chain ends it with the FAIL result instead of another exception.
            if (ConnectivityUtil.isConnected())
                result = httpExecutor.execute(request);
            else {
                request.setName(null);
                result = failResult;
            }
        } catch (final Exception e) {
            FileLogger.logException(e);
            // Each nested call uses one tryRetry; a refused one returns null, so the recursion is
            // as deep as tryRetry keeps succeeding.
            result = this.<T>executeRequest(request, true);

            if (result == null) {
                // Nested calls pass null upward, so only the outermost call (retried false) builds
                // the ERROR result, from the first exception it caught.
                if (retried) {
                    result = null;
                } else {
                    // This exact IOException message becomes status 401; any other exception keeps
                    // code -1.
                    if (e instanceof IOException && "Received authentication challenge is null".equals(e.getMessage())) {
                        errorCode = 401;
                    }
                    result = new Result<>(ResultListener.Event.ERROR, errorCode, null, e);
                }
            }
        }

        return result;
    }
}
