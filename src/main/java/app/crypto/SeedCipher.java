package app.crypto;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SEED block cipher (KISA, 128-bit key) for the encrypted UPNS payloads, on BouncyCastle's
 * SEEDEngine. expandKey keeps the 128-bit key in the first four words of the round-key array;
 * the engine derives the 32 round keys from it. BlockCipher chains decryptBlock in CBC.
 */
public final class SeedCipher {

    private SeedCipher() {
    }

    public static void expandKey(int[] roundKeys, byte[] key) {
        for (int i = 0; i < 4; i++) {
            roundKeys[i] = ((key[4 * i] & 0xff) << 24) | ((key[4 * i + 1] & 0xff) << 16)
                    | ((key[4 * i + 2] & 0xff) << 8) | (key[4 * i + 3] & 0xff);
        }
    }

    public static void decryptBlock(byte[] in, int[] roundKeys, byte[] out) {
        byte[] key = new byte[16];
        for (int i = 0; i < 4; i++) {
            key[4 * i] = (byte) (roundKeys[i] >>> 24);
            key[4 * i + 1] = (byte) (roundKeys[i] >>> 16);
            key[4 * i + 2] = (byte) (roundKeys[i] >>> 8);
            key[4 * i + 3] = (byte) roundKeys[i];
        }
        SEEDEngine engine = new SEEDEngine();
        engine.init(false, new KeyParameter(key));
        engine.processBlock(in, 0, out, 0);
    }
}
