/*
 * Feeds an array of menu titles to a ListView, one row per string, and reuses row views through a
 * ViewHolder kept in each view's tag. Rows 0 and 1 show fixed icons next to their title. Every
 * later row hides the icon and lets the title fill the row with no margins.
 */
package com.quatalor.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;
import com.quatalor.core.utilities.FontUtility;

public class FMenuListviewAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private String[] menuItems = null;
	private LayoutInflater inflater = null;
	
	class ViewHolder {
		TextView txtTitle;
		ImageView imgIcon;
		/**
		 * The title's layout params from the freshly inflated row, kept so that a reused row can
		 * get its original size back.
		 */
		ViewGroup.LayoutParams titleParams;
	}
	
	public FMenuListviewAdapter(Context context, String[] menuItems) {
		mContext = context;
		if (menuItems != null) {
			this.menuItems = menuItems;
		}

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return menuItems.length;
	}

	@Override
	public Object getItem(int position) {
		return menuItems[position];
	}

	@Override
	public long getItemId(int position) {
		// The row id is the title's hash, so equal titles share an id.
		return menuItems[position].hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (convertView == null) {
			view = inflater.inflate(R.layout.f_row_menu, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.txtTitle = (TextView) view.findViewById(R.id.txtField);
			vh.imgIcon = (ImageView) view.findViewById(R.id.f_img_icon);
			vh.titleParams = vh.txtTitle.getLayoutParams();
			view.setTag(vh);
		}

		ViewHolder vh = (ViewHolder) view.getTag();
		final String title = menuItems[position];

		vh.txtTitle.setTextSize(14);
		vh.txtTitle.setText(title);
		// Views are reused, so the icon is hidden first and shown again only for rows 0 and 1, and
		// the title takes its layout's size again.
		vh.imgIcon.setVisibility(View.GONE);
		vh.txtTitle.setLayoutParams(vh.titleParams);
		if(position == 0){
			vh.imgIcon.setImageResource(R.drawable.f_menu_profileicon);
			vh.imgIcon.setVisibility(View.VISIBLE);
		} else if(position == 1){
			vh.imgIcon.setImageResource(R.drawable.f_menu_historyclock);
			vh.imgIcon.setVisibility(View.VISIBLE);
		} else {
			// From row 2 on, the title fills the row with zero margins, replacing the params
			// restored just above.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 0, 0, 0);
			vh.txtTitle.setLayoutParams(lp);
		}
		
		FontUtility font = FontUtility.getInstance();
		font.setCustomFont(mContext, FontUtility.FONT_TYPE.ROBOTO_MEDIUM, false, vh.txtTitle);
		return view;
	}
	
	/**
	 * A null array is ignored and the old items stay; the list is not notified here.
	 */
	public void setElementData(String[] menuItems) {
		if (menuItems != null) {
			this.menuItems = menuItems;
		}
	}

}
