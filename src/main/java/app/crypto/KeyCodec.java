package app.crypto;

import android.util.Base64;

/**
 * Decodes the Base64 text of an encrypted UPNS payload.
 */
public final class KeyCodec {

    private KeyCodec() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
