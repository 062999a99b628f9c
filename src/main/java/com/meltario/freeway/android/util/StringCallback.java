/*
 * Callback that receives a single String result through onResult.
 */
package com.meltario.freeway.android.util;

public interface StringCallback
{
    public void onResult(String result);
}
