/*
 * Lazily built singleton subclass of PopEncryptorV2 that supplies authStore using the application
 * context.
 */
package net.nordedex;

import android.content.Context;

import net.nordedex.preferences.AuthenticationStore_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PopEncryptorV2_
    extends PopEncryptorV2
{

    private static PopEncryptorV2_ instance_;
    private Context context_;

    private PopEncryptorV2_(Context context) {
        context_ = context;
    }

    public static PopEncryptorV2_ getInstance_(Context context) {
        if (instance_ == null) {
            // Swaps out the current view-change notifier while the instance is built and restores
            // the previous one afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context rather than the caller's, since this instance lives on
            // after any single caller.
            instance_ = new PopEncryptorV2_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        authStore = AuthenticationStore_.getInstance_(context_);
    }

}
