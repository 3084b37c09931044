/*
 * Gives the process one shared ProfileStore. The first getInstance_ call builds it on the
 * application context and fills in its collaborators. Every later call returns that same object
 * and ignores the context it is given.
 */
package net.nordedex;

import android.content.Context;

import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileStore_
    extends ProfileStore
{

    private static ProfileStore_ instance_;
    private Context context_;

    private ProfileStore_(Context context) {
        context_ = context;
    }

    public static ProfileStore_ getInstance_(Context context) {
        if (instance_ == null) {
            // replaceNotifier(null) returns the notifier in place, which is put back once init_
            // has run.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept so that the long-lived singleton does not hold on to
            // a caller's activity.
            instance_ = new ProfileStore_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        // Each collaborator comes from its own getInstance_, so the store shares them with every
        // other caller of those methods.
        authStore = AuthenticationStore_.getInstance_(context_);
        encryptor = PopEncryptorV2_.getInstance_(context_);
        schema = Schema_.getInstance_(context_);
    }

}
