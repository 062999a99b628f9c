package com.meltario.freewaysdk.android.base;

/**
 * Type of the connected network
 */
public enum NetworkType {
    NONE,
    WWAN,
    WLAN
}
