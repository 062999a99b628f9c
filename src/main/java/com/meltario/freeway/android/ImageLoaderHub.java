/*
 * Observable component that, once start3 runs, gets the injected CacheManager and registers itself
 * as that manager's listener. It keeps sorted, duplicate-free sets of pending, completed and
 * failed URLs, plus a five-thread pool.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;

import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoaderHub extends Observable implements Injector.Component {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "ImageLoader");

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object.
     */
    private final Handler mainHandler = new Handler();

    private CacheManager cacheManager;

    public Set<String> pendingUrls = new TreeSet<>();

    private Set<String> completedUrls = new TreeSet<>();

    private Set<String> failedUrls = new TreeSet<>();

    private ExecutorService executor = Executors.newFixedThreadPool(5);

    @Override
    public void start3() {
        cacheManager = Injector.get(CacheManager.class);
        cacheManager.setListener(this);
    }


}
