package com.quatalor.core.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets the app's faces on text views: Roboto Regular and Medium, which are the system's
 * sans-serif faces.
 */
public class FontUtility {

	public enum FONT_TYPE {
		ROBOTO_REGULAR("sans-serif"),
		ROBOTO_MEDIUM("sans-serif-medium");

		private final String family;

		FONT_TYPE(String family) {
			this.family = family;
		}
	}

	private static final FontUtility INSTANCE = new FontUtility();

	public static FontUtility getInstance() {
		return INSTANCE;
	}

	public void setCustomFont(Context context, FONT_TYPE type, boolean bold, TextView... views) {
		// Resolved once and applied to every view passed; null entries are skipped.
		Typeface typeface = Typeface.create(type.family, bold ? Typeface.BOLD : Typeface.NORMAL);
		for (TextView view : views) {
			if (view != null) {
				view.setTypeface(typeface);
			}
		}
	}
}
