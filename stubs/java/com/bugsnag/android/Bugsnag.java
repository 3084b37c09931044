// Stand-in for Bugsnag crash reporting: logs the error locally; nothing leaves the machine.
package com.bugsnag.android;

import android.util.Log;

public final class Bugsnag {

    private Bugsnag() {
    }

    public static void notify(Throwable exception) {
        Log.w("Bugsnag", "notify", exception);
    }
}
