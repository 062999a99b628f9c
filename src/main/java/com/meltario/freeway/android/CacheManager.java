/*
 * Sets up an in-memory LruCache component for the Injector. The constructor creates an empty
 * sorted key set and a five-thread pool, and start3 creates the cache, so the cache is null until
 * start3 runs. An ImageLoaderHub listener can be attached at any time.
 */
package com.meltario.freeway.android;

import android.support.v4.util.LruCache;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory cache sized to an eighth of the available heap
 */
public class CacheManager implements Injector.Component{
    private final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "CacheManager");
    private LruCache<String, Object> memoryCache;
    private ImageLoaderHub listener;

    /**
     * maxMemory is in bytes, so this is the heap limit in kilobytes. With a 256 MB limit it is
     * 262144, and cacheSize is 32768.
     */
    private final int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private final int cacheSize = maxCacheSize / 8;
    public Set<String> keys ;
    private  ExecutorService executor;

    public CacheManager () {

        keys = new TreeSet<>();
        executor = Executors.newFixedThreadPool(5);
    }
    @Override
    public void start3() {
        memoryCache = new LruCache<>(cacheSize);

    }
    public void setListener(ImageLoaderHub listener) {
        this.listener = listener;
    }

}
