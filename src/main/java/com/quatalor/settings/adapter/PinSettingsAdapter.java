/*
 * Shows a list of settings rows in a RecyclerView, each built from a SettingsListItem with a
 * title, a description and, for the item whose id is 3, a switch. Each holder forwards clicks on
 * the whole row to the listener given to the constructor. Binding tags each row view with its
 * adapter position, so a click handler can read the tag and pass it to getItem to find the clicked
 * item.
 */
package com.quatalor.settings.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quatalor.core.R;

import java.util.ArrayList;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

public class PinSettingsAdapter extends RecyclerView.Adapter<PinSettingsAdapter.ViewHolder> {
    AuthenticationStore store;
    ArrayList<SettingsListItem> menuItems = new ArrayList<SettingsListItem>();
    SettingsListItemClicked mMenuListClickedListener;
    OnCheckChangedListener onCheckChangedListener;

    /**
     * The passed list replaces the empty one from the field initializer and is kept by reference,
     * so the caller and this adapter share the same list.
     */
    public PinSettingsAdapter(Context context, ArrayList<SettingsListItem> items, SettingsListItemClicked menuClickListener) {
        menuItems = items;
        mMenuListClickedListener = menuClickListener;
        store = AuthenticationStore_.getInstance_(context);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextTitle;
        public TextView mTextDesc;
        public SwitchCompat switchCompat;
        public View mView;

        /**
         * The click listener is attached once, when the holder is created, not on each bind; a
         * recycled holder shows different positions over time, so the current position comes from
         * the tag set in onBindViewHolder.
         */
        public ViewHolder(View v, final SettingsListItemClicked listener) {
            super(v);

            mTextTitle = (TextView) v.findViewById(R.id.fe_txt_title);
            mTextDesc = (TextView) v.findViewById(R.id.fe_txt_desc);
            switchCompat = (SwitchCompat) v.findViewById(R.id.switchPin);
            mView = v;
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuItemClicked(view);
                }
            });
        }
    }

    @Override
    public PinSettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fe_menu_item_row, parent, false);
        PinSettingsAdapter.ViewHolder vh = new PinSettingsAdapter.ViewHolder(v, mMenuListClickedListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(PinSettingsAdapter.ViewHolder holder, int position) {
        SettingsListItem item = menuItems.get(position);
        // A title that is null or only whitespace, such as "  " which trims to length 0, is hidden
        // with GONE so it takes no space; otherwise the text is set and the view made visible
        // again, because a recycled holder may have been hidden for an earlier item.
        if (item.title != null && item.title.trim().length() > 0) {
            holder.mTextTitle.setText(item.title);
            holder.mTextTitle.setVisibility(View.VISIBLE);
        } else {
            holder.mTextTitle.setVisibility(View.GONE);
        }
        if (item.desc != null && item.desc.trim().length() > 0) {
            holder.mTextDesc.setText(item.desc);
            holder.mTextDesc.setVisibility(View.VISIBLE);
        } else {
            holder.mTextDesc.setVisibility(View.GONE);
        }

        // Only an item with id 3 shows the switch, checked from its isChecked flag; every other
        // row hides it.
        if (item.id == 3) {
            holder.switchCompat.setChecked(item.isChecked);
            holder.switchCompat.setVisibility(View.VISIBLE);
        } else {
            holder.switchCompat.setVisibility(View.GONE);
        }

        holder.mView.setTag(position);//set position
    }

    public void setOnCheckedChangedListener(OnCheckChangedListener listener) {
        onCheckChangedListener = listener;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Valid positions run from 0 to getItemCount() - 1; any other value makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public SettingsListItem getItem(int pos) {
        return menuItems.get(pos);
    }

    public static class SettingsListItem {
        String title = null;
        String desc = null;
        int id;
        boolean isChecked = false;

        public SettingsListItem(int id, String title, String desc,boolean isChecked) {
            this.title = title;
            this.desc = desc;
            this.id = id;
            this.isChecked = isChecked;
        }

        public int getId() {
            return id;
        }

        public boolean isChecked() {
            return isChecked;
        }

    }

    public interface SettingsListItemClicked {
        public void onMenuItemClicked(View view);
    }

    public interface OnCheckChangedListener{
        public void onChecked(CompoundButton compoundButton, boolean b);
    }

}
