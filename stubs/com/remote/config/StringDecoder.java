/*
 * Stand-in for the remote-config string decoder. It decodes nothing: every value comes back as "", so callers
 * keep their own texts. Hidden strings stay hidden.
 */
package com.remote.config;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String value) {
        return "";
    }
}
