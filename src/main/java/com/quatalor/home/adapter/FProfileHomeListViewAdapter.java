/*
 * Profile-home adapter that keeps all of the base adapter's behaviour except getDrawable, which
 * returns -1, so onBindViewHolder leaves each row's icon view untouched.
 */
package com.quatalor.home.adapter;

import android.content.Context;

import com.quatalor.core.analytics.FillrBSDKAnalyticsManager;

import java.util.List;

import net.nordedex.schema.Element;

public class FProfileHomeListViewAdapter extends BaseProfileHomeListViewAdapter {

	public FProfileHomeListViewAdapter(Context context, List<Element> elements, ProfileHomeListItemListener listener,
			FillrBSDKAnalyticsManager analyticsManager) {
		super(context, elements, listener, analyticsManager);
	}

	@Override
	protected int getDrawable(String path) {
		return -1;
	}
}
