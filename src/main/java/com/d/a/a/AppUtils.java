/*
 * Static helpers used across the package: dumping an Intent to the log, hashing strings to hex,
 * Base64 or a long, gzip plus Base64 encoding, closing streams without throwing, and pulling a
 * host or last path segment out of a string. stableHash chains sha1Hex, toHex and hashChars, so a
 * string's SHA-1 hex digest is folded into one 64-bit value.
 */
package com.d.a.a;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

/**
 * Common functions used in multiple places.
 *
 */
public class AppUtils {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.JUTIL, "Utils");

    /**
     * Logs the action, the component and every extra as key and value through FileLogger.logError,
     * between start and end lines that name the action. All lines use the error level.
     */
    public static void logIntent(Intent intent) {
        FileLogger.logError(TAG, "Start:---------------------------------------- " + intent.getAction());
        FileLogger.logError(TAG, "action: " + intent.getAction());
        FileLogger.logError(TAG, "component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key: extras.keySet()) {
                FileLogger.logError(TAG, "key [" + key + "]: " + extras.get(key));
            }
        } else {
            FileLogger.logError(TAG, "no extras");
        }
        FileLogger.logError(TAG, "End:---------------------------------------- " + intent.getAction());
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex chars, high nibble first. Masking with 255 removes sign
     * extension, so byte -1 gives index 15 twice and "ff". Empty input gives an empty string.
     */
    public static String toHex(byte[] data) {
        final char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int j = data[i] & 255;
            chars[i * 2] = HEX_DIGITS[j >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[j & 15];
        }
        return new String(chars);
    }

    /**
     * Returns the 20-byte SHA-1 of data from offset for length bytes, or an empty array if SHA-1
     * is unavailable. A fresh MessageDigest is fetched on each call, so calls share no digest
     * state.
     */
    public static byte[] sha1(byte[] data, int offset, int length) {
        MessageDigest sha1 = null;

        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        }
        sha1.reset();

        sha1.update(data, offset, length);
        return sha1.digest();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 40 lowercase hex
     * chars.
     */
    public static String sha1Hex(final String data) {
        byte[] bytes = data.getBytes();
        return AppUtils.toHex(AppUtils.sha1(bytes, 0, bytes.length));
    }

    public static long stableHash(final String data) {
        String sha1hex = sha1Hex(data);
        return hashChars(sha1hex);
    }

    /**
     * Polynomial hash h = 31*h + c over the characters, starting from a fixed seed, in 64-bit
     * arithmetic that wraps on overflow. For the one-char string "a" the result is 31*seed + 97.
     */
    private static long hashChars(final String data) {
        long h = 1125899906842597L;
        for (int i = 0, len = data.length(); i < len; i++) {
            h = 31L * h + data.charAt(i);
        }
        return h;
    }

    /**
     * Returns true only when close succeeded. Null input returns false, and an IOException is
     * logged through FileLogger and also reported as false.
     */
    public static final boolean closeQuietly(Closeable stream) {
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (IOException e) {
            FileLogger.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Returns null for null or empty input. Otherwise returns SHA-256 over the default-charset
     * bytes, Base64 encoded with DEFAULT flags, which add line breaks to the output.
     */
    public static String sha256Base64(final String data) throws NoSuchAlgorithmException {
        String hash = null;
        if (!TextUtils.isEmpty(data)) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-256");
            sha1.update(data.getBytes());
            hash = Base64.encodeToString(sha1.digest(), Base64.DEFAULT);
        }
        return hash;
    }

    /**
     * Null or empty input is returned unchanged; otherwise the UTF-8 bytes are gzipped into memory
     * and Base64 encoded with DEFAULT flags.
     */
    public static String gzipBase64(final String data) throws IOException {
        String gzipped = data;
        if (!TextUtils.isEmpty(data)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(data.getBytes("UTF-8"));
            gos.flush();
            // close writes the gzip trailer, so it must run before baos.toByteArray or the encoded
            // data would be incomplete.
            gos.close();
            byte[] zipped = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            gzipped = new String(zipped);
        }
        return gzipped;
    }

    /**
     * Returns null for null input, for a string URI cannot parse, and for a URI with no host part,
     * such as a relative path.
     */
    public static String getHost(String url) {
        String host = null;
        if (url != null) {
            try {
                host = new URI(url).getHost();
            } catch (URISyntaxException e) {
                host = null;
            }
        }
        return host;
    }

    /**
     * Returns the text after the last slash, so "a/b/c" gives "c". Returns null when the input is
     * null or empty, has no slash, or ends with a slash, because then index equals the length.
     */
    public static String getLastPathSegment(String path) {
        String lastSegment = null;
        if (!TextUtils.isEmpty(path) && path.contains("/")) {
            int index = path.lastIndexOf("/") + 1;
            if (index >= 0 && index < path.length()) {
                lastSegment = path.substring(index);
            }
        }
        return lastSegment;
    }
}
