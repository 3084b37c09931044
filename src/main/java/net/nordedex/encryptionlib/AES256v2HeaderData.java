/*
 * Parses and checks the leading header of encrypted data. The header is a version byte that must
 * be 3, then an options byte whose only allowed bit marks password-based encryption.
 * Password-based data then has two 8-byte salts, and every header ends with a 16-byte IV. The
 * constructor does all parsing and throws InvalidDataException on short or unexpected input; the
 * getters only return what it read.
 */
package net.nordedex.encryptionlib;

/**
 * This class contains data about the headers for enveloped, version 3 encryption.
 */
class AES256v2HeaderData {
    /**
     * With a password the header is 34 bytes: version, options, encryption salt, HMAC salt and IV.
     * Without a password the salts are absent, giving 18.
     */
    private static final int SIZE_WITH_PASSWORD    = 1 + 1 + 8 + 8 + 16;
    private static final int SIZE_WITHOUT_PASSWORD = 1 + 1 + 16;

    private final boolean isPasswordBased;
    private final byte version;
    private final byte options;
    private final byte[] iv;
    private final byte[] encryptionSalt;
    private final byte[] hmacSalt;

    AES256v2HeaderData(final byte[] data) throws InvalidDataException {
        Validate.notNull(data, "Data cannot be null.");
        if (data.length < 2) {
            throw new InvalidDataException("Not enough data to read header.");
        }

        int index = 0;

        version = data[index];
        index++;
        if (version != 3) {
            throw new InvalidDataException(
                    String.format("Expected version %d but found %d.", 3, version));
        }

        options = data[index];
        index++;
        // Only 0 and 1 pass, so 0x03 is rejected even though bit 0 is set.
        if ((options != 0) && (options != 1)) {
            // Bit 0 signifies whether AES-256 is password-based, all other bits should be 0.
            throw new InvalidDataException("Unrecognised bit in the options byte.");
        }
        isPasswordBased = ((options & 0x1) == 1);

        int requiredSize = (isPasswordBased ? SIZE_WITH_PASSWORD : SIZE_WITHOUT_PASSWORD);
        // Only a minimum length is checked, and bytes past the header are not read here. For
        // example, options 1 with 20 bytes fails, since 34 are needed.
        if (data.length < requiredSize) {
            throw new InvalidDataException(
                    String.format("Data must be a minimum length of %d bytes, but found %d bytes.", requiredSize,
                            data.length));
        }

        if (isPasswordBased) {
            encryptionSalt = new byte[8];
            System.arraycopy(data, index, encryptionSalt, 0, encryptionSalt.length);
            index += encryptionSalt.length;
            hmacSalt = new byte[8];
            System.arraycopy(data, index, hmacSalt, 0, hmacSalt.length);
            index += hmacSalt.length;
        } else {
            encryptionSalt = null;
            hmacSalt = null;
        }

        // The IV starts at offset 18 for password-based data and at offset 2 otherwise.
        iv = new byte[16];
        System.arraycopy(data, index, iv, 0, iv.length);
        index += iv.length;
    }

    /**
     * Returns this object's own array, or null when the header is not password-based; the same
     * holds for getHmacSalt.
     */
    byte[] getEncryptionSalt() {
        return encryptionSalt;
    }

    byte[] getHmacSalt() {
        return hmacSalt;
    }

    byte[] getIv() {
        return iv;
    }

    byte getOptions() {
        return options;
    }

    byte getVersion() {
        return version;
    }

    boolean isPasswordBased() {
        return isPasswordBased;
    }

    static int getSizeWithPassword() {
        return SIZE_WITH_PASSWORD;
    }

    static int getSizeWithoutPassword() {
        return SIZE_WITHOUT_PASSWORD;
    }
}
