/*
 * Looks up the device's public IP address with a plain HTTP GET and keeps the last successful
 * answer in a static cache. fetchPublicIpAsync checks the volatile inProgress flag and hands the
 * work to IpFetchTask on a new thread, which calls fetchPublicIp and then clears the flag.
 * fetchPublicIp can also be called directly and blocks the caller. getCachedIp returns whatever
 * the last 200 response held, or null before any success.
 */
package com.meltario.freewaysdk.android.utils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PublicIpFetcher {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
            "NetworkUtils");
    /**
     * Only overwritten on an HTTP 200 response, so a failed fetch leaves the previous value in
     * place.
     */
    private static String cachedIp = null;
    static volatile boolean inProgress;

    public static void fetchPublicIpAsync() {
        if (inProgress) {
            FileLogger.logInfo(TAG, "getMyPublicIp=> Already in Progress.");
            return;
        }

        // Set before the thread starts so that calls made meanwhile return early; IpFetchTask
        // clears it once the fetch finishes.
        inProgress = true;
        Thread thread = new Thread(new IpFetchTask());
        thread.start();
    }

    public static String getCachedIp() {
        return cachedIp;
    }

    public static String fetchPublicIp() {
        String strIp = null;

        try {
            URL url = new URL("http://whatismyip.akamai.com");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Three-second connect and read timeouts limit how long the calling thread can block.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                strIp = readStream(inputStream);
                cachedIp = strIp;
            }
            // Non-200 responses are still logged, with a null IP and the status code.
            FileLogger.logInfo(TAG, "hitGetMyIpUrl=> my public ip: " + strIp +
            " , HttpStatus Code --> " + connection.getResponseCode());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null on any non-200 status or on any exception.
        return strIp;
    }

    /**
     * Joins all lines with no separator, so line breaks are dropped; returns null if reading
     * throws.
     */
    private static String readStream(InputStream is) {
        String output = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            output = sb.toString();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }
}
