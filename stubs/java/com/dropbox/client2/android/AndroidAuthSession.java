// Stand-in for the Dropbox SDK v1 session: signing in (AuthActivity) succeeds at once with a fresh token;
// no server is asked.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

    private final AppKeyPair mAppKeys;
    private String mAccessToken;
    private String mPendingToken;
    private boolean mJustFinished;

    public AndroidAuthSession(AppKeyPair appKeys) {
        this(appKeys, null);
    }

    public AndroidAuthSession(AppKeyPair appKeys, String oauth2AccessToken) {
        mAppKeys = appKeys;
        mAccessToken = oauth2AccessToken;
    }

    public void startOAuth2Authentication(Context context) {
        mPendingToken = UUID.randomUUID().toString();
        // A random UUID becomes the token; the app keys are never sent or checked.
        context.startActivity(new Intent(context, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** True once a sign-in has come back, until the check that follows finishAuthentication. */
    public boolean authenticationSuccessful() {
        if (mJustFinished) {
            mJustFinished = false;
            return true;
        }
        return mPendingToken != null;
    }

    public void finishAuthentication() {
        if (mPendingToken == null) {
            throw new IllegalStateException("no sign-in to finish");
        }
        mAccessToken = mPendingToken;
        mPendingToken = null;
        mJustFinished = true;
    }

    public String getOAuth2AccessToken() {
        return mAccessToken;
    }

    public boolean isLinked() {
        return mAccessToken != null && mAccessToken.length() > 0;
    }

    public void unlink() {
        mAccessToken = null;
        mPendingToken = null;
        mJustFinished = false;
    }
}
