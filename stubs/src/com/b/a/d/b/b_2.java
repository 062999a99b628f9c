/* Stand-in for the image loader's disk cache strategy (obfuscated name). */
package com.b.a.d.b;

public enum b_2 {
    ALL, NONE, SOURCE, RESULT
}
