package net.nordedex.encryptionlib;

/**
 * Thrown when a {@code Cryptor} encounters a problem.
 */
public class CryptorException extends Exception {
    /**
     * Base exception for this encryption package; the subclasses below refine it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of {@code CryptorException}.
     */
    public CryptorException() {
        super();
    }

    /**
     * Creates a new instance of {@code CryptorException}.
     * @param message The message describing the context of the problem.
     */
    public CryptorException(final String message) {
        super(message);
    }

    /**
     * Creates a new instance of {@code CryptorException}.
     * @param cause The exception or error which caused the exception to be thrown.
     */
    public CryptorException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new instance of {@code CryptorException}.
     * @param message The message describing the context of the problem.
     * @param cause The exception or error which caused the exception to be thrown.
     */
    public CryptorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
