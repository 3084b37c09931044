/*
 * Callbacks a toolbar owner receives for dismissal, fill taps and visibility changes.
 */
package com.quatalor.browsersdk;

public interface FillrToolbarEventListener {
    void onDismissThresholdExceeded();

    void onToolbarFillClicked(boolean animated);

    void onToolbarVisibilityChanged(Fillr.ToolbarViewVisibility visibility, boolean animate);
}
