/*
 * Decrypts a script blob laid out as a 12-byte GCM nonce followed by AES-GCM ciphertext and its
 * 128-bit tag, checked against a fixed associated-data label. The 32-byte AES key is assembled on
 * each call from two 16-byte halves XORed with a mask, and it is wiped afterward.
 */
package cn.zalmedor.workspace;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ScriptCipher {
    private static final byte[] AAD = "zalmedor-script-v1".getBytes(StandardCharsets.UTF_8);
    // Key material placeholders: the real key is KEY_HEAD + KEY_TAIL XOR MASK.
    private static final byte[] MASK = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] KEY_HEAD = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] KEY_TAIL = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private ScriptCipher() {}

    static String decrypt(byte[] blob) throws Exception {
        // Twelve bytes or fewer leave no ciphertext after the nonce, so null, empty or too-short
        // input yields an empty string instead of an exception.
        if (blob == null || blob.length <= 12) {
            return "";
        }
        byte[] key = new byte[32];
        System.arraycopy(KEY_HEAD, 0, key, 0, 16);
        System.arraycopy(KEY_TAIL, 0, key, 16, 16);
        for (int i = 0; i < key.length; ++i) {
            key[i] ^= MASK[i];
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(blob, 0, 12)));
            // The associated data must match what was bound at encryption, or doFinal fails tag
            // verification and throws.
            cipher.updateAAD(AAD);
            byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } finally {
            // Zeroing runs even when decryption throws, so the assembled key does not stay in the
            // array.
            Arrays.fill(key, (byte) 0);
        }
    }
}
