/* Stand-in for the crash-reporting kit (its real artifact is not on Maven Central): reports nothing. */
package com.crashlytics.android;

public class a_2 {
}
