// Stand-in for the outside ad SDK's model converter: no ad SDK runs here, so there is no ad to
// convert and the result is always null (an ad row then stays hidden).
package com.adsdk.core.model;

public final class AdConverter {
    private AdConverter() {
    }

    public static Object convert(Object adSource, Object adData) {
        return null;
    }
}
