/*
 * Produces an MD5 digest as lowercase hex, either from a string's UTF-8 bytes or from a file's
 * contents. Both paths end in toHex, so equal content always gives the same 32-character string.
 */
package com.ixroria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32-char lowercase hex, used to check asset and APK files and as cache file names.
 */
public class Md5Util {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected. It is
            // rethrown unchecked so callers of the string form need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static String getMD5(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // The file is streamed, so memory use stays at one 8 KB buffer whatever the file's
            // size. An empty file gives the digest of zero bytes.
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two characters, high nibble first. The mask drops the sign bits
            // that >> copies in for negative bytes, so byte -1 (0xff) gives "ff" and not an index
            // out of range.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
