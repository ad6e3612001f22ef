package app.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SecureCipher {
    public static byte[] defaultBytes = new byte[] {0, -86, 0, 0, 0, 0, 0, 0, 0, 0, 0, 85, 0, 0, 0, 0};

    public static byte[] encrypt(byte[] clear, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] KeyBytes = md5(key);

        int[] KeyArray = new int[32];
        CipherHelper.expandKey(KeyArray, KeyBytes);

        return BlockCipher.encryptBlocks(clear, KeyArray);
    }

    public static byte[] encryptString(String str, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bytes = KeyCodec.decode(str);

        bytes = encrypt(bytes, key);

        return bytes;
    }

    public static byte[] md5(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes("UTF-8"));

        return md.digest();
    }
}
