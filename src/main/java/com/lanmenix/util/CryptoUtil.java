package com.lanmenix.util;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The QR code cipher: DES/ECB/PKCS5Padding under a key made of CustomerID and AgentID, cipher
 * text as upper-case hex, and a byte-sum checksum.
 */
public class CryptoUtil {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    /**
     * CustomerID then AgentID, each as 4 big-endian bytes.
     */
    public static byte[] getKey(int customerId, int agentId) {
        byte[] key = new byte[8];

        for (int i = 0; i < 4; i++) {
            key[i] = (byte) (customerId >>> (24 - 8 * i));
            key[i + 4] = (byte) (agentId >>> (24 - 8 * i));
        }

        return key;
    }

    /**
     * Returns null when the data can't be encrypted.
     */
    public static String encrypt(byte[] key, byte[] data) {
        try {
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
            StringBuilder hex = new StringBuilder();

            for (byte b : cipherText) {
                hex.append(String.format(Locale.US, "%02X", b & 0xFF));
            }

            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the text is not hex cipher text of this key.
     */
    public static byte[] decrypt(byte[] key, String hex) {
        try {
            if (hex.length() % 2 != 0) {
                return null;
            }

            byte[] cipherText = new byte[hex.length() / 2];

            for (int i = 0; i < cipherText.length; i++) {
                cipherText[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }

            return cipher(Cipher.DECRYPT_MODE, key).doFinal(cipherText);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The sum of the first length bytes, unsigned, modulo 65536.
     */
    public static int checksum(byte[] data, int length) {
        int sum = 0;

        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }

        return sum % 65536;
    }

    private static Cipher cipher(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher;
    }
}
