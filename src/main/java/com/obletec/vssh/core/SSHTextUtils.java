/*
 * Turns strings into single-line Base64 text and back through two reversible schemes: a key-driven
 * byte XOR, and AES with a 32-byte key derived from a string. Each public encrypt method converts
 * text to UTF-8 bytes, runs the private byte routine, then Base64-encodes the result; the decrypt
 * methods take those steps in reverse order. Null or empty input returns before any key is used.
 * On failure the two schemes differ: the XOR methods return null, while the AES methods let
 * exceptions reach the caller.
 */
package com.obletec.vssh.core;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SSHTextUtils {

    private static final String TAG_LOG = "SSHTextUtils";

    /**
     * Rewrites the given buffer in place, so the caller's array holds the result. XOR applied
     * twice with the same key restores the input, which is why both encryptXOR and decryptXOR use
     * this routine. It returns true whenever the key can be encoded, even when the key is empty
     * and the bytes are left as they were.
     */
    private static boolean encryptedXORData(byte[] bytes, String key) {
        try {
            byte[] keybytes, txtbytes;
            keybytes = key.getBytes("UTF-8");
            txtbytes = bytes;
            if (keybytes == null || txtbytes == null)
                return false;
            int keylen = keybytes.length;
            int txtlen = txtbytes.length;
            if (keylen > 0) {
                // j walks the key from its last byte toward the front, and the check below resets
                // it to the last index. This repeats the key over text longer than the key.
                for (int i = 0, j = keylen - 1; i < txtlen; i++) {
                    txtbytes[i] ^= keybytes[j];
                    j--;
                    if (j <= 0)
                        j = keylen - 1;
                }
            } else
                Log.w(TAG_LOG, "XOR key is empty");
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Encrypt text with xor
     * @param text for encrypt
     * @param key for encrypt
     * @return string that represents encrypted text
     */
    public static String encryptXOR(String text, String key) {
        // Null or empty text passes through unchanged.
        String encrypted = text;
        if (!TextUtils.isEmpty(text)) {
            // Reset to null so that any failure below returns null rather than the plain text.
            encrypted = null;
            try {
                byte[] buffer = text.getBytes("UTF-8");
                if (encryptedXORData(buffer, key)) {
                    encrypted = android.util.Base64.encodeToString(buffer, SSHTextUtils.BASE64_PARAMS);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return encrypted;
    }

    /**
     * Decrypt text with xor
     * @param text for decrypt
     * @param key for decrypt
     * @return string that represents decrypted text
     */
    public static String decryptXOR(String text, String key) {
        String decrypted = text;
        if (!TextUtils.isEmpty(text)) {
            decrypted = null;
            try {
                // Decodes with the same NO_WRAP flag that encryptXOR uses, then XOR restores the
                // original UTF-8 bytes in the decoded buffer. Malformed Base64 makes Base64.decode
                // throw IllegalArgumentException, which is not caught here.
                byte[] buffer = android.util.Base64.decode(text, SSHTextUtils.BASE64_PARAMS);
                if (encryptedXORData(buffer, key)) {
                    decrypted = new String(buffer, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return decrypted;
    }

    /**
     * Builds a fixed 32-byte AES key from the string's UTF-8 bytes: a shorter key is zero-padded
     * and a longer one is cut. With compatibilityWihtIOS set, at most 31 bytes are copied, so the
     * last byte always stays zero. For example, a 40-byte key yields its first 31 bytes plus a
     * zero, or its first 32 bytes without the flag.
     */
    private static byte[] keyFromString(String keyString, boolean compatibilityWihtIOS) throws UnsupportedEncodingException {
        byte[] tmp = keyString.getBytes("UTF-8");
        byte[] keyBytes = new byte[32];
        System.arraycopy(tmp, 0, keyBytes, 0, Math.min(tmp.length, compatibilityWihtIOS ? (keyBytes.length - 1) : keyBytes.length));
        return keyBytes;
    }

    private static byte[] encryptAES(String key, byte[] clear, boolean compatibilityWihtIOS) throws Exception {
        // Requests the bare "AES" transformation, so the mode and padding are the provider's
        // defaults. decryptAES builds its cipher the same way and needs the same key string and
        // flag to reverse this.
        Cipher cipher = Cipher.getInstance("AES");
        SecretKeySpec keySpec = new SecretKeySpec(keyFromString(key, compatibilityWihtIOS), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decryptAES(String key, byte[] encrypted, boolean compatibilityWihtIOS) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        SecretKeySpec keySpec = new SecretKeySpec(keyFromString(key, compatibilityWihtIOS), "AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * NO_WRAP keeps the Base64 output on one line with no newline characters. Every encode and
     * decode in this class uses it, so both directions agree.
     */
    private static final int BASE64_PARAMS = android.util.Base64.NO_WRAP;

    /**
     * Null or empty clear text gives "" without touching the cipher. Unlike the XOR methods,
     * cipher errors are thrown to the caller.
     */
    public static String encryptAESString(String key, String clearText, boolean compatibilityWihtIOS) throws Exception {
        String encrypted = "";
        if (!TextUtils.isEmpty(clearText)) {
            byte[] clear = clearText.getBytes("UTF-8");
            encrypted = android.util.Base64.encodeToString(encryptAES(key, clear, compatibilityWihtIOS),
                                                           SSHTextUtils.BASE64_PARAMS);
        }
        return encrypted;
    }

    public static String decryptAESString(String key, String encryptedText, boolean compatibilityWihtIOS) throws Exception {
        String decrypted = "";
        if (!TextUtils.isEmpty(encryptedText)) {
            byte[] encrypted = android.util.Base64.decode(encryptedText, SSHTextUtils.BASE64_PARAMS);
            byte[] clear = decryptAES(key, encrypted, compatibilityWihtIOS);
            decrypted = new String(clear);
        }
        return decrypted;
    }

}
