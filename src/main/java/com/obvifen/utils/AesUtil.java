/*
 * Encrypts and decrypts byte arrays with AES in ECB mode under the fixed 16-byte KEY, building a
 * fresh SecretKeySpec and Cipher on every call so the methods keep no state between calls. Null
 * input is logged and yields null. Any cipher failure is logged and rethrown wrapped in a
 * RuntimeException.
 */
package com.obvifen.utils;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String TAG = "AESUtil";
    private static final String CHARSET = "UTF-8";
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    // 占位密钥，需替换为实际的16字节密钥
    private static final byte[] KEY = new byte[16];

    /**
     * AES解密
     *
     * @param content 密文
     * @return 明文
     */
    public static byte[] decrypt(byte[] content) {
        if (content == null) {
            Log.i(TAG, "AES decrypt: the " + "content is null!");
            return null;
        }
        if (KEY.length != 16) {
            Log.i(TAG, "AES decrypt: the " + "aesKey is null or error!");
            return null;
        }
        try {
            SecretKeySpec key = new SecretKeySpec(KEY, ALGORITHM);
            // Decryption builds its own transformation string, so content must be a whole number
            // of 16-byte blocks; any other length makes doFinal throw, and the catch below
            // rethrows that.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] result = cipher.doFinal(content);
            return result; // 明文
        } catch (Exception e) {
            Log.i(TAG, "AES decrypt exception:" + e.getMessage());
            // Failures are not turned into null the way a null input is; callers get an unchecked
            // exception carrying the original cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * AES加密
     *
     * @param content 明文
     * @return 密文
     */
    public static byte[] encrypt(byte[] content) {
        if (content == null) {
            Log.i(TAG, "AES encrypt: the " + "content is null!");
            return null;
        }
        if (KEY.length != 16) {
            Log.i(TAG, "AES encrypt: the " + "aesKey is null or error!");
            return null;
        }
        try {
            SecretKeySpec key = new SecretKeySpec(KEY, ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS5 padding always adds 1 to 16 bytes, so the ciphertext is the next multiple of
            // 16 above the input length: 20 bytes become 32, and an exact 16 bytes also become 32.
            byte[] result = cipher.doFinal(content);
            return result; // 密文
        } catch (Exception e) {
            Log.i(TAG, "AES encrypt exception:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
