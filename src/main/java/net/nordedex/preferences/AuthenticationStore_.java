/*
 * Builds an AuthenticationStore bound to a context: each getInstance_ call or rebind creates a
 * fresh AuthPreferences_ over that context's private "AuthPreferences" file.
 */
package net.nordedex.preferences;

import android.content.Context;

public final class AuthenticationStore_
    extends AuthenticationStore
{

    private Context context_;

    private AuthenticationStore_(Context context) {
        context_ = context;
        init_();
    }

    public static AuthenticationStore_ getInstance_(Context context) {
        return new AuthenticationStore_(context);
    }

    private void init_() {
        authPrefs = new AuthPreferences_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
