/*
 * Encrypts raw 16-byte blocks under a fixed key and turns hex text into bytes, so a hex password
 * can be parsed and then encrypted for the pad.
 */
package com.rennovex.math;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pad's login password: AES-128 in ECB mode without padding, under the key the pad also holds.
 */
public class AES {

    /**
     * Sixteen ASCII characters give the 16-byte key that AES-128 needs.
     */
    private static final byte[] KEY = "rennovex-pad-key".getBytes(StandardCharsets.US_ASCII);

    /** Encrypts whole 16-byte blocks. */
    public static byte[] encrypt(byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // With NoPadding the input length must be a multiple of 16. Otherwise doFinal throws,
            // and that surfaces as IllegalArgumentException.
            return cipher.doFinal(content);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Hex text, either case, to its bytes. */
    public static byte[] parseHexStr2Byte(String hexStr) {
        // An odd-length string drops its last character, so "0a1" gives one byte, 0x0a.
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // parseInt and then the cast keep values above 127, so "ff" becomes -1.
            result[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
