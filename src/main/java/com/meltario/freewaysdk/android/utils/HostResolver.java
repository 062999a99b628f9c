package com.meltario.freewaysdk.android.utils;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.base.DomainCacheManager;

import java.net.InetAddress;

/**
 * Resolves the API and proxy hosts for the domain cache.
 */
public class HostResolver {

    /**
     * A host given with its port ("host:port") is resolved without it.
     *
     * @return the host's first address, or null when it does not resolve.
     */
    public static String resolveIp(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            host = host.substring(0, host.indexOf(':'));
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    public static String resolveIp(String host, DomainCacheManager.SERVER_TYPE type) {
        return resolveIp(host);
    }
}
