/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, where every cipher text carries
 * its own IV. The byte encrypt draws a random 16-byte IV and puts it in front of the cipher text,
 * and decrypt reads the IV back from the first 16 bytes at the given offset. The String overloads
 * turn key and cipher text into bytes through Util, use UTF-8 for the plain text, and return a
 * value instead of throwing when something fails.
 */
package com.melbevia.util;

import android.text.TextUtils;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes {

    private static final String KEY_ALGORITHM = "AES";
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    private static Key toKey(byte[] key) {
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }

    /* 传入字节数组加密，返回IV加密后的字节数组 */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        Key k = toKey(key);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        SecureRandom random = new SecureRandom();
        byte iv[] = new byte[16];
        random.nextBytes(iv);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, k, ivParameterSpec);
        byte [] encode = cipher.doFinal(data);
        // The output is the IV followed by the cipher text. For example, 20 bytes of data pad to
        // 32 cipher bytes, giving 48 bytes in all.
        byte [] rst = new byte[iv.length+encode.length];
        System.arraycopy(iv,0, rst, 0, iv.length);
        System.arraycopy(encode,0,rst,iv.length,encode.length);

        //test decrypt
        decrypt(rst, key);
        return rst;
    }

    /* 传入字符串加密，16进制的加密数据 */
    public static String encrypt(String data, String key) {
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(key)) {
            try {
                // The key string is turned into bytes by Util.hexStringToByteArray. The byte
                // length must suit AES (16, 24 or 32), or cipher init throws and "" is returned.
                byte[] keyb = Util.hexStringToByteArray(key);
                byte[] databytes = encrypt(data.getBytes("utf-8"), keyb);
                return Util.bytesToHex(databytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Also reached when data or key is empty, so callers get "" rather than null.
        return "";
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        return decrypt(data, 0, key);
    }

    /* 默认IV用密文的前16个byte，传入的data字节数组以offset为起始 */
    public static byte[] decrypt(byte[] data, int offset, byte[] key) throws Exception {
        if (data == null || data.length < 16) {
            throw new Exception("data illegal");
        }

        final byte []cypherBytes = new byte[data.length - offset]; //断言数组拷贝没错
        System.arraycopy(data, offset, cypherBytes, 0, cypherBytes.length);
        Key k = toKey(key);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        byte iv[] = new byte[16];
        System.arraycopy(data, offset , iv, 0, iv.length);	//IV默认取密文的前16字节
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, k, ivParameterSpec);
        // Decrypts only the bytes after the IV. With offset 0 and 48 input bytes, that is bytes 16
        // to 47, yielding at most 32 plain bytes.
        return cipher.doFinal(data, (offset + iv.length), data.length - iv.length - offset);
    }

    /**
     * Empty cypher or key returns null, while a failed decode or decrypt returns "", so callers
     * can tell the two apart.
     */
    public static String decrypt(String cypher, String key) {
        if (!TextUtils.isEmpty(cypher) && !TextUtils.isEmpty(key)) {
            try {
                byte []keyb = Util.hexStringToByteArray(key);
                byte [] encb = Util.hexStringToByteArray(cypher);
                byte [] decb = decrypt(encb, keyb);
                // The plain bytes are read as UTF-8 to match the encoding the String encrypt used.
                return new String(decb, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return "";
    }
}
