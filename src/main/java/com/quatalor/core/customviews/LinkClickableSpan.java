package com.quatalor.core.customviews;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text that reports its URL when tapped instead of opening a browser.
 */
public class LinkClickableSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick(String url);
	}

	private final String mUrl;
	private final OnClickListener mListener;

	public LinkClickableSpan(String url, OnClickListener listener) {
		mUrl = url;
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		// With no listener a tap does nothing, and no browser is opened either way.
		if (mListener != null) {
			mListener.onClick(mUrl);
		}
	}
}
