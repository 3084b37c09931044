/*
 * Builds info-page rows from JSON text held in string resources and appends them to a container.
 * setDataForView parses off the main thread through the AndroidAnnotations @Background annotation.
 * It hands each parsed page to setReadData, which @UiThread runs on the UI thread, where views may
 * be changed.
 */
package com.quatalor.infopages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment
public class BaseInfoFragment extends BaseFragment {

	@Override
	public void onBackStackChanged() {}

	/**
	 * The text comes from string resources, not assets. Only the four names about, privacy, terms
	 * and security with the .json ending map to a page. Any other name, including null, yields
	 * null.
	 */
	public String readInfoPageFromAsset(String item) {
		String retValue = null;

		if("about.json".equals(item)){
			retValue = getString(R.string.about_json);
		}else if("privacy.json".equals(item)){
			retValue = getString(R.string.privacy_json);
		}else if("terms.json".equals(item)){
			retValue = getString(R.string.terms_json);
		}else if("security.json".equals(item)){
			retValue = getString(R.string.security_json);
		}
		return retValue;
	}
	
	@Background
	public void setDataForView(String[] files, ViewGroup contentView) {
		// Names that map to no page are skipped. A page with malformed JSON, or one missing Title,
		// Content or Url, throws JSONException; its stack trace is printed and it is skipped,
		// while the remaining files still load.
		for (String item : files) {
			String data = readInfoPageFromAsset(item);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			if (data != null) {
				try {
					JSONObject jObj = new JSONObject(data);
					String title = null;
					String content = null;
					String url = null;

					View readView = inflater.inflate(
							R.layout.row_info_pages, null);

					title = jObj.getString("Title");
					content = jObj.getString("Content");
					url = jObj.getString("Url");
						
					setReadData(readView, title, content, url,
							contentView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@UiThread
	public void setReadData(View readView, String title, String content,
			String url, ViewGroup contentView) {
		TextView txtTitle = (TextView) readView
				.findViewById(R.id.f_info_pages_title);
		TextView txtSubText = (TextView) readView
				.findViewById(R.id.f_info_pages_subtext);
		TextView txtUrl = (TextView) readView
				.findViewById(R.id.f_info_pages_url);
		txtTitle.setText(title);
		txtSubText.setText(content);
		txtUrl.setText(url);
		contentView.addView(readView);
	}

	public void setTitle(int resourceId) {
		BaseActionbarActivity context = getMainActivity();
		// Leaves the title unchanged when getMainActivity returns null.
		if (context != null){
			context.setTitle(getString(resourceId));
		}
	}
	
	public boolean isActive() {
	    return isAdded() && isVisible();
	 }


}
