/*
 * Declares a package-private class with no fields, methods or behavior.
 */
package com.meltario.freewaysdk.android;

class EmptyHolder {
}
