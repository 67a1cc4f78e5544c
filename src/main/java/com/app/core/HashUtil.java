/*
 * Hashes a text's UTF-8 bytes with SHA-256 and writes the digest as hex, two lowercase digits per
 * byte.
 */
package com.app.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a text, as lowercase hex.
 */
public final class HashUtil {
    private HashUtil() {
    }

    public static String hash(final String text) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff turns a negative byte such as -1 into ff instead of a
            // sign-extended value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
