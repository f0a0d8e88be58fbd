/*
 * Stand-in for the remote experiment resolver, which picks one of the listed variants ("0:name,1:name") for
 * this user. The stand-in has no experiments: the variant's value is null, so the caller takes its default.
 */
package com.remote.config.variant;

public final class VariantResolver {

    public static class Variant {
        private final String value;

        Variant(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private VariantResolver() {
    }

    public static Variant resolve(String variants) {
        return new Variant(null);
    }
}
