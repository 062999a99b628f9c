/*
 * Runs requests either on the caller's thread or on a fixed pool of four threads, and each run
 * goes through a new RequestAttempt. A pooled task first reports any serverTime field in its JSON
 * payload to an optional static listener. It then delivers the result through the request, on a
 * Handler's thread when one is given and otherwise on the pool thread.
 */
package com.d.core.net;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class RequestExecutor {

    private static int threadCount = 4;
    /**
     * The pool is sized from threadCount when an instance is created, so each executor owns a
     * separate four-thread pool.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(threadCount);

    /**
     * Volatile so that a listener set or cleared on one thread is seen by pool threads; all
     * executors share it.
     */
    private static volatile ServerTimeListener timeListener;

    class RequestTask<T> implements Runnable {

        final Request<T> request;

        public RequestTask(Request<T> request, Handler handler) {
            this.request = request;
            this.handler = handler;
        }

        private final Handler handler;

        public void run() {
            final Result<T> response = executeSync(request);

            // Copied to a local so that a clear between the null check and the call cannot cause a
            // NullPointerException.
            final ServerTimeListener listener = timeListener;
            if(listener != null && response != null && response.data != null && response.data.data != null)
            {
                // The parsed payload is treated as a JSONObject; the serverTime string is passed
                // along with the local clock reading taken when the response is handled.
                JSONObject jsonObject = (JSONObject) response.data.data;
                if(jsonObject != null && !jsonObject.isNull("serverTime")) {
                    String serverTime = jsonObject.optString("serverTime");
                    long localTime = System.currentTimeMillis();
                    listener.onServerTime(serverTime, localTime);
                }
            }

            // With a Handler, ResponsePoster delivers the result on that handler's thread; without
            // one, delivery happens on this pool thread.
            if (handler != null) {
                handler.post(new ResponsePoster(this, response));
            } else {
                request.deliverResult(response);
            }
        }
    }

    public <T> void submit(final Request<T> request, final Handler handler) {
        Future<?> future = executor.submit(new RequestTask<>(request, handler));
        // The Future is stored only after submit returns, so a fast task can start before
        // setFuture is called.
        request.setFuture(future);
    }

    /**
     * Blocks the calling thread and returns the result directly, with no server-time report and no
     * deliverResult call.
     */
    public <T> Result<T> execute(final Request<T> request) {
        return executeSync(request);
    }

    private <T> Result<T> executeSync(final Request<T> request) {
        return new RequestAttempt().executeRequest(request, false);
    }

    public interface ServerTimeListener {
        void onServerTime(String timeString, long currentTime);
    }

    public static void setTimeListener(ServerTimeListener timeListener) {
        RequestExecutor.timeListener = timeListener;
    }

    public static void clearTimeListener() {
        timeListener = null;
    }
}
