package net.nordedex.encryptionlib;

/**
 * Thrown when encrypted data cannot be parsed.
 */
class InvalidDataException extends Exception {

    /**
     * A fixed value keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    InvalidDataException(String message) {
        super(message);
    }
}
