// Stand-in for the outside ad SDK's ad cache: no ad SDK runs here, so it holds no ads and removing
// one does nothing.
package com.ads.sdk.cache;

public final class AdCache {
    private static final AdCache INSTANCE = new AdCache();

    private AdCache() {
    }

    public static AdCache getInstance() {
        return INSTANCE;
    }

    public void remove(String cacheKey) {
    }
}
