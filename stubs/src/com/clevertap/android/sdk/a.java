package com.clevertap.android.sdk;

/**
 * Stand-in for the CleverTap SDK's exceptions (obfuscated names): b_2 when the account metadata is
 * missing, c_2 when the app lacks a permission the SDK needs.
 */
public class a {
    public static class b_2 extends Exception {
        public b_2(String message) {
            super(message);
        }
    }

    public static class c_2 extends Exception {
        public c_2(String message) {
            super(message);
        }
    }
}
