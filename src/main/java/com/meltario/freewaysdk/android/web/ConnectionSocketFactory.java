/*
 * Chooses and opens the socket for each request. When the request carries a proxy, it opens a
 * plain socket to the proxy and tunnels through it to the target host. Otherwise it creates a TLS
 * or plain socket, connects it directly with the shared connect and read timeouts, and checks the
 * host name. start3 must run before requests so the two dependency fields are filled from the
 * injector. A direct socket that fails during setup is closed before the error is rethrown.
 */
package com.meltario.freewaysdk.android.web;

import android.os.Build;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.net.ProxyAddress;
import com.d.core.net.Request;
import com.d.core.net.SocketHttpExecutor;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the sockets for requests, either through a tunnel socket or directly
 * with the configured connect and read timeouts.
 */
public class ConnectionSocketFactory extends SocketHttpExecutor {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
            SdkUtils.decryptHexString(""));

    private PreferenceStore configManager;
	private DomainCacheManager domainCacheManager;

	@Override
	public void start3() {
		// Fetched from the injector here rather than in a constructor, so these fields are set
		// only once start3 has been called.
		this.configManager = Injector.get(PreferenceStore.class);
		this.domainCacheManager = Injector.get(DomainCacheManager.class);
	}

	@Override
	protected Socket openSocket(URI uri, Request<?> request) throws IOException {
		Socket socket;
		
		// Proxy path: openTunnel gets the target host and port, and the connect timeout, read
		// timeout and host check further down are not applied in this branch.
		if (request.hasProxy()) {
			ProxyAddress proxy = request.getProxy();
			Socket proxySocket = new Socket(proxy.getHost(), proxy.getPort());
			socket = openTunnel(proxySocket, uri.getHost(), resolvePort(uri));
            // A null tunnel becomes an IOException, so callers get either a socket or an
            // exception.
            if (socket == null) {
            	throw new IOException("Unable to open socket");
        	}
		} else {
			boolean forceTls = false;
			// https connection
			if(Scheme.HTTPS.name().equalsIgnoreCase(uri.getScheme())){
				// The custom TLS factory is chosen only for compressed requests on API levels 16
				// to 19 inclusive; for example, SDK_INT 19 with compression gives true, and
				// SDK_INT 21 gives false.
				forceTls = request.isCompressed() && Build.VERSION.SDK_INT <= 19 && Build.VERSION.SDK_INT >= 16;
				TlsSocketFactory factory = null;
				// If the factory cannot be built, the exceptions are only logged and factory stays
				// null, so the default SSL factory is used below.
				if(forceTls){
					try {
						 factory = new TlsSocketFactory();
					} catch (KeyManagementException e) {
						Logger.printStackTrace(e);
					} catch (NoSuchAlgorithmException e) {
						Logger.printStackTrace(e);
					}
				}
				socket = factory != null ? factory.createSocket() : SSLSocketFactory.getDefault().createSocket();
				// Keep-alive is turned off on every HTTPS socket, whichever factory made it.
				socket.setKeepAlive(false);
			}else {
				// Plain HTTP takes the socket of a newly opened SocketChannel, which is still
				// unconnected here.
				socket = SocketChannel.open().socket();
			}
            try {
            // All setup runs inside this try so that any IOException or RuntimeException closes
            // the socket before being rethrown, leaving no half-open socket behind.
            this.protectSocket(request, uri, socket);
            String hostname = uri.getHost();
            Logger.debugExtra(TAG, "", "before to resolve host name: " + hostname);
            // Building the InetSocketAddress resolves the host name, which is why the two logs
            // bracket this line; an unresolved name still yields an address object and fails at
            // connect.
            InetSocketAddress socketAddress = new InetSocketAddress(hostname, this.resolvePort(uri));
    		Logger.debugExtra(TAG, "", "after resolved host name. ip: " + socketAddress.getAddress());
            socket.connect(
                    socketAddress,
                    NetworkTimeouts.getConnectTimeout());
            // The read timeout is set after connecting and governs later reads on the socket.
            socket.setSoTimeout(NetworkTimeouts.getReadTimeout());
            verifyHostName(socket, hostname);
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e;
            }
		}
		return socket;
	}

	/**
	 * Only the name of HTTPS is compared, case-insensitively, with the URI scheme; any other
	 * scheme takes the plain socket path.
	 */
	private enum Scheme {

		HTTP, HTTPS

	}
}
