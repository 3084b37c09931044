package com.quatalor.profile;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.encryptionlib.CryptorException;
import net.nordedex.preferences.AuthenticationStore_;

import java.security.SecureRandom;

/**
 * Sets up a profile for a user who skips creating a PIN: it is kept under a PIN the app makes
 * and remembers, until the user creates one of their own.
 */
public class UserGeneratedProfile {

    private final Context mContext;

    public UserGeneratedProfile(Context context) {
        mContext = context;
    }

    public void startProfileSetup() {
        ProfileStore profileStore = ProfileStore_.getInstance_(mContext);
        // The PIN is four digits from 0000 to 9999, zero-padded: 7 becomes "0007".
        profileStore.passcode = String.format("%04d", new SecureRandom().nextInt(10000));
        // store() and then load() derive keys from the new passcode and set isValidPasscode for
        // it.
        profileStore.store();
        profileStore.load();
        try {
            // This is kept so loadStoredPin can read it back. If keeping it fails, only a log is
            // written and the preference flags below are still set.
            AuthenticationStore_.getInstance_(mContext).storePin(profileStore.passcode);
        } catch (CryptorException e) {
            Log.e(UserGeneratedProfile.class.getSimpleName(), "The PIN made for the profile is not remembered", e);
        }
        AppPreferenceStore preferences = new AppPreferenceStore(mContext);
        preferences.setSDKCreatedDefaultPIN(true);
        preferences.storePasscodePrefs(true);
    }
}
