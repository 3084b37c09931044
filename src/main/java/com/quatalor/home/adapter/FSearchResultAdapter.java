/*
 * Renders the groups of a search-result expandable list, using the profile detail adapter with
 * three row kinds chosen per element. getGroupType sorts each element into an array-add row, a
 * parent row that sums up its children, or an editable field row. getGroupTypeCount reports the
 * three kinds so that recycled views match the row kind. getGroupView inflates a fresh view and
 * tags it with a holder using the same sorting, then fills the view by which holder the tag
 * carries, and records every returned view by position in the inherited allGroupViews map.
 */
package com.quatalor.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.profile.adapter.ProfileDetailedAdapter;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.arrays.PopArrayManager;

public class FSearchResultAdapter extends ProfileDetailedAdapter {

    public static class ArrayViewHolder {
        public RelativeLayout containerView;
        public TextView lblTitle;
    }

    public FSearchResultAdapter(Context context, List<Element> items, BaseFragment profileDetailViewFragment, ExpandableListView expandableList){
        super(context, items, profileDetailViewFragment, expandableList);
    }


    /**
     * Must sort exactly as getGroupView does when inflating. It returns 0 for an array element, 1
     * for an element with children that is not non-recursive, and 2 for everything else, including
     * a null element. If the two disagreed, a recycled view would carry the wrong holder.
     */
    @Override
    public int getGroupType(int groupPosition) {
        Element element = allElements.get(groupPosition);
        return (element != null && element.isArrayElement()) ? 0 : (element != null && element.hasChildElements() && !element.isNonRecursiveType()) ? 1 : 2;
    }

    /**
     * Has to equal the number of distinct values getGroupType returns (0, 1 and 2), since
     * ExpandableListView keeps one recycling pool per type.
     */
    @Override
    public int getGroupTypeCount() {
        return 3;
    }



    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView = convertView;

        final Element element = allElements.get(groupPosition);
        final ElementType elementType = schema.getElementType(element);
        ArrayViewHolder arrayViewHolder = null;
        ProfileDetailedAdapter.ViewHolderLabel viewHolderLabel = null;
        ProfileDetailedAdapter.ViewHolder viewHolder = null;

        // A view is inflated only when nothing is recycled. A recycled convertView is reused as it
        // is, because the list hands back only views of the same group type.
        if (convertView == null) {
            if(element != null && element.isArrayElement()){
                groupView = inflater.inflate(R.layout.f_layout_array_add, parent, false);
                arrayViewHolder = new ArrayViewHolder();
                arrayViewHolder.containerView = (RelativeLayout) groupView.findViewById(R.id.f_txt_rl_addLabel);
                arrayViewHolder.lblTitle = (TextView) groupView.findViewById(R.id.f_txtArrayAddLabel);
                // Store the holder with the view (cell)
                groupView.setTag(arrayViewHolder);
            }else if(element != null && element.hasChildElements() && !element.isNonRecursiveType()) {
                groupView = inflater.inflate(R.layout.f_row_profile_group1, parent, false);
                viewHolderLabel = new ProfileDetailedAdapter.ViewHolderLabel();
                viewHolderLabel.lblTitle = (TextView) groupView.findViewById(R.id.txtField);
                viewHolderLabel.lblValue = (TextView) groupView.findViewById(R.id.txtvalue);
                viewHolderLabel.lblImg = (ImageView) groupView.findViewById(R.id.img_logo);
                viewHolderLabel.containerView = (LinearLayout) groupView.findViewById(R.id.row_group2);
                // Store the holder with the view (cell)
                groupView.setTag(viewHolderLabel);
            }else{
                groupView = inflater.inflate(R.layout.f_row_profile_group2, parent, false);
                viewHolder = new ProfileDetailedAdapter.ViewHolder();
                viewHolder.lblTitle = (TextView) groupView.findViewById(R.id.txtField);
                viewHolder.txtValue = (EditText) groupView.findViewById(R.id.txtField2);
                viewHolder.containerView = (LinearLayout) groupView.findViewById(R.id.row_group2);
                // Store the holder with the view (cell)
                groupView.setTag(viewHolder);
            }
        }

        // Recorded on every call, so the map holds the latest view shown for each position and
        // overwrites any earlier entry.
        allGroupViews.put(groupPosition, groupView);
        Object temp = groupView.getTag();

        // Filling branches on the holder class stored in the tag rather than checking the element
        // again, so recycled and fresh views take the same path.
        if(temp instanceof ArrayViewHolder){
            arrayViewHolder = (ArrayViewHolder) temp;
            if(element != null){
                String displayName = element.getDisplayName();
                arrayViewHolder.lblTitle.setText(mContext.getString(R.string.add_array, displayName));
            }

        }else if(temp instanceof ProfileDetailedAdapter.ViewHolder){
            viewHolder = (ProfileDetailedAdapter.ViewHolder) temp;
            setHeaderViewData(viewHolder, element, elementType);
        }else if(temp instanceof ProfileDetailedAdapter.ViewHolderLabel){
            List<String> childrenValues = new ArrayList<String>();
            viewHolderLabel = (ProfileDetailedAdapter.ViewHolderLabel) temp;

            if(element != null){
                viewHolderLabel.lblTitle.setText(element.getDisplayName());
                // Entries of a field array that are not the array element itself get a numbered
                // title. For example, index 0 taken from the path key shows as the display name
                // followed by 1. Both branches then collect the descendants' values and show them
                // joined as the row's value.
                if(element.isFieldArray() && !element.isArrayElement()){
                    int index = PopArrayManager.extractIndex(element.getPathKey());
                    viewHolderLabel.lblTitle.setText(element.getDisplayName() + " " +  (index+1));
                    travelThroughElementHierarchy(element, childrenValues);
                    viewHolderLabel.lblValue.setText(convertStringListToString(childrenValues));
                }else{
                    travelThroughElementHierarchy(element, childrenValues);
                    viewHolderLabel.lblValue.setText(convertStringListToString(childrenValues));
                }
            }
        }

        return groupView;
    }


}
