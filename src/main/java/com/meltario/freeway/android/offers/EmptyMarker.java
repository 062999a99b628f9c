/*
 * Declares a package-private class with no fields or methods.
 */
package com.meltario.freeway.android.offers;

class EmptyMarker {
}
