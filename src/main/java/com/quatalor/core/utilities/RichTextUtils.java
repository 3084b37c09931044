package com.quatalor.core.utilities;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Rewrites the spans of a text.
 */
public class RichTextUtils {

	public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
		B convert(A span);
	}

	/** The text with every span of the given type replaced by its conversion, over the same range. */
	public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(Spanned original,
			Class<A> sourceType, SpanConverter<A, B> converter) {
		// Works on a new SpannableString, so the spans of the original text are left as they were.
		SpannableString result = new SpannableString(original);
		for (A span : result.getSpans(0, result.length(), sourceType)) {
			int start = result.getSpanStart(span);
			int end = result.getSpanEnd(span);
			int flags = result.getSpanFlags(span);
			// Range and flags are read before removal, because a removed span no longer has them.
			result.removeSpan(span);
			result.setSpan(converter.convert(span), start, end, flags);
		}
		return result;
	}
}
