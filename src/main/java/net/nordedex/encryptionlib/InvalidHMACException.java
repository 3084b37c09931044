package net.nordedex.encryptionlib;

/**
 * Thrown when {@code Cryptor} fails to verify the integrity of the data because an HMAC did not match.
 */
public class InvalidHMACException extends CryptorException {
    /**
     * Subclass of CryptorException, so callers catching the base type also catch HMAC mismatches.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of {@code InvalidHMACException}.
     */
    public InvalidHMACException() {
        super();
    }

    /**
     * Creates a new instance of {@code InvalidHMACException}.
     * @param message The message describing the context of the problem.
     */
    public InvalidHMACException(final String message) {
        // Message-only form, for cases with no underlying cause to attach.
        super(message);
    }

    /**
     * Creates a new instance of {@code InvalidHMACException}.
     * @param cause The exception or error which caused the exception to be thrown.
     */
    public InvalidHMACException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new instance of {@code InvalidHMACException}.
     * @param message The message describing the context of the problem.
     * @param cause The exception or error which caused the exception to be thrown.
     */
    public InvalidHMACException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
