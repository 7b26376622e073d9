/*
 * Turns text into Base64 of a random 16-byte IV followed by AES-CBC ciphertext, and back again.
 * Both forms derive the AES key the same way, from the SHA-256 of the given bytes cut to 16 bytes.
 * The instance methods take those bytes from the value CloudAccounts keeps in the ZArchiverCloud
 * preferences, so text encrypted there decrypts only while that value stays the same.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import accounts.CloudAccounts;

/**
 * AES cipher for stored account fields (the instance form, keyed by the store's "iv" value) and
 * for profile-file lines (the static form, keyed by the bytes it is given). A null text stays
 * null; a text that does not decrypt throws.
 */
public final class CryptoHelper {
    private static final SecureRandom random = new SecureRandom();

    private final SharedPreferences prefs;

    public CryptoHelper(Context context) {
        prefs = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
    }

    public String encryptData(String text) {
        // The stored string's own bytes are the key material; cipher hashes them, so any length
        // works.
        return encrypt(text, CloudAccounts.getOrCreateIv(prefs).getBytes());
    }

    public String decryptData(String text) throws Exception {
        return decrypt(text, CloudAccounts.getOrCreateIv(prefs).getBytes());
    }

    public static String encrypt(String text, byte[] key) {
        if (text == null) return null;
        // A fresh IV on each call, so the same text encrypts differently each time.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Bytes 0 to 15 hold the IV and the rest the ciphertext; copyOf makes room for both.
            byte[] out = Arrays.copyOf(iv, 16 + data.length);
            System.arraycopy(data, 0, out, 16, data.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            // Failures become unchecked here, while decrypt lets its checked exceptions through.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String text, byte[] key) throws Exception {
        if (text == null) return null;
        byte[] raw = Base64.getDecoder().decode(text);
        // The IV is read back from the first 16 bytes; invalid Base64, a wrong key or bad padding
        // throws.
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(raw, 16));
        return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
    }

    public static String generateIv() {
        return generate(8);
    }

    public static String generateSecret() {
        return generate(16);
    }

    private static String generate(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        // Lower-case hex, two characters per byte, so generateIv gives 16 characters and
        // generateSecret 32.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        // Hashing fits any key length to AES-128: the 32-byte digest is cut to its first 16 bytes.
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
