/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64. Both public methods build the key and IV from plain strings through the
 * two helpers, so decrypt_cbc needs the same key and IV strings that encrypt_cbc was given. Each
 * public method catches any failure, prints it and returns null.
 */
package com.rensato.vistation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String TRANSFORMATION_CBC = "AES/CBC/PKCS5Padding";

    /**
     * Cuts the UTF-8 key bytes down to the largest AES size they reach. For example, a 20-byte key
     * keeps its first 16 bytes (AES-128), and a 40-byte key keeps its first 32. Keys under 16
     * bytes pass unchanged, so cipher init rejects them and the caller returns null.
     */
    private static SecretKeySpec getSecretKeySpec(String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // Für AES: 128-Bit (16-Byte), 192-Bit (24-Byte) oder 256-Bit (32-Byte) Schlüssel
        if (keyBytes.length >= 32) {
            keyBytes = Arrays.copyOf(keyBytes, 32);
        } else if (keyBytes.length >= 24) {
            keyBytes = Arrays.copyOf(keyBytes, 24);
        } else if (keyBytes.length >= 16) {
            keyBytes = Arrays.copyOf(keyBytes, 16);
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static IvParameterSpec getIvParameterSpec(String ivText) {
        byte[] ivTextBytes = ivText.getBytes(StandardCharsets.UTF_8);
        // copyOf always yields exactly 16 bytes: longer IV text is cut, and shorter text is padded
        // with zero bytes, so a 10-byte IV text gets six trailing zeros.
        byte[] iv = Arrays.copyOf(ivTextBytes, 16); // 16-Byte (128-Bit) IV
        return new IvParameterSpec(iv);
    }

    public static String encrypt_cbc(String key, String ivText, String plainText) {
        try {
            SecretKeySpec keySpec = getSecretKeySpec(key);

            IvParameterSpec ivParameterSpec = getIvParameterSpec(ivText);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

            byte[] encryptedBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encryptedBytes);
        }
        catch (Exception e) {
            System.out.println("encrypt_cbc: " + e);
            return null;
        }
    }
    public static String decrypt_cbc(String key, String ivText, String encryptedBase64Text) {
        try {
            SecretKeySpec keySpec = getSecretKeySpec(key);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_CBC);
            IvParameterSpec ivParameterSpec = getIvParameterSpec(ivText);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            byte[] decodedCipherText = Base64.getDecoder().decode(encryptedBase64Text);
            byte[] decryptedBytes = cipher.doFinal(decodedCipherText);
            return new String(decryptedBytes);
        } catch (Exception e) {
            System.out.println("Error while decrypting: " + e);
            return null;
        }
    }
}
