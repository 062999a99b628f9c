/*
 * Declares a single no-argument completion hook.
 */
package com.meltario.vpn.control;

public interface Callback {

    void onComplete();
}
