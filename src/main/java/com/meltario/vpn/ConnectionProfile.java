package com.meltario.vpn;

/**
 * Gateway to connect to: host, port, the secret sent after the connect request, and whether the
 * traffic through it is sponsored.
 */
public class ConnectionProfile {
    private final String host;
    private final String port;
    private final byte[] secret;
    private final boolean sponsored;

    public ConnectionProfile(String host, String port, byte[] secret, boolean sponsored) {
        this.host = host;
        this.port = port;
        this.secret = secret;
        this.sponsored = sponsored;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public byte[] getSecret() {
        return secret;
    }
}
