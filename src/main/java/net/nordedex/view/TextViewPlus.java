/*
 * A TextView that sets its font through FontUtility in its constructors, whether made in code or
 * inflated from layout.
 */
package net.nordedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quatalor.core.utilities.FontUtility;

/**
 * A text view in the app's regular face.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context) {
		// The one-argument form delegates, so the font is applied in one place.
		this(context, null);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontUtility.getInstance().setCustomFont(context, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, this);
	}
}
