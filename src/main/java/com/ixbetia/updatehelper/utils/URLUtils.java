package com.ixbetia.updatehelper.utils;

public class URLUtils {

    /**
     * True for an http:// or https:// URL.
     */
    public static boolean isNetworkUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
