/*
 * Turns a text into a stable file name, so the same text always maps to the same synthesised audio
 * file.
 */
package com.evdevo.elfspeak.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * 文本的 MD5（32位小写十六进制），用作合成音频的文件名
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A negative byte prints as unsigned (-1 as ff), so each of the 16 digest bytes
                // gives exactly two digits, 32 characters in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the name falls back to the decimal String hash, which may be negative.
            return String.valueOf(text.hashCode());
        }
    }
}
