package com.quatalor;

import android.app.Activity;
import android.app.Application;

import net.nordedex.PopEncryptorV2_;

public class FillrApplication extends Application {

    /**
     * Throws ClassCastException if the activity's application is not a FillrApplication.
     */
    public static FillrApplication getPopApplication(Activity activity) {
        return (FillrApplication) activity.getApplication();
    }

    /** Forgets the keys derived from the last passcode, so the next one derives its own. */
    public void clearEncryptor() {
        PopEncryptorV2_.getInstance_(this).setInit(false);
    }
}
