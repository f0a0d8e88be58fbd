/*
 * Reads device facts from the network interfaces, the current resource configuration and the
 * secure settings, each with its own empty or null result when nothing is found.
 */
package com.android.absbase.utils;

import android.content.Context;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/** Facts about the device: local IP, country, device id. */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** First non-loopback IPv4 address of this device, or "" when there is none. */
    public static String getIpAddress(Context context) {
        try {
            // Any failure, including a null interface enumeration, ends the search with an empty
            // string.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    // A 4-byte raw address is IPv4, so IPv6 is skipped; the first match in
                    // interface order wins.
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // no network interfaces readable
        }
        return "";
    }

    public static String getCountry(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // A locale with no region gives an empty string rather than null.
        return locale == null ? null : locale.getCountry();
    }

    public static String getDeviceId(Context context) {
        // The ANDROID_ID value is returned as read, null included.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
