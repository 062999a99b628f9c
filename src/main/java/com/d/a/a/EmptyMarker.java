/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.d.a.a;

class EmptyMarker {
}
