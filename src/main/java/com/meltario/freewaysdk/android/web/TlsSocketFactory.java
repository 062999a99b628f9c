/*
 * SSLSocketFactory that builds every socket from a default-initialized TLS SSLContext. If a socket
 * is an SSLSocket that supports the configured protocol name, it narrows the enabled protocols to
 * that single name. All six createSocket overloads go through enableTlsProtocols, and the
 * cipher-suite queries are passed straight to the delegate. The constructor throws the SSLContext
 * errors, which ConnectionSocketFactory catches before falling back to the default factory.
 */
package com.meltario.freewaysdk.android.web;

import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
	private final static String logTag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
            "TLSSocketFactory");
    private SSLSocketFactory delegate;

    private final String protocol;
    {
    	this.protocol = "";
    }
    
    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make init use the platform defaults.
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTlsProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(
            String host,
            int port,
            InetAddress localHost,
            int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(
            InetAddress host,
            int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(
            InetAddress address,
            int port,
            InetAddress localAddress,
            int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTlsProtocols(Socket socket) {
        // Sockets that are null, are not SSLSocket, or lack the protocol are returned unchanged
        // and keep their default protocols.
        if (socket != null && (socket instanceof SSLSocket) && hasTlsProtocol((SSLSocket) socket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {protocol});
        }
        return socket;
    }

    /**
     * The match is exact and case-sensitive against the socket's supported protocols; the list is
     * fetched twice, once for the log.
     */
    private boolean hasTlsProtocol(SSLSocket socket) {
    	Logger.debugExtra(logTag, "",
                    "Supported Protocols: " + Arrays.toString(socket.getSupportedProtocols()));
        String[] protocols = socket.getSupportedProtocols();
        for (String p: protocols) {
            if (p.equals(protocol)) {
                return true;
            }
        }

        return false;
    }
}
