/*
 * Encrypts and decrypts script bytes with an AES-256-GCM key kept in the Android Keystore under a
 * fixed alias, binding each ciphertext to a file name through associated data. encrypt writes only
 * the version-2 chunked format, while decrypt reads both version 2 and version 1, a single GCM
 * message. The key is created on the first encryption; decrypt never creates it and fails if it is
 * absent.
 */
package cn.zalmedor.workspace;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class LocalScriptCipher {
    private static final String ALIAS = "zalmedor.script.storage.v1";
    /**
     * Five-byte header made of four marker bytes and a version byte; decrypt uses MAGIC.length as
     * the header size for both versions.
     */
    private static final byte[] MAGIC = {'D', 'K', 'S', 'C', 1};

    /**
     * Checks only the four marker bytes, not the version byte.
     */
    static boolean encrypted(byte[] bytes) {
        return bytes.length >= 4 && bytes[0] == 'D' && bytes[1] == 'K'
                && bytes[2] == 'S' && bytes[3] == 'C';
    }

    /**
     * Loads the key when it exists; otherwise it creates one only if create is true, and throws if
     * not. The key requires randomized encryption, so each IV comes from the cipher rather than
     * the caller.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        if (!create) {
            throw new KeyStoreException("Script key unavailable");
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Layout: header, an int with the total length, then for each 16 KiB chunk an int ciphertext
     * length, a 12-byte IV and the ciphertext with its 16-byte tag. The AAD is file:index:total,
     * so reordered chunks, chunks from another file or a changed total fail authentication. For
     * example, 40000 bytes become chunks of 16384, 16384 and 7232 with indices 0 to 2.
     */
    static byte[] encrypt(byte[] plain, String file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{'D', 'K', 'S', 'C', 2});
        // An empty input skips the loop and yields just the header and a total of 0.
        out.writeInt(plain.length);
        SecretKey secret = key(true);
        int block = 16 * 1024;
        int offset = 0;
        int index = 0;
        while (offset < plain.length) {
            int length = Math.min(block, plain.length - offset);
            // A new cipher per chunk gives every chunk its own random IV.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            cipher.updateAAD((file + ":" + index + ":" + plain.length)
                    .getBytes(StandardCharsets.UTF_8));
            byte[] body = cipher.doFinal(plain, offset, length);
            byte[] iv = cipher.getIV();
            // The reader relies on exactly 12 IV bytes and a 16-byte tag, so any other size is
            // rejected here.
            if (iv.length != 12 || body.length != length + 16) {
                throw new GeneralSecurityException("Incomplete encryption");
            }
            out.writeInt(body.length);
            out.write(iv);
            out.write(body);
            offset += length;
            index++;
        }
        out.flush();
        return bytes.toByteArray();
    }

    static byte[] decrypt(byte[] bytes, String file) throws Exception {
        if (bytes.length < MAGIC.length + 4 || !encrypted(bytes)) {
            throw new GeneralSecurityException("Invalid script envelope");
        }
        // Version 1 has the 12-byte IV right after the header, then the ciphertext and tag, with
        // the file name alone as AAD.
        if (bytes[4] == 1) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
                    Arrays.copyOfRange(bytes, MAGIC.length, MAGIC.length + 12)));
            cipher.updateAAD(file.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(bytes, MAGIC.length + 12,
                    bytes.length - MAGIC.length - 12);
        }
        if (bytes[4] != 2) throw new GeneralSecurityException("Unsupported envelope");
        // The stream starts after the header, at the total-length field.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                bytes, MAGIC.length, bytes.length - MAGIC.length));
        int total = in.readInt();
        // Caps the total at 16 MiB before anything is allocated from it.
        if (total < 0 || total > 16 * 1024 * 1024) {
            throw new GeneralSecurityException("Invalid size");
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream(total);
        SecretKey secret = key(false);
        int index = 0;
        // Reads chunks until total bytes are recovered, so a total of 0 reads no chunks.
        while (plain.size() < total) {
            int length = in.readInt();
            // A chunk must hold at least the tag and at most a full chunk plus the tag, which is
            // 16400 bytes.
            if (length < 16 || length > 16 * 1024 + 16) {
                throw new GeneralSecurityException("Invalid block");
            }
            byte[] iv = new byte[12], body = new byte[length];
            in.readFully(iv);
            in.readFully(body);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
            cipher.updateAAD((file + ":" + index + ":" + total)
                    .getBytes(StandardCharsets.UTF_8));
            byte[] block = cipher.doFinal(body);
            // Every chunk must decrypt to a full 16 KiB except the last, which holds the
            // remainder; a total of 40000 expects 16384, 16384 and then 7232.
            if (block.length != Math.min(16 * 1024, total - plain.size())) {
                throw new GeneralSecurityException("Incomplete block");
            }
            plain.write(block);
            index++;
        }
        // Bytes left after the last chunk are rejected rather than ignored.
        if (in.available() != 0) throw new GeneralSecurityException("Unexpected trailing bytes");
        return plain.toByteArray();
    }
}
