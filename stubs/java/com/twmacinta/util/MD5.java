// Stand-in for com.twmacinta.util.MD5 of the "Fast MD5" library (not on Maven Central): the same
// digest over java.security.MessageDigest, with both member name sets the app calls
// (Update/a, asHex/b, Final/a()).
package com.twmacinta.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private final MessageDigest digest;
    private byte[] result;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the bytes of {@code s} in the named charset (platform default when null). */
    public void Update(String s, String charsetName) throws UnsupportedEncodingException {
        Update(charsetName == null ? s.getBytes() : s.getBytes(charsetName));
    }

    public void a(String s, String charsetName) throws UnsupportedEncodingException {
        Update(s, charsetName);
    }

    /** Adds the low byte of each char of {@code s}. */
    public void Update(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        Update(bytes);
    }

    public void a(String s) {
        Update(s);
    }

    public void Update(byte[] bytes) {
        result = null;
        digest.update(bytes);
    }

    /** The 16 digest bytes; later calls give the same bytes until more input is added. */
    public byte[] Final() {
        if (result == null) {
            result = digest.digest();
        }
        return result.clone();
    }

    public byte[] a() {
        return Final();
    }

    /** The digest as 32 lower-case hex digits. */
    public String asHex() {
        byte[] hash = Final();
        StringBuilder sb = new StringBuilder(32);
        for (byte b : hash) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public String b() {
        return asHex();
    }
}
