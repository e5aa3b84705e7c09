/*
 * Turns a stored password into text and back with AES-GCM, and formats byte counts and rates for
 * the progress notifications. es() and ds() must agree on KEY, IV_LENGTH and TAG_BITS. ds() takes
 * the first IV_LENGTH decoded bytes as the IV and the rest as ciphertext plus tag, so changing any
 * of them makes earlier stored values decode to null.
 */
package com.nortevia.cineathome.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers: the app's own reversible encoding for stored passwords (AES-GCM with the app's key,
 * random IV in front, Base64 without line breaks), and the texts of the progress notifications.
 */
public class Util {

    private static final byte[] KEY = "CineAtHome_pw_k1".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /** Encodes a text; null when it cannot be encoded. */
    public static String es(String text) {
        if (text == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call makes the same text encode differently every time, so
            // stored values can only be compared after ds().
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext and its 16-byte tag. A 6-character
            // ASCII text gives 12 + 6 + 16 = 34 bytes before Base64.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decodes a text made by es(); null for any text it cannot decode. */
    public static String ds(String text) {
        if (text == null) return null;
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // Input no longer than the IV cannot hold a tag, so it is rejected before the cipher
            // runs. Bad Base64, a wrong key or altered bytes throw and also end as null.
            if (in.length <= IV_LENGTH) return null;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** "0 B/s" for no traffic, else B/s, KB/s or MB/s with one decimal. */
    public static String getSpeedString(long speed) {
        if (speed <= 0) return "0 B/s";
        if (speed < 1024) return speed + " B/s";
        // Thresholds are powers of 1024, so 1536 gives "1.5 KB/s". Locale.US keeps a decimal point
        // whatever the device language.
        if (speed < 1024L * 1024L) return String.format(Locale.US, "%.1f KB/s", speed / 1024f);
        return String.format(Locale.US, "%.1f MB/s", speed / (1024f * 1024f));
    }

    /** Progress text such as "1.2 MB de 3.4 MB". */
    public static String getProgressSize(Context context, long progress, long size) {
        return getSizeString(progress) + " de " + getSizeString(size);
    }

    private static String getSizeString(long size) {
        // Negative sizes print as "0 B". Worked example: progress 1258291 and size 3565158 give
        // "1.2 MB de 3.4 MB".
        if (size < 1024) return Math.max(size, 0) + " B";
        if (size < 1024L * 1024L) return String.format(Locale.US, "%.1f KB", size / 1024f);
        if (size < 1024L * 1024L * 1024L) return String.format(Locale.US, "%.1f MB", size / (1024f * 1024f));
        return String.format(Locale.US, "%.1f GB", size / (1024f * 1024f * 1024f));
    }
}
