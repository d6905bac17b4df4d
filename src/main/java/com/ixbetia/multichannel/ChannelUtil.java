/*
 * Reads the channel name once from the installed APK and caches it for the process. The first zip
 * entry whose name starts with the channel prefix gives the rest of its name; for example,
 * "META-INF/channel_abc" gives "abc".
 */
package com.ixbetia.multichannel;

import android.content.Context;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The distribution channel of this build. A channel package carries an empty entry
 * META-INF/channel_<name> in its APK; a plain build has none and gives "".
 */
public class ChannelUtil {
    private static final String CHANNEL_PREFIX = "META-INF/channel_";
    private static String sChannel;

    public static String getChannel(Context context) {
        // Every result, "" included, is non-null and cached, so later calls skip the scan.
        if (sChannel == null) {
            sChannel = readChannel(context.getApplicationInfo().sourceDir);
        }
        return sChannel;
    }

    private static String readChannel(String apkPath) {
        if (apkPath == null) {
            return "";
        }
        try (ZipFile zip = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Entries are scanned in zip order, and the first match wins.
                if (name.startsWith(CHANNEL_PREFIX)) {
                    return name.substring(CHANNEL_PREFIX.length());
                }
            }
        } catch (Exception e) {
            // Not a readable APK (e.g. a test run): no channel.
        }
        return "";
    }
}
