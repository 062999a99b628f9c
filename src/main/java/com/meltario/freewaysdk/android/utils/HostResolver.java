package com.meltario.freewaysdk.android.utils;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.base.DomainCacheManager;

import java.net.InetAddress;

/**
 * Resolves the API and proxy hosts for the domain cache.
 */
public class HostResolver {

    /**
     * @return the host's first address, or null when it does not resolve.
     */
    public static String resolveIp(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * A CSP domain may carry its port ("host:port"); only the host is resolved.
     */
    public static String resolveIp(String host, DomainCacheManager.SERVER_TYPE type) {
        if (type == DomainCacheManager.SERVER_TYPE.CSP && host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        return resolveIp(host);
    }
}
