/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.d.core.net;

class Placeholder {}
