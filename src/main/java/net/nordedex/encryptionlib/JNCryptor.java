package net.nordedex.encryptionlib;

import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts data in the RNCryptor version 3 format.
 */
public interface JNCryptor {

    /**
     * Derives a 256-bit key from a password and an 8-byte salt.
     */
    SecretKey keyForPassword(char[] password, byte[] salt) throws CryptorException;

    /**
     * Encrypts data with the given keys; the output carries no salts.
     */
    byte[] encryptData(byte[] plaintext, SecretKey encryptionKey, SecretKey hmacKey) throws CryptorException;
}
