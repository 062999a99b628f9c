/* Stand-in for the native crash-reporting kit (its real artifact is not on Maven Central): reports nothing. */
package com.crashlytics.android.ndk;

public class b_2 {
}
