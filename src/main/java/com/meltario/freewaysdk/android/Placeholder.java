/*
 * Empty package-private class with no members and no behavior.
 */
package com.meltario.freewaysdk.android;

class Placeholder {
}
