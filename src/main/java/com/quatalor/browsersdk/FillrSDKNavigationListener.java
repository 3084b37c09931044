package com.quatalor.browsersdk;

/**
 * A screen that acts on the host's Next button.
 */
public interface FillrSDKNavigationListener {

    void onNextPressed();
}
