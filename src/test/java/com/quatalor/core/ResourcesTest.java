/*
 * Checks that the browsersdk and core R classes give the same number for the fade animation, that
 * this number loads an AlphaAnimation, and that the app name string resolves.
 */
package com.quatalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void numbersOfTheOldRFileLoadTheResourcesAaptMade() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(com.quatalor.browsersdk.R.anim.fade_in_fade_out, R.anim.fade_in_fade_out);
        // Loading proves the number points at a real animation resource, not only that two
        // constants agree.
        assertTrue(AnimationUtils.loadAnimation(context, com.quatalor.browsersdk.R.anim.fade_in_fade_out)
                instanceof AlphaAnimation);
        assertEquals("Profile Autofill", context.getString(R.string.app_name));
    }
}
