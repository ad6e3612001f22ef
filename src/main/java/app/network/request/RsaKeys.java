/*
 * Turns a Base64 string holding a PKCS#8-encoded RSA private key into a PrivateKey. The text is
 * decoded with Android's DEFAULT Base64 flags, and bytes that are not valid PKCS#8 RSA key data
 * raise InvalidKeySpecException.
 */
package app.network.request;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public abstract class RsaKeys {
    public static PrivateKey decodePrivateKey(String privateKeyString) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] privateKeyBytes = Base64.decode(privateKeyString, Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }
}
