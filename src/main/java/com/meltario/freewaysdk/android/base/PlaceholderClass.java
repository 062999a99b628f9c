/*
 * Declares an empty package-private class with no members.
 */
package com.meltario.freewaysdk.android.base;

class PlaceholderClass {
}
