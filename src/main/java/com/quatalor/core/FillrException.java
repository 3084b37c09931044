package com.quatalor.core;

/**
 * A fault of the app's own, reported to crash reporting.
 */
public class FillrException extends Exception {

    /**
     * Fixed, so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    public FillrException(String message) {
        super(message);
    }
}
