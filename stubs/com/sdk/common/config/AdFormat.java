// Stand-in for the outside ad SDK's config: getLocale() gives the device's current locale tag.
package com.sdk.common.config;

import java.util.Locale;

public final class AdFormat {
    private AdFormat() {
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }
}
