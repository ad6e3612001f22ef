/*
 * Decrypts data in 16-byte blocks, chaining each block to the one before it. decryptBlocks splits
 * the input with splitBlocks and runs each block through SeedCipher.decryptBlock with already
 * expanded int keys. It XORs each result with the previous ciphertext block, or with a fixed
 * starting vector for the first block. joinBlocks then concatenates the plain blocks and strips
 * trailing zero bytes.
 */
package app.crypto;

import java.util.ArrayList;
import java.util.List;

public abstract class BlockCipher {

    /**
     * Only the first 16 bytes are touched, so both arrays need at least that length; the int XOR
     * result is narrowed back to its low 8 bits.
     */
    public static void xorInPlace(byte[] dst, byte[] src) {
        for (int i = 0; i < 16; i++) {
            dst[i] = Integer.valueOf(dst[i] ^ src[i]).byteValue();
        }
    }

    public static List splitBlocks(byte[] data) {
        List blocks = new ArrayList();

        // Zero-fills the input up to a multiple of 16: 20 bytes give a pad of 12, a 32-byte copy
        // and two blocks, while empty input gives no blocks at all.
        int pad = data.length % 16 != 0 ? 16 - (data.length % 16) : 0;
        byte[] src = new byte[data.length + pad];

        for (int i = 0; i < data.length; i++) {
            src[i] = data[i];
        }

        byte[] block = new byte[16];
        int sindex = 0;

        for (int i = 0; i < src.length; i++) {
            block[sindex++] = src[i];

            if ((i + 1) % 16 == 0 && i != 0) {
                blocks.add(block);
                block = new byte[16];
                sindex = 0;
            }
        }

        return blocks;
    }

    public static byte[] decryptBlocks(byte[] data, int[] key) {
        List blocks = splitBlocks(data);

        List<byte[]> blockList = new ArrayList<byte[]>();
        byte[] iv = "1234567890123456".getBytes();

        for (int i = 0; i < blocks.size(); i++) {
            byte[] block = (byte[]) blocks.get(i);
            byte[] dst = new byte[16];

            // Each decrypted block is XORed with the previous input block (the IV for the first one)
            SeedCipher.decryptBlock(block, key, dst);
            xorInPlace(dst, iv);

            blockList.add(dst);

            // The ciphertext block, not dst, becomes the next chaining value, because dst was
            // changed in place by the XOR.
            iv = block;
        }

        return joinBlocks(blockList);
    }

    public static byte[] joinBlocks(List blocks) {
        byte[] result = new byte[blocks.size() * 16];

        for (int i = 0; i < blocks.size(); i++) {
            byte[] block = (byte[]) blocks.get(i);

            for (int j = 0; j < block.length; j++) {
                result[i * 16 + j] = block[j];
            }
        }

        // Trailing zero bytes are treated as padding and cut off
        int pad = 0;
        // Output made only of zeros leaves an empty array, and a zero byte that really ends the
        // data is removed along with the fill.
        for (int i = result.length; i > 0; i--) {
            if (result[i - 1] == 0) {
                pad++;
            } else {
                break;
            }
        }

        byte[] sResult = new byte[result.length - pad];
        for (int i = 0; i < sResult.length; i++) {
            sResult[i] = result[i];
        }

        return sResult;
    }
}
