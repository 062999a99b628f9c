/*
 * Performs one blocking HTTP request on the calling thread and hands the body stream, status code
 * and content length to a ResponseListener. The request steps run in order: open the connection
 * with timeouts, add cookies, log the request headers, write the body, read the status and
 * response. If any step throws, the exception message becomes the body. The open connection is
 * kept so disconnect can close it from outside.
 */
package com.meltario.freeway.android.download;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.d.a.a.LogTags;
import com.d.core.net.RequestBase;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freewaysdk.android.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpFetcher {

	private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, HttpFetcher.class.getSimpleName());

    /**
     * Replaced by each request and cleared by disconnect.
     */
    private HttpURLConnection connection = null;
    private ResponseListener callback;

    public interface ResponseListener {
		public void onResponse(InputStream inputStream, int httpStatusCode, int contentLength);
    }

    /**
     * Stores the callback and issues the request without a body.
     */
    void fetch(String urlPath, String method, ResponseListener callback) {
        this.callback = callback;
        executeRequest(urlPath, method, null);
    }

    void executeRequest(String urlPath, String method, byte[] bodyContent) {
        InputStream inputStream = null;
        // Stays 500 if an exception occurs before getResponseCode returns.
        int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        int contentLength = 0;
        final Map<String, List<String>> RequestHeader = new HashMap<>();
        String errorMessage = null;
        try {

			openConnection2ShouldReturn(method, urlPath);


			setCookies(urlPath);

			// Request headers are logged before writeBody and getResponseCode, because
			// HttpURLConnection refuses to return request properties once connected.
			logHeaders(connection.getRequestProperties(), true);
			writeBody(method, bodyContent);
			statusCode = connection.getResponseCode();
			logHeaders(connection.getHeaderFields(), false);
			inputStream = connection.getInputStream();
			// getContentLength returns -1 when the header is absent or does not fit an int.
			contentLength = connection.getContentLength();
		} catch (MalformedURLException e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
		} finally {
			// On failure the error message is passed on as the response body
			if (!TextUtils.isEmpty(errorMessage)) {
				try {
					byte[] errorMessageBytes = errorMessage.getBytes("UTF-8");
					inputStream = new ByteArrayInputStream(errorMessageBytes);
					contentLength = errorMessageBytes.length;
				} catch (UnsupportedEncodingException exerror) {
					exerror.printStackTrace();
				}
			}

			// The callback runs synchronously inside executeRequest, whether the request succeeded
			// or not.
			if (callback != null) {
                Logger.debugExtra(logTag, "", "sending response data");
				callback.onResponse(inputStream, statusCode, contentLength);
			} else {
                Logger.debugExtra(logTag, "", "DownloadResponse interface is null so cannot send response");
			}
		}
    }

	private void logHeaders(Map<String, List<String>> headers, boolean isRequest) {
		final String headerType = isRequest ? "RequestHeader" : "ResponseHeader";
        Logger.debugExtra(logTag, "", "*****************  " + headerType + " **************");
		if (headers == null) {
            Logger.debugExtra(logTag, "", headerType + " map is null");
		} else {
            Logger.debugExtra(logTag, "", headerType + " count: " + headers.size());
			for (String key : headers.keySet()) {
				for (String val : headers.get(key)) {
                    Logger.debugExtra(logTag, "", "key: " + key + " val: " + val);
				}
			}
		}
        Logger.debugExtra(logTag, "", "*****************  " + headerType + " **************");
	}

    /**
     * Writes only for POST with a non-null body; fetch passes none, so requests made through it
     * send no body.
     */
    private void writeBody(String method, byte[] bodyContent) throws IOException {
        if (RequestBase.Method.POST.name().equalsIgnoreCase(method) && bodyContent != null) {
            Logger.debugExtra(logTag, "", "***************writeBodyContent*********************");
            OutputStream os = connection.getOutputStream();
            DataOutputStream writer = new DataOutputStream(os);
			writer.write(bodyContent);

			writer.flush();
			writer.close();
			os.close();
            Logger.debugExtra(logTag, "", "***************writeBodyContent*********************");
        }
    }

    /**
     * Adds the WebView cookie for the url only when AppSettings.headsUpEnabled is set; it must run
     * after the connection is opened and before it connects.
     */
    private void setCookies(String urlPath) {
        Logger.debugExtra(logTag, "", "***************setCookieToRequestHeader*********************");
        Logger.debugExtra(logTag, "", "SHOULD_SET_COOKIES_TO_REQUEST_HEADER: " + AppSettings.headsUpEnabled);

        if (AppSettings.headsUpEnabled) {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(urlPath);
            
            if (cookie != null) {
                Logger.debugExtra(logTag, "", "Cookie value => <redacted>");
                connection.setRequestProperty("Cookie", cookie);
            }
        }
        Logger.debugExtra(logTag, "", "***************setCookieToRequestHeader*********************");
	}

    private void openConnection2ShouldReturn(String requestMethodType, String urlPath) throws IOException {
        Logger.debugExtra(logTag, "", "***************openConnection*********************");
        Logger.debugExtra(logTag, "", "requestMethodType: " + requestMethodType + ", url: " + urlPath);

        URL url = new URL(urlPath);
        connection = (HttpURLConnection) url.openConnection();

        // Timeouts are in milliseconds: up to 15 seconds to connect, then up to 5 seconds for each
        // blocking read.
        connection.setReadTimeout(5000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod(requestMethodType);
        Logger.debugExtra(logTag, "", "***************openConnection*********************");
    }

    /**
     * The null check makes repeated calls harmless, e.g. one from a cancel and another after the
     * write ends.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
