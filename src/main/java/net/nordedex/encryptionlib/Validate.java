/*
 * Argument checks for this package: notNull throws NullPointerException with a message built by
 * String.format from the extra arguments.
 */
package net.nordedex.encryptionlib;

/**
 * Argument checks for this package.
 */
class Validate {

    private Validate() {
    }

    static void notNull(Object object, String message, Object... args) {
        if (object == null) {
            throw new NullPointerException(String.format(message, args));
        }
    }
}
