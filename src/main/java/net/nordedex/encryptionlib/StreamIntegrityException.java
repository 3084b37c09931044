package net.nordedex.encryptionlib;

import java.io.IOException;

/**
 * Thrown when a stream inputted to a {@code Cryptor} has an invalid format.
 */
public class StreamIntegrityException extends IOException {
    /**
     * Extends IOException rather than CryptorException, so stream code reports format errors
     * through ordinary IO handling.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of {@code StreamIntegrityException}.
     */
    public StreamIntegrityException() {
        super();
    }

    /**
     * Creates a new instance of {@code StreamIntegrityException}.
     * @param message The message describing the context of the problem.
     */
    public StreamIntegrityException(final String message) {
        // Message-only form, for cases with no underlying cause to attach.
        super(message);
    }

    /**
     * Creates a new instance of {@code StreamIntegrityException}.
     * @param cause The exception or error which caused the exception to be thrown.
     */
    public StreamIntegrityException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new instance of {@code StreamIntegrityException}.
     * @param message The message describing the context of the problem.
     * @param cause The exception or error which caused the exception to be thrown.
     */
    public StreamIntegrityException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
