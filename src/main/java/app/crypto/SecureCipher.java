/*
 * Turns a text key into a decrypter. The key's UTF-8 bytes are hashed with MD5 into 16 bytes,
 * SeedCipher.expandKey expands them into 32 round-key ints, and BlockCipher.decryptBlocks uses
 * those ints; decryptString first Base64-decodes its input.
 */
package app.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SecureCipher {
    public static byte[] defaultBytes = new byte[] {0, -86, 0, 0, 0, 0, 0, 0, 0, 0, 0, 85, 0, 0, 0, 0};

    public static byte[] decrypt(byte[] data, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = md5(key);

        int[] roundKeys = new int[32];
        SeedCipher.expandKey(roundKeys, keyBytes);

        return BlockCipher.decryptBlocks(data, roundKeys);
    }

    public static byte[] decryptString(String str, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Base64.DEFAULT accepts line breaks in the input, and malformed Base64 throws
        // IllegalArgumentException before any decryption runs.
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);

        bytes = decrypt(bytes, key);

        return bytes;
    }

    public static byte[] md5(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes("UTF-8"));

        return md.digest();
    }
}
