/*
 * Hashes text to an MD5 digest written as 32 lower-case hex characters.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /** The MD5 of the text's UTF-8 bytes, in lower-case hex. */
    public static String getMD5String(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Each of the 16 digest bytes becomes exactly two hex digits, negative bytes
                // included, so the result is always 32 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support MD5, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
