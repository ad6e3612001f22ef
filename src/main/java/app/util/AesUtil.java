package app.util;

import android.content.Context;
import android.util.Log;

import app.network.request.RsaKeys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 암호화 관련 유틸 클래스. 암호화/복호화 수행 및 바이트-HexaString 변환 수행
 */
abstract public class AesUtil {

    /**
     * 바이트형 데이터를 문자형 데이터로 변환
     *
     * @param data 변환할 바이트형 데이터
     * @return 변환된 문자형 데이터
     */
    public static String toHexString(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        StringBuffer hexStr = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            String hex = "0" + Integer.toHexString(data[i] & 0xFF);
            hexStr.append(hex.substring(hex.length() - 2));
        }
        return hexStr.toString();
    }

    /**
     * 암호화된 HexString 데이터를 일반 문자열로 변환
     *
     * @param str 복호화될 HexString 데이터
     * @param key 복호화에 사용될 AES KEY
     * @return 복호화된 문자형 데이터
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     */
    public static String decryptAes(String str, String key) throws
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] original = cipher.doFinal(hexToBytes(str));
        String originalString = new String(original);
        return originalString.trim();
    }

    /**
     * 암호화된 AES키를 복호화
     *
     * @param encryptedKey 암호화된 AES Key
     * @param context      복호화를 위한 Context
     * @return 복호화된 결과값
     */
    public static byte[] decryptWithPrivateKey(byte[] encryptedKey, Context context) throws Exception {
        // assets 디렉토리에서 비대칭 key 불러오기
        String PRIVATE_KEY = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("private2.key")));
            String oneLine = null;
            StringBuilder sb = new StringBuilder();
            while ((oneLine = in.readLine()) != null) {
                sb.append(oneLine);
                PRIVATE_KEY = sb.toString();
                break;
            }
        } catch (IOException e) {
            throw new Exception();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                Log.e("AesUtil", "복호화 IOException 예외 발생");
            }
        }
        // 복호화
        PrivateKey privateKey = RsaKeys.decodePrivateKey(PRIVATE_KEY);
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encryptedKey);
    }


    /**
     * 일반 문자열을 암호화
     *
     * @param str 암호화할 문자열
     * @param key 암호화에 사용될 키
     * @return 암호화된 결과값
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String encryptAes(String str, String key) throws
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return toHexString(cipher.doFinal(str.getBytes()));
    }

    /**
     * hexa-string 데이터를 bytes 형태로 변환
     *
     * @param str 변환할 hexa-string 데이터
     * @return 변환된 bytes 데이터
     */
    public static byte[] hexToBytes(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }

        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }

}
