// Stand-in for the outside hidden-string decoder. It decodes nothing: the project's hidden strings
// stay hidden, and decode() returns its input unchanged.
package com.common.codec.string;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
