/*
 * Stateless helpers: MD5 digests of strings and files rendered by bytesToHex, hex parsing, gzip of
 * byte arrays, checks for eleven-digit numbers and mail addresses, and a lookup of an option by
 * value.
 */
package com.melbevia.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.melbevia.dialog.OptionDialogBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Util {
    /**
     * Lower-case hex of the MD5 of the string's UTF-8 bytes, 32 characters.
     */
    public static String MD5(String s) {
        try {
            // Any failure, including a null s, is rethrown unchecked, so callers handle no checked
            // exception.
            return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lower-case hex of the MD5 of the file's bytes.
     */
    public static String fileMD5(String path) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers deal with a single exception type.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        try {
            byte[] buf = new byte[8192];
            // Hashes in 8 KB blocks, so the file is never held in memory whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return bytesToHex(md.digest());
    }

    /**
     * Lower-case hex, two characters a byte; null gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6,
            // and -6 & 0xf is 10, so the byte gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Either case; null gives null.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s == null) {
            return null;
        }
        // Two characters per byte, so an odd last character is ignored: "abc" gives the single
        // byte 0xab.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * Returns null on failure.
     */
    public static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStream out = new GZIPOutputStream(bos);
            out.write(data);
            // Closing finishes the gzip stream and writes its trailer, so toByteArray must come
            // after it.
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unzips length bytes of data from offset; returns null when they are not valid gzip.
     */
    public static byte[] ungzip(byte[] data, int offset, int length) {
        try {
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(data, offset, length));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1; a damaged stream makes it throw, which ends in the null
            // return below.
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            in.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNum11(String s) {
        // Exactly eleven ASCII digits with nothing else: "12345678901" passes, while "1234567890"
        // and "+12345678901" fail.
        return s != null && s.matches("\\d{11}");
    }

    public static boolean isEmail(String s) {
        // The whole string must match the platform's EMAIL_ADDRESS pattern.
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * Index of the option whose value equals value, -1 when none does.
     */
    public static int getOption(List<OptionDialogBuilder.Option> options, String value) {
        for (int i = 0; i < options.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null value finds the first option
            // whose value is null.
            if (TextUtils.equals(options.get(i).value, value)) {
                return i;
            }
        }
        return -1;
    }
}
