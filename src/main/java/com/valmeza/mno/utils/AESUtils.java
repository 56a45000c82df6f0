/*
 * Single-shot AES encryption: encrypt creates and initialises a new Cipher on every call, so calls
 * share no state, and AESAlgorithm holds the one transformation string offered. For CBC the key
 * must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. PKCS5 padding turns a 20-byte
 * input into 32 bytes.
 */
package com.valmeza.mno.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    public enum AESAlgorithm {
        CBC("AES/CBC/PKCS5Padding");

        private final String algorithm;

        AESAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
