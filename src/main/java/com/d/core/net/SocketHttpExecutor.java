/*
 * Sends HTTP/1.0 requests over raw sockets and turns the bytes that come back into Result objects.
 * RequestBuilder renders the request text. openSocket connects directly, with optional TLS and VPN
 * protection, or through a proxy CONNECT tunnel. SocketConnection writes the request and reads
 * until the server closes. parseResponse splits off the header block, and the body goes to a
 * ResponseParser built from the request's cache policy. A 2xx status gives SUCCESS and anything
 * else gives FAIL NO_2XX. Any exception leaves execute unchecked and unwrapped, and elapsed times
 * are recorded on the request.
 */
package com.d.core.net;

import android.net.VpnService;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.net.cache.CacheEntry;
import com.d.core.net.cache.CachePolicy;
import com.d.core.net.cache.ResponseParser;

public class SocketHttpExecutor extends RequestBase {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.JUTIL, "SocketHttpExecutor");

    /**
     * Shared by all instances and set through setVpnService; when it is non-null, sockets for
     * cacheable requests are protected before they connect.
     */
    private static VpnService vpnService;

    /**
     * Compared case-insensitively with the URI scheme; any scheme other than HTTPS gets a plain
     * SocketChannel socket.
     */
    private enum Scheme {
        HTTPS,
    }

    @Override
    public void start3() {
        //do nothing
    }

    @Override
    public <T> Result<T> execute(final Request<T> request) {
        // Runs at the start of every attempt, including each retry that RequestAttempt makes on
        // the same request.
        request.reset();

        final Timing timing = new Timing();
        timing.startTime = System.currentTimeMillis();

        Result<T> result = null;
        Exception exception = null;

        try {
            result = sendRequest(request, timing);
        } catch (Exception e) {
            exception = e;
        }

        // responseStartTime is set only after the request was written, so times are recorded even
        // if reading fails later. Example: start 1000, response start 1050, end 1300 give
        // setBytesDone(50) and setBytesTotal(250), in milliseconds.
        if (timing.responseStartTime > 0) {
            timing.responseEndTime = System.currentTimeMillis();
            request.setBytesDone(timing.responseStartTime - timing.startTime);
            request.setBytesTotal(timing.responseEndTime - timing.responseStartTime);
        }

        // sendRequest either returns a non-null Result or throws, so a null here means an
        // exception. It is rethrown unwrapped so that RequestAttempt's catch sees the original
        // type and message.
        if (result == null)
            throw sneakyThrow(exception);

        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws E {
        // The cast to E is erased, so the throwable is thrown as it is. The RuntimeException
        // return type lets callers write throw sneakyThrow(...) to satisfy flow analysis.
        throw (E) throwable;
    }

    /**
     * Wall-clock milliseconds; a zero responseStartTime means the request was never written.
     */
    static class Timing {
        long startTime;
        long responseStartTime;
        long responseEndTime;
    }

    private <T> Result<T> sendRequest(final Request<T> request, final Timing timing) throws Exception {
        final URI uri = new URI(request.getUrl());
        // The full URL string is passed as the path, so the request line carries the absolute URL,
        // while the Host header uses only the host part.
        RequestBuilder builder = new RequestBuilder(request.getMethod(), request.getUrl(), uri.getHost(), request.getParams(), request.getBody(), request.getContentType());
        request.addHeaders(builder);
        // The request is the request line, then the headers, then a blank CRLF line, then the
        // body, all sent as a single string.
        final String req = builder.buildRequestLine() + builder.buildHeaders() + "\r\n" + builder.buildBody();

        request.setName(req);

        FileLogger.logInfo(TAG, req);
        FileLogger.logInfo(TAG, request.getParams() + "");
        SocketConnection socketConnection = null;
        byte[] response;
        try {
            // Each request opens its own connection, which is closed in the finally block whether
            // reading succeeds or fails.
            socketConnection = new SocketConnection(openSocket(uri, request));
            socketConnection.write(req);
            timing.responseStartTime = System.currentTimeMillis();
            response = socketConnection.readResponse();
        } finally {
            if (socketConnection != null)
                socketConnection.close();
        }

        final HttpResponse httpResponse = parseResponse(response);
        FileLogger.logInfo(TAG, httpResponse.toString());

        final CachePolicy<T> cacheResult = request.getCachePolicy();
        if (cacheResult == null) {
            throw new Exception("Null web response reader");
        }

        ResponseParser webResponseReader = new ResponseParser<>(cacheResult);
        CacheEntry cacheEntry = null;
        // The bytes after the header block are the body, despite the variable name. Example: a
        // 120-byte response with an 80-byte header gives 40 body bytes to the parser; an empty
        // body leaves cacheEntry null.
        final int headerOff = httpResponse.headerLength;
        final int headerLen = response.length - headerOff;
        if(headerLen > 0)
        {
            ByteArrayInputStream data = new ByteArrayInputStream(response, headerOff, headerLen);
            cacheEntry = webResponseReader.parse(data, headerLen);
        }


        // Integer division picks the status class: 204/100 is 2 and succeeds, while 301/100 is 3
        // and fails. The parsed body is attached in both cases.
        if (httpResponse.statusCode / 100 != 2) {
            return new Result<>(ResultListener.Event.FAIL, httpResponse.statusCode, cacheEntry, ResultListener.Error.NO_2XX);
        } else {
            return new Result<>(ResultListener.Event.SUCCESS, httpResponse.statusCode, cacheEntry, null);
        }
    }

    protected Socket openSocket(final URI uri, final Request<?> request) throws IOException {
        Socket socket = null;

        // Through a proxy, a plain TCP socket reaches the proxy and openTunnel always wraps the
        // tunnel in TLS, whatever the URI scheme. A null result means the tunnel header was never
        // completed and the socket is already closed.
        if (request.hasProxy()) {
            final ProxyAddress proxy = request.getProxy();
            socket = new Socket(proxy.getHost(), proxy.getPort());
            socket = openTunnel(socket, uri.getHost(), resolvePort(uri));
            if (socket == null) {
                throw new IOException("Unable to open socket");
            }
        } else {
            if (Scheme.HTTPS.name().equalsIgnoreCase(uri.getScheme())) {
                // The socket is created unconnected so that protectSocket can run before connect.
                socket = SSLSocketFactory.getSocketFactory().createSocket();
                socket.setKeepAlive(false);
            } else {
                socket = SocketChannel.open().socket();
            }

            try {
                protectSocket(request, uri, socket);
                socket.connect(new InetSocketAddress(uri.getHost(), resolvePort(uri)));
                verifyHostName(socket, uri.getHost());
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e;
            }
        }

        return socket;
    }

    protected void protectSocket(Request<?> request, URI uri, Socket socket) {
        VpnService vpnService = SocketHttpExecutor.vpnService;
        // Protection applies only when isCacheable() is true and a VpnService is set. A refused
        // protect throws IllegalStateException, which openSocket catches to close the socket.
        if((request.isCacheable()) && vpnService != null)
        {
            if(!vpnService.protect(socket))
                throw new IllegalStateException("Cannot protect the apis Socket");
            FileLogger.logInfo(TAG, "URI: "+uri+" PROTECTED SOCKET");
        }
    }

    /** A TLS socket must carry a certificate for the host it was opened to. */
    protected static void verifyHostName(final Socket socket, final String host) throws IOException {
        // Plain sockets return without any check.
        if (socket instanceof SSLSocket) {
            SSLSocketFactory.getSocketFactory().getHostnameVerifier().verify(host, (SSLSocket) socket);
        }
    }

    protected final int resolvePort(final URI uri) throws MalformedURLException {
        final int port;
        if (uri.getPort() < 0) {
            port = uri.toURL().getDefaultPort();
        } else {
            port = uri.getPort();
        }
        return port;
    }

    protected final Socket openTunnel(final Socket socket, final String host, final int port) throws IOException {
        final SocketConnection socketConnection = new SocketConnection(socket);
        final String hostPort = host + ':' + port;
        // The CONNECT request carries Host and an extra X-Tf-Access header, and it reads only up
        // to the blank line that ends the proxy's reply.
        socketConnection.write("CONNECT " + hostPort + " HTTP/1.1\r\nHost: "
                + hostPort + "\r\nX-Tf-Access: yes\r\n\r\n");
        final byte[] response = socketConnection.readHeader();
        if (response == null) {
            socketConnection.close();
            return null;
        }
        String strData = new String(response);
        // The proxy's header bytes are only logged.
        FileLogger.logInfo(TAG, strData);
        // TLS is layered over the same connected socket with autoClose true, so closing the TLS
        // socket also closes the proxy connection.
        return SSLSocketFactory.getSocketFactory().createSocket(socket, host, port, true);
    }

    private HttpResponse parseResponse(final byte[] data) throws IOException {
        int offset = 0;
        int headerLength = 0;
        // Finds the first CRLFCRLF. For "HTTP/1.0 200 OK\r\n\r\n" the match is at offset 15, so
        // headerLength is 19 and includes the blank line.
        while(offset + 3 < data.length)
        {
            if (data[offset] == '\r' && data[offset + 2] == '\r'
                    && data[offset + 1] == '\n' && data[offset + 3] == '\n') {
                headerLength = offset+4;
                break;
            }
            offset++;
        }
        if(headerLength == 0)
            throw new IOException("Invalid http header received.");

        final HttpResponse httpResponse = new HttpResponse();
        httpResponse.headerLength = headerLength;
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, headerLength);
        InputStreamReader reader = new InputStreamReader(stream);
        BufferedReader bufferedReader = new BufferedReader(reader);

        String headerLine;
        while ((headerLine = bufferedReader.readLine()) != null) {
            // The first line that contains a space is the status line, and its second token is the
            // code: "HTTP/1.0 200 OK" gives 200. A non-numeric code throws NumberFormatException
            // out of execute.
            if (TextUtils.isEmpty(httpResponse.statusLine) && headerLine.contains(" ")) {
                httpResponse.statusLine = headerLine;
                httpResponse.statusCode =
                        Integer.parseInt(headerLine.split(" ")[1]);
            } else {
                // Later lines split at the first colon only, so "Date: a:b" gives the name "Date"
                // and the value " a:b" with its leading space kept. Lines without a colon are
                // ignored.
                if (headerLine.contains(":")) {
                    final String[] parts = headerLine.split(":", 2);
                    httpResponse.headers.add(new BasicNameValuePair(parts[0], parts[1]));
                }
            }
        }

        // These are in-memory streams, so closing them does no I/O.
        closeQuietly(bufferedReader);
        closeQuietly(reader);
        closeQuietly(stream);
        return httpResponse;
    }

    private static class HttpResponse {
        private int statusCode;
        private String statusLine;
        private final List<BasicNameValuePair> headers = new ArrayList<>();
        private int headerLength;

        /**
         * Formatted for the log as headerLength, statusCode, status line, then one name:value line
         * per header.
         */
        @Override
        public String toString() {
            final StringBuilder out = new StringBuilder();
            out.append(headerLength).append(' ');
            out.append(statusCode).append(' ').append(statusLine);
            for (BasicNameValuePair header : headers) {
                out.append('\n').append(header.getName()).append(':').
                        append(header.getValue());
            }
            return out.toString();
        }
    }

    /**
     * Host and Accept-Language are always set at construction, and POST also gets Content-Length
     * and Content-Type. Later addHeader calls, such as those from request.addHeaders, can replace
     * any of these.
     */
    public static class RequestBuilder {
        private final List<BasicNameValuePair> headers;
        private final String body;
        private final String path;
        private final List<BasicNameValuePair> params;
        private final Method method;
        private final String host;

        public RequestBuilder(Method method, String path, String host, List<BasicNameValuePair> params, String body, String contentType) {
            this.method = method;
            this.path = path;
            this.host = host;
            this.params = params;
            this.body = body;

            headers = new ArrayList<>();
            addHeader(new BasicNameValuePair("Host", host));
            addHeader(new BasicNameValuePair("Accept-Language", "en-us"));
            if (this.method == Method.POST) {
                addHeader(new BasicNameValuePair("Content-Length", Integer.toString(getBodyBytes().length)));
                addHeader(new BasicNameValuePair("Content-Type", contentType));
            }
        }

        /**
         * For GET, the encoded params follow the path directly; for POST they go in the body.
         * Empty pieces are skipped, and any other method throws the checked
         * MethodNotSupportedException.
         */
        public String buildRequestLine() throws MethodNotSupportedException {
            final StringBuilder requestLine = new StringBuilder();

            if (method == Method.GET) {
                appendIfNotEmpty(requestLine, "", "GET", " ");
                appendIfNotEmpty(requestLine, "", path, "");
                appendIfNotEmpty(requestLine, "", encodeParams(params, method), "");
                appendIfNotEmpty(requestLine, " ", "HTTP/1.0", "\r\n");
            } else if (method == Method.POST) {
                appendIfNotEmpty(requestLine, "", "POST", " ");
                appendIfNotEmpty(requestLine, "", path, "");
                appendIfNotEmpty(requestLine, " ", "HTTP/1.0", "\r\n");
            } else
                throw new MethodNotSupportedException(method + " method is not supported");

            return requestLine.toString();
        }

        /**
         * Removes at most one case-insensitive match and then appends, so a replaced header moves
         * to the end. Because every header enters through this method, each name occurs at most
         * once. The break stops iterating after the removal, which would otherwise fail.
         */
        public void addHeader(BasicNameValuePair pair) {
            String name = pair.getName();
            for (BasicNameValuePair basicNameValuePair : headers) {
                if (basicNameValuePair.getName().equalsIgnoreCase(name)) {
                    headers.remove(basicNameValuePair);
                    break;
                }
            }
            headers.add(pair);
        }

        public String buildHeaders() {
            StringBuilder requestHeaders = new StringBuilder();
            for (BasicNameValuePair header : headers) {
                // A header whose value is null or empty, such as a null Content-Type, is left out
                // of the request.
                appendIfNotEmpty(requestHeaders, header.getName() + ": ", header.getValue(), "\r\n");
            }
            return requestHeaders.toString();
        }

        public String buildBody() {
            final String requestBody;
            // An explicit body takes precedence, and params are then sent nowhere for POST.
            // Without a body, only POST encodes params into the body; otherwise the body is empty.
            if (body != null) {
                requestBody = body;
            } else if (method == Method.POST && !params.isEmpty()) {
                StringBuilder bodyParams = new StringBuilder();
                appendIfNotEmpty(bodyParams, "", encodeParams(params, method), "");
                requestBody = bodyParams.toString();
            } else {
                requestBody = "";
            }
            return requestBody;
        }

        public byte[] getBodyBytes() {
            // Uses the default charset, the same one write uses, so Content-Length matches the
            // bytes actually sent.
            return buildBody().getBytes();
        }

    }

    /**
     * Records each stream it opens so that close() can close them all before the socket; the
     * 1024-byte buffer is reused across reads.
     */
    private static class SocketConnection {

        private final byte[] buffer = new byte[1024];
        private final Socket socket;
        private final List<Closeable> closeables = new ArrayList<>();

        public SocketConnection(final Socket socket) {
            this.socket = socket;
        }

        private void write(final String data) throws IOException {
            final OutputStream out = socket.getOutputStream();
            closeables.add(out);
            out.write(data.getBytes());
            out.flush();
        }

        private byte[] readResponse() throws IOException {
            final BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            closeables.add(in);

            byte[] response = null;
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                int n;
                // Reads until end of stream, so this relies on the server closing the HTTP/1.0
                // connection; the whole response is held in memory.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                response = out.toByteArray();
            } catch (final IOException e) {
                FileLogger.logException(e);
                throw e;
            } finally {
                closeQuietly(out);
            }

            return response;
        }

        private byte[] readHeader() throws IOException {
            final InputStream in = socket.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int matched = 0;
            int b;
            // Reads one byte at a time, unbuffered, so no bytes past the header are consumed
            // before TLS takes over the stream. matched counts progress through CRLFCRLF: even
            // states expect CR and odd states expect LF, and a mismatch restarts at 1 on CR or 0
            // otherwise. For example, CR LF CR CR LF CR LF ends at 4.
            while (matched < 4 && (b = in.read()) != -1) {
                out.write(b);
                matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            // Returns null if the stream ends before the full CRLFCRLF.
            return matched < 4 ? null : out.toByteArray();
        }

        /**
         * Stream failures are ignored, but an IOException from closing the socket itself
         * propagates.
         */
        public void close() throws IOException {
            for (final Closeable closeable : closeables) {
                closeQuietly(closeable);
            }
            if (socket != null) {
                socket.close();
            }
        }
    }

    public static void appendIfNotEmpty(StringBuilder builder, String start, String s, String end) {
        // A null or empty value appends nothing, including the start and end text.
        if (!TextUtils.isEmpty(s))
            builder.append(start).append(s).append(end);
    }

    /**
     * Static, so it affects every instance; passing null turns protection off.
     */
    public static void setVpnService(VpnService vpnService) {
        SocketHttpExecutor.vpnService = vpnService;
    }

}
