package com.meltario.freeway.android;

import com.b.a.g_2;
import com.d.core.app.ContextApplication;

/**
 * launches a thread to clear the cache.
 */
final class CacheClearThread extends Thread {
    @Override
    public void run() {
        // Runs off the thread that called clearExpiredCache; the context is not checked again
        // here.
        g_2.a(ContextApplication.getContext()).h();
    }
}
