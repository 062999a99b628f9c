/*
 * Declares a single no-argument change hook.
 */
package com.meltario.vpn.control;

public interface StateListener {

    void onChanged();
}
