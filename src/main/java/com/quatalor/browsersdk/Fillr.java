package com.quatalor.browsersdk;

/**
 * What the autofill toolbar reports to its host.
 */
public final class Fillr {

    /**
     * Private, so this holder of nested types is not instantiated.
     */
    private Fillr() {
    }

    /** Whether the toolbar is shown above the keyboard. */
    public enum ToolbarViewVisibility {
        SHOWN,
        HIDDEN
    }
}
