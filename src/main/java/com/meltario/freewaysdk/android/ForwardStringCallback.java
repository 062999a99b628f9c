/*
 * Turns an access-token completion into a call to manager.isSessionStartedFor, passing the string
 * captured at construction.
 */
package com.meltario.freewaysdk.android;

class ForwardStringCallback implements AccessTokenCallback {
    final EligibilityManager manager;
    final String argument;

    ForwardStringCallback(EligibilityManager manager, String argument) {
        this.manager = manager;
        this.argument = argument;
    }

    @Override
    public void onComplete() {
        manager.isSessionStartedFor(this.argument);
    }
}
