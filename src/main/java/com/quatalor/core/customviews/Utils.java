/*
 * Converts dp to pixels using the display's density, and passes keyboard hiding on to
 * GeneralUtilities.
 */
package com.quatalor.core.customviews;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import com.quatalor.core.utilities.GeneralUtilities;

/**
 * Sizes and keyboard helpers for views.
 */
public class Utils {

	/**
	 * For example, 8 dp on a screen of density 2.0 is 16 px.
	 */
	public static float dp2px(Resources resources, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	public static void hideKeyboard(Activity activity) {
		GeneralUtilities.hideKeyboard(activity);
	}
}
