/*
 * Reads the saved picture path from AppPreferenceStore and, when it names an existing file,
 * decodes that file into the image view. Exactly one of the image and the placeholder is left
 * visible.
 */
package com.quatalor.core.utilities;

import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the profile picture the user chose, if any, in place of the placeholder.
 */
public class ProfileImageUtility {

    private final ImageView mImage;
    private final ImageView mPlaceholder;
    private final AppPreferenceStore mPreferenceStore;

    public ProfileImageUtility(Fragment host, ImageView image, ImageView placeholder, AppPreferenceStore preferenceStore) {
        mImage = image;
        mPlaceholder = placeholder;
        mPreferenceStore = preferenceStore;
    }

    public void setIfPreviouslySelected() {
        String path = mPreferenceStore.getProfileImagePath();
        // A stored path whose file is gone shows the placeholder, the same as no path at all.
        boolean shown = path != null && new File(path).isFile();
        if (shown) {
            mImage.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        mImage.setVisibility(shown ? View.VISIBLE : View.GONE);
        mPlaceholder.setVisibility(shown ? View.GONE : View.VISIBLE);
    }
}
