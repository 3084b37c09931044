/*
 * Adapts the JNCryptor library's AES-256 cryptor to this package's JNCryptor interface. Each
 * method passes its arguments straight to one library instance and turns the library's
 * CryptorException into this package's, keeping the message and cause. The password methods derive
 * their keys inside the library. The key methods take an encryption key and an HMAC key, such as
 * ones from keyForPassword. getSecureRandomData supplies random bytes, such as salts, from one
 * shared generator.
 */
package net.nordedex.encryptionlib;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * AES-256 in the RNCryptor version 3 format. The work is handed to the JNCryptor library; its
 * exceptions come back as this package's own, a failed HMAC check (wrong password or key) as
 * {@link InvalidHMACException}.
 */
public class AES256JNCryptor implements JNCryptor {

    /**
     * A single generator serves every call, so one is not seeded per request.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Each AES256JNCryptor owns one library cryptor, and every method delegates to it.
     */
    private final org.cryptonode.jncryptor.AES256JNCryptor cryptor =
            new org.cryptonode.jncryptor.AES256JNCryptor();

    /**
     * Returns {@code length} bytes from a secure random source.
     */
    public static byte[] getSecureRandomData(int length) {
        // A length of zero gives an empty array; a negative length throws
        // NegativeArraySizeException before any random bytes are drawn.
        byte[] result = new byte[length];
        SECURE_RANDOM.nextBytes(result);
        return result;
    }

    @Override
    public SecretKey keyForPassword(char[] password, byte[] salt) throws CryptorException {
        try {
            return cryptor.keyForPassword(password, salt);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    @Override
    public byte[] encryptData(byte[] plaintext, SecretKey encryptionKey, SecretKey hmacKey) throws CryptorException {
        try {
            return cryptor.encryptData(plaintext, encryptionKey, hmacKey);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    /**
     * In the RNCryptor v3 password form, both salts go into the output header, so the same
     * password alone is enough to decrypt.
     */
    public byte[] encryptData(byte[] plaintext, char[] password) throws CryptorException {
        try {
            return cryptor.encryptData(plaintext, password);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    /**
     * Keys are rebuilt from the salts in the ciphertext header. A wrong password shows up as a
     * failed HMAC check, not as garbled plaintext.
     */
    public byte[] decryptData(byte[] ciphertext, char[] password) throws CryptorException {
        try {
            return cryptor.decryptData(ciphertext, password);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    public byte[] decryptData(byte[] ciphertext, SecretKey decryptionKey, SecretKey hmacKey) throws CryptorException {
        try {
            return cryptor.decryptData(ciphertext, decryptionKey, hmacKey);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw convert(e);
        }
    }

    private static CryptorException convert(org.cryptonode.jncryptor.CryptorException e) {
        // The HMAC case is tested first so that callers can catch InvalidHMACException to tell a
        // wrong password or key from other failures.
        if (e instanceof org.cryptonode.jncryptor.InvalidHMACException) {
            return new InvalidHMACException(e.getMessage(), e);
        }
        return new CryptorException(e.getMessage(), e);
    }
}
