/*
 * Runnable posted to a Handler so that a pooled task's result reaches its request on that
 * handler's thread.
 */
package com.d.core.net;

class ResponsePoster implements Runnable {

    final RequestExecutor.RequestTask task;
    final Result response;

    ResponsePoster(RequestExecutor.RequestTask task, Result response) {
        this.task = task;
        this.response = response;
    }

    public void run() {
        task.request.deliverResult(response);
    }


}
