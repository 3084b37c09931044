/*
 * Binds a profile's schema elements to an expandable list where each group row is either an
 * editable field or a summary label for a nested element, and each child row is an editable field.
 * Values are read from and written to the shared ProfileStore, which is saved whenever a field
 * loses focus or the keyboard's next action fires. Inline fields are typed directly, and other
 * field types open an InputFragmentDialog through onClick and launchPicker. Bound row views are
 * cached by position so that onEditorAction and moveToNextField can find the next field and focus
 * it or open its picker.
 */
package com.quatalor.profile.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.profile.InputFragmentDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 * Backs an ExpandableListView over a list of top-level elements; it is also the click listener for
 * non-inline fields, which open a picker dialog instead of taking typed text.
 */
public class ProfileDetailedAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	protected Context mContext = null; // context of the app.
	protected List<Element> allElements = null; // The data of the expandable list view is stored in this list
	protected LayoutInflater inflater = null;
	protected Schema schema = null;
	/**
	 * Last view bound for each group position, filled in getGroupView and read when moving to the
	 * next group field.
	 */
	protected HashMap<Integer, View> allGroupViews = new HashMap<Integer, View>();
	/**
	 * Last child view bound for each group and child position, filled in getChildView and read
	 * when moving to the next child field.
	 */
	protected HashMap<Integer, HashMap<Integer, View>> allChildViews = new HashMap<Integer, HashMap<Integer,View>>();
	/**
	 * Set to true whenever a move to the next field is started; moveToNextField does nothing while
	 * it is false.
	 */
	boolean shouldMoveNext = false;
	
	private ProfileStore profileStore = null;
	private BaseFragment baseFragment = null;
	
	/**
	 * Saves a field's text when it loses focus, and swaps masked text for the stored value while
	 * the field is being edited.
	 */
	View.OnFocusChangeListener onFocusReceived = new View.OnFocusChangeListener() {

		@Override
    	public void onFocusChange(View textView, boolean hasFocus) {
			MaterialEditText temp = null;
			String pathKey = null;
			String value = null;
			// Stays -99 unless the view is a MaterialEditText tagged with an element; any other
			// masking value makes the field mask its text.
			int masking = -99;
			if(textView instanceof MaterialEditText && textView.getTag() instanceof HelperElement){
				temp = (MaterialEditText) textView;
				HelperElement helperElement = (HelperElement) temp.getTag();
				if(helperElement.getElement() != null){
					pathKey = helperElement.getElement().getPathKey();
					value = temp.getText().toString();
					masking = helperElement.getElement().getMaskingValue();
				}
			}

			
			// On focus loss the value is written under the element's path key and stored at once,
			// so leaving a field is enough to persist it.
			if(!hasFocus){
				if(textView.getTag() instanceof HelperElement){
					profileStore.setData(pathKey, value);
					profileStore.store();
					// A masked field shows the mask again once it is left.
					if(masking != -99){
						temp.setText(Utils.maskValuesIfNecessary(value, masking));
					}
					
					// The two name fields also feed the menu subtitle, so it is refreshed after
					// either one is saved.
					if("PersonalDetails.FirstName".equals(pathKey) || "PersonalDetails.LastName".equals(pathKey)){
						if(baseFragment != null && baseFragment.getMainActivity() != null){
							baseFragment.getMainActivity().setMenuSubTitle();
						}
					}
					
					// The floating label stays visible only while there is non-blank text;
					// otherwise the hint shows in its place.
					if(value != null && value.trim().length() > 0){
						temp.setFloatingLabelAlwaysShown(true);
					}else
					{
						temp.setFloatingLabelAlwaysShown(false);
					}
				}
			} else {
				if(temp != null){
					// A masked field shows the stored value while it is edited, so the mask is
					// never saved back.
					if(masking != -99){
						value = profileStore.getData(pathKey);
						temp.setText(value);
					}
					if(value != null && value.trim().length() > 0){
						temp.setFloatingLabelAlwaysShown(true);
					}else
					{
						temp.setFloatingLabelAlwaysShown(false);
					}
				}
			}	
    	}
	};

	/**
	 * The picker dialog last created; launchPicker uses it to avoid opening a second dialog while
	 * one is showing.
	 */
	private DialogFragment frag = null;
	private PopArrayManager popArrayManager = null;
	/**
	 * Field whose picker was last opened through onClick; moveToNextField starts from here.
	 */
	private HelperElement currentElement;
	/**
	 * List that the next-field logic scrolls and selects rows in.
	 */
	private ExpandableListView mListView = null;


	/**
	 * Builds the adapter over the given top-level elements; the fragment is the target and host
	 * for picker dialogs.
	 */
	public ProfileDetailedAdapter(Context context, List<Element> element, BaseFragment fragment, ExpandableListView listView) {
		mContext = context;
		allElements = element;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		profileStore = ProfileStore_.getInstance_(context);
		// The store is loaded before any row is bound, so getGroupView and getChildView read
		// current values.
		profileStore.load();
		schema = Schema_.getInstance_(context);
		baseFragment = fragment;
		popArrayManager = new PopArrayManager(profileStore);
		mListView = listView;
		
	}
	/**
	 * Maps an adapter position to the on-screen child view, or null if that row is not visible;
	 * with first visible position 10, position 12 gives child index 2.
	 */
	public static View getChildAtPosition(final AdapterView view, final int position) {
	    final int index = position - view.getFirstVisiblePosition();
	    if ((index >= 0) && (index < view.getChildCount())) {
	        return view.getChildAt(index);
	    } else {
	        return null;
	    }
	}

	@Override
	public int getGroupCount() {
		return allElements.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Element group = allElements.get(groupPosition);
		return group.getChildrenCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		Element group = allElements.get(groupPosition);
		return group;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Element retVal = null;
		Element group = allElements.get(groupPosition);
		if (group.hasChildElements()) {
			List<Element> children = group.getChildElements();
			retVal = children.get(childPosition);
		}
		return retVal;
	}
	/**
	 * Two group row layouts exist, one for summary labels and one for editable fields;
	 * getGroupType picks between them.
	 */
	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	/**
	 * Ids come from element hash codes, and hasStableIds reports false, so the list does not rely
	 * on them across data changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return allElements.get(groupPosition).hashCode();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long retVal = 0;
		Element group = allElements.get(groupPosition);
		if (group.hasChildElements()) {
			List<Element> children = group.getChildElements();
			Element temp = children.get(childPosition);
			retVal = temp.hashCode();
		}
		return retVal;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Chooses the keyboard from the schema type: numbers get a numeric pad, emails an email text
	 * keyboard, and everything else plain text.
	 */
	private void setInputTypeFilter(EditText editText, ElementType elementType){
		if(elementType.type == ElementType.Type.NUMBER)
		{
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if(elementType.type == ElementType.Type.EMAIL){
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
	
	/**
	 * Handles the keyboard's next action by saving the current field and then moving to the next
	 * group or to the next child in the same group.
	 */
	TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d("fillr_adapter", v.getId() + "-");
			if(v.getTag() instanceof HelperElement){
				HelperElement helperElement = (HelperElement) v.getTag();
				String value = v.getText().toString();
				// Only IME_ACTION_NEXT saves and moves; other actions fall through with no effect
				// here.
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					profileStore.setData(helperElement.getElement().getPathKey(), value);
					profileStore.store();
						if(helperElement != null && helperElement.isGroupField()){
							if(helperElement.getGroupPos() + 1 < getGroupCount()){
								final int nextPos = (helperElement.getGroupPos() + 1);
								// Comes from the cache filled in getGroupView; if the next group
								// row has never been bound, this is null and nothing is opened.
								View view = allGroupViews.get(nextPos);
								// Scrolling and selection are posted so they run after the current
								// key event has been handled.
								mListView.post(new Runnable() {
					                @Override
					                public void run() {
					                	mListView.smoothScrollToPosition(nextPos);
					                	mListView.setSelection(nextPos);
					                }
					            });
								
								Object temp = view != null ? view.getTag() : null;
								// Only an editable next group row is opened; onClick then shows a
								// picker only if that field is not typed inline.
								if (temp instanceof ViewHolder) {
									ViewHolder viewHolder = (ViewHolder) temp;
									onClick(viewHolder.txtValue);
									shouldMoveNext = true;
								}
							}
						} else if(helperElement != null && !helperElement.isGroupField()){
							// A child moves only within its own group, so the last child of a
							// group stops here.
							if(helperElement.getChildPos() + 1 < getChildrenCount(helperElement.getGroupPos())){
								final int nextPos = (helperElement.getChildPos() + 1);
								HashMap<Integer, View> views = allChildViews.get(helperElement.getGroupPos());
								View view = views.get(nextPos);
								if(view != null){
									Object temp = view.getTag();
									if (temp instanceof ViewHolder) {
										ViewHolder viewHolder = (ViewHolder) temp;
										mListView.post(new Runnable() {
						                    @Override
						                    public void run() {
						                    	mListView.smoothScrollToPosition(nextPos);
						                    	mListView.setSelectedChild(helperElement.getGroupPos(), nextPos, true);
						                    }
						                });
										
										onClick(viewHolder.txtValue);
										viewHolder.txtValue.requestFocus();
										shouldMoveNext = true;
									}
								}
							}
						}
				}
			}
			// Returning false lets the default handling of the editor action run as well.
			return false;
		}
	};

	/**
	 * Fills an editable row from the store and sets it up either for inline typing or for opening
	 * a picker on tap.
	 */
	protected void setHeaderViewData(ViewHolder view, Element element, ElementType elementType) {
		view.lblTitle.setText(element.getDisplayName());
		
		// Rows are recycled, so a click listener from an earlier bind is cleared before the field
		// is set up again.
		if(view.txtValue != null){
			view.txtValue.setEnabled(true);
			view.txtValue.setFocusable(true);
			view.txtValue.setOnClickListener(null);
		}
		// Non-inline fields cannot be typed into or focused; a tap reaches onClick and opens the
		// picker.
		if(!ElementType.isInlineEditingField(elementType)){
			view.txtValue.setOnClickListener(this);
			view.txtValue.setKeyListener(null);
			view.txtValue.setFocusable(false);
		} else {
			if (view.txtValue != null) {
				view.txtValue.setFocusable(true);
				view.txtValue.setOnFocusChangeListener(onFocusReceived);
				setInputTypeFilter(view.txtValue, elementType);
			}
		}
		String value = profileStore.getData(element.getPathKey());
		if (view.txtValue != null) {
			// Stored values are shown masked when the element has a mask; onFocusReceived puts the
			// raw value back while it is edited.
			if (value!= null && element.getMaskingValue() != -99) {
				String maskedValue = Utils.maskValuesIfNecessary(value, element.getMaskingValue());
				view.txtValue.setText(maskedValue);
			} else {
				view.txtValue.setText(value);
			}
			// A credit card type field shows a small card icon next to its value when one is
			// found; every other field has its drawables cleared.
			if (value != null && !value.isEmpty() && element.getPathKey().contains("CreditCards.CreditCard") && element.getPathKey().contains(".Type")) 
			{
				int resource = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(value);
				if (resource != 0)
				{
					view.txtValue.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(resource), null, null, null);
				}
			} else {
				//or set it to null
				view.txtValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			
			if(view.txtValue instanceof MaterialEditText){
				setMaterialTextProperties(element.getDisplayName(),value, (MaterialEditText) view.txtValue);
			}
		}
	}

	/**
	 * Styles a MaterialEditText with the row's label as hint and floating label, the profile
	 * colours, 16 text size and the Roboto Regular font.
	 */
	private void setMaterialTextProperties(String label, String value, MaterialEditText text) {
		if(value != null && value.trim().length() > 0){
			//only when value is present
			text.setFloatingLabelAlwaysShown(true);
		}
		text.setTextColor(mContext.getResources().getColor(R.color.f_listview_profile_text));
		text.setMetTextColor(mContext.getResources().getColor(R.color.f_listview_profile_text));
		text.setHint(label);
		text.setFloatingLabelText(label);
		text.setFloatingLabelTextColor(mContext.getResources().getColor(R.color.f_txt_color_secondary));		
		
		text.setBaseColor(mContext.getResources().getColor(R.color.f_teal_text_color));
		text.setPrimaryColor(mContext.getResources().getColor(R.color.f_listview_profile_underline_active));
		text.setMetHintTextColor(mContext.getResources().getColor(R.color.f_listview_profile_hint));

		text.setUnderlineColor(mContext.getResources().getColor(R.color.f_listview_profile_underline_inactive));
		text.setTextSize(16);		
		FontUtility.getInstance().setCustomFont(mContext, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, text);
	}

	/**
	 * Always reports content, even when the element list is empty.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Type 0 is a summary row for an element with child elements that is not non-recursive, and
	 * type 1 is an editable field; getGroupView uses the same test when inflating.
	 */
	@Override
	public int getGroupType(int groupPosition) {
		Element element = allElements.get(groupPosition);
		if(element != null && element.hasChildElements() && !element.isNonRecursiveType()){
			return 0;
		}
		return 1;
	}

	private void setNextField(int position){
		if(allGroupViews != null && allGroupViews.size() > position){
			View view = allGroupViews.get(position);
			Object temp = view.getTag();
			if (temp instanceof ViewHolderLabel) {
				ViewHolderLabel vh = (ViewHolderLabel) temp;
				vh.lblValue.setVisibility(View.GONE);
				vh.lblImg.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Binds a group row: an editable field through setHeaderViewData, or a label row that shows
	 * the title and a summary of up to four stored child values.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		Element element = allElements.get(groupPosition);
		ElementType elementType = schema.getElementType(element);
		// A recycled convertView comes from a row of the same group type, so only new rows need
		// inflating and a holder.
		if (convertView == null) {
			if (element != null && element.hasChildElements() && !element.isNonRecursiveType()) {
				view = inflater.inflate(R.layout.f_row_profile_group1, parent,false);
				ViewHolderLabel viewHolderLabel = new ViewHolderLabel();
				viewHolderLabel.lblTitle = (TextView) view.findViewById(R.id.txtField);
				viewHolderLabel.lblValue = (TextView) view.findViewById(R.id.txtvalue);
				viewHolderLabel.lblImg = (ImageView) view.findViewById(R.id.img_logo);
				viewHolderLabel.containerView = (LinearLayout) view.findViewById(R.id.row_group2);
				view.setTag(viewHolderLabel);
				
			} else {
				view = inflater.inflate(R.layout.f_row_profile_group2, parent,false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.lblTitle = (TextView) view.findViewById(R.id.txtField);
				viewHolder.txtValue = (EditText) view.findViewById(R.id.txtField2);
				viewHolder.containerView = (LinearLayout) view.findViewById(R.id.row_group2);
				viewHolder.lblImg = (ImageView) view.findViewById(R.id.img_logo);
				
				view.setTag(viewHolder);
			}
		}
		
		// Every bound group view is cached by its position for the next-field logic and the label
		// show and hide methods.
		allGroupViews.put(groupPosition, view);
		Object temp = view.getTag();
		if (temp instanceof ViewHolder) {
			ViewHolder viewHolder = (ViewHolder) temp;
			// The group position doubles as the view id so that setNextFocusDownId can name the
			// next group's field by position + 1. Id and tag are set on every bind, so a recycled
			// row carries the element it now shows; onEditorAction and onFocusChange read the tag.
			viewHolder.txtValue.setId(groupPosition);
			viewHolder.txtValue.setNextFocusDownId(groupPosition+1);
			viewHolder.txtValue.setTag(new HelperElement(true, element, groupPosition, 0));
			setHeaderViewData(viewHolder, element, elementType);
		} else if (temp instanceof ViewHolderLabel) {
			List<String> childrenValues = new ArrayList<String>();
			ViewHolderLabel viewHolderLabel = (ViewHolderLabel) temp;
			viewHolderLabel.lblTitle.setText(element.getDisplayName());
			// A collapsed credit card group shows the icon for the value of its child ending in
			// .Type; if several match, the last one wins.
			if (element.getPathKey().contains("CreditCards.CreditCard") && !isExpanded)
			{
				String typeName = null;
				for (Element subelement : element.getChildElements())
				{
					if (subelement.getPathKey().endsWith(".Type"))
					{
						typeName = profileStore.getData(subelement.getPathKey());
					}
				}
				ImageResourceLoader.setTinyImageResourceIdForCreditCardType(viewHolderLabel.lblImg, typeName);
				viewHolderLabel.lblImg.setVisibility(View.VISIBLE);
			} else { 
				viewHolderLabel.lblImg.setVisibility(View.GONE);
			
			}
			// An array entry gets the one-based index from its path key added to its title, so
			// index 0 shows as the display name followed by 1.
			if (element.isFieldArray() && !element.isArrayElement()) {
				int index = PopArrayManager.extractIndex(element.getPathKey());
				viewHolderLabel.lblTitle.setText(element.getDisplayName() + " " + (index+1));
				travelThroughElementHierarchy(element, childrenValues);
				viewHolderLabel.lblValue.setText(convertStringListToString(childrenValues));
			} else {
				// For an array element itself, the summary comes from its first stored entry as
				// read by PopArrayManager.
				if(element.isArrayElement()){
					travelThroughFirstArrayElement(element, childrenValues);
				} else {
					travelThroughElementHierarchy(element, childrenValues);
				}
				viewHolderLabel.lblValue.setText(convertStringListToString(childrenValues));
			}
		}
		
		return view;
	}

	/**
	 * Binds an editable child row for the child at the given position in the group's element list.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder childViewHolder;
		View view = convertView;
		Element e = allElements.get(groupPosition);
		List<Element> children = e.getChildElements();
		Element child = children.get(childPosition);
		ElementType elementType = schema.getElementType(child);
		if (convertView == null) {
			view = inflater.inflate(R.layout.f_row_profile_children1, parent,false);
			childViewHolder = new ViewHolder();
			childViewHolder.lblTitle = ((TextView) view.findViewById(R.id.txtField));
			childViewHolder.txtValue = ((EditText) view.findViewById(R.id.txtField2));
			childViewHolder.lblImg = ((ImageView) view.findViewById(R.id.img_logo));
			view.setTag(childViewHolder);
		} else {
			// Recycled child rows already carry their ViewHolder, since every child row uses the
			// same layout.
			childViewHolder = (ViewHolder) view.getTag();
		}
		// Child edit-text ids start above the group ids (0 to groupCount-1) and number the
		// children of all groups in turn; with 5 groups of 3 children, group 1 child 2 gets
		// 5*2+3+2 = 15.
		int childId = getGroupCount()*2+childPosition;
		for (int i = 0; i < groupPosition; i++) {
			childId += getChildrenCount(i);
		}
		childViewHolder.txtValue.setId(childId);
		// Points down-focus at the id one higher, which belongs to the next child in the same
		// group, or to the first child of the next group.
		childViewHolder.txtValue.setNextFocusDownId(childId+1);
		childViewHolder.txtValue.setTag(new HelperElement(false, child, groupPosition, childPosition));
		
		//child view position
		HashMap<Integer, View> childViews = allChildViews.get(groupPosition);
		if(childViews == null){
			childViews = new HashMap<Integer, View>();
			childViews.put(childPosition, view);
			allChildViews.put(groupPosition, childViews);
		} else {
			childViews.put(childPosition, view);
			allChildViews.put(groupPosition, childViews);
		}
		
		setHeaderViewData(childViewHolder, child, elementType);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	static public class ViewHolder {
		public TextView lblTitle;
		public EditText txtValue;
		public LinearLayout containerView;
		public ImageView lblImg;
	}
	
	static public class ViewHolderLabel {
		public TextView lblTitle;
		public TextView lblValue;
		public ImageView lblImg;
		public LinearLayout containerView;
	}
	
	/**
	 * Packs the element, optional list element, type and current value into the dialog's arguments
	 * under fixed keys.
	 */
	private InputFragmentDialog getInputDialog(Element element, Element listelement, ElementType type, String elementValue){
		InputFragmentDialog f = new InputFragmentDialog();
		Bundle args = new Bundle();
		args.putSerializable("element", element);
		if(listelement != null){
			args.putSerializable("elementlist", listelement);
		}
		args.putSerializable("elementtype", type);
		args.putString("elementvalue", elementValue);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Records the tapped field as currentElement, then tries to open its picker; views without an
	 * element tag are ignored.
	 */
	@Override
	public void onClick(View view) {
		if(view.getTag() instanceof HelperElement ){
			HelperElement temp = (HelperElement) view.getTag();
			currentElement = temp;
			launchPicker(temp.getElement());
		}
	}

	/**
	 * Opens a picker only for non-inline fields, and only if no earlier dialog is still visible; a
	 * host fragment is needed to show it.
	 */
	private void launchPicker(Element element){
		String data = profileStore.getData(element.getPathKey());
		ElementType elementType = schema.getElementType(element);
		if(!ElementType.isInlineEditingField(elementType)) {
			//finding if this dialog is already visible
			if(frag == null)
			{
				frag = getInputDialog(element, null, elementType, data);
				if (frag != null && baseFragment != null)
				{
					frag.setTargetFragment(baseFragment, 0);
					frag.show(baseFragment.getFragmentManager(), "inputdialog");
				}
			}
			else if (frag != null && !frag.isVisible())
			{
				frag = getInputDialog(element, null, elementType, data);
				if (frag != null && baseFragment != null)
				{
					frag.setTargetFragment(baseFragment, 0);
					frag.show(baseFragment.getFragmentManager(), "inputdialog");
				}
			}
		}
	}
	/**
	 * Summarises an array by walking the first stored entry that PopArrayManager returns for its
	 * first child, if there is one.
	 */
	protected void travelThroughFirstArrayElement(Element element, List<String> childrenValues) {
		if(element.getFirstChildElement() != null){
			Element child = popArrayManager.readFirstArrayElement(element.getFirstChildElement());
			if(child != null){
				travelThroughElementHierarchy(child, childrenValues);
			}
		}
	}
	
	/**
	 * Collects shown values of leaf elements in depth-first order, stopping once four values are
	 * gathered; empty and null values are skipped.
	 */
	protected void travelThroughElementHierarchy(Element element, List<String> childrenValues) {
		int i = 0;
		for (Element subelement : element.getChildElements()) {
			if (shouldShowLeafView(subelement, schema.getElementType(subelement))) {
				String path = subelement.getPathKey();
				// Inside an array element, a nested array field gets its loop index inserted after
				// the parent path, so parent A.B and child A.B.C at index 0 give A.B[0].C.
				if(subelement.isFieldArray() && element.isArrayElement()){
					String relativePath = subelement.getPathKey().substring(element.getPathKey().length());
					path = element.getPathKey() + "[" + i + "]" + relativePath;
				}
				String value = profileStore.getData(path);
				// Summaries show masked text for masked fields, the same as the field rows do.
				if(subelement.getMaskingValue() != -99){
					value = Utils.maskValuesIfNecessary(value, subelement.getMaskingValue());
				}
				if(value != null && value.length() > 0){
					childrenValues.add(value);
				}
			} else {
				travelThroughElementHierarchy(subelement, childrenValues);
			}
			// The check runs after each subelement, including after a recursive call, so the list
			// never holds more than four values.
			if (childrenValues.size() >= 4) {
				break;
			}
			i++;
		}
	}

	/**
	 * Joins values with single spaces, so a list of a and b gives "a b"; an empty list gives null.
	 */
	protected String convertStringListToString(List<String> values) {
		String addedValues = null;
		for (String value : values) {
			if (addedValues == null) {
				addedValues = value;
			} else {
				addedValues += " " + value;
			}
		}
		return addedValues;
	}
	
	/**
	 * Dates, month-year values, images and elements without children are shown as single values
	 * instead of being descended into.
	 */
	protected boolean shouldShowLeafView(Element element, ElementType elementType) {
		return elementType.type.equals(ElementType.Type.DATE) || elementType.type.equals(ElementType.Type.MONTHYEAR) || elementType.type.equals(ElementType.Type.IMAGE) || (!element.hasChildElements());
	}
	/**
	 * A null or empty list is ignored and the current data is kept.
	 */
	public void setAdapterData(List<Element> elements){
		if(elements != null && elements.size() > 0){
			allElements = elements;
		}
	}
	
	
	/**
	 * Hides the summary text and icon of a cached label row; editable rows and positions not below
	 * the cache size are left alone.
	 */
	public void hideGroupLabel(int position) {
		if (allGroupViews != null && allGroupViews.size() > position) {
			View view = allGroupViews.get(position);
			Object temp = view.getTag();
			if (temp instanceof ViewHolderLabel) {
				ViewHolderLabel vh = (ViewHolderLabel) temp;
				vh.lblValue.setVisibility(View.GONE);
				vh.lblImg.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the summary text and icon of a cached label row again, under the same checks as
	 * hideGroupLabel.
	 */
	public void showGroupLabel(int position) {
		if (allGroupViews != null && allGroupViews.size() > position) {
			View view = allGroupViews.get(position);
			Object temp = view.getTag();
			if (temp instanceof ViewHolderLabel) {
				ViewHolderLabel vh = (ViewHolderLabel) temp;
				vh.lblValue.setVisibility(View.VISIBLE);
				vh.lblImg.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Replaces the data with no checks, unlike setAdapterData.
	 */
	public void setAllData(List<Element> element) {
		this.allElements = element;
	}
	
	/**
	 * Moves on from currentElement to the next group, or to the next child in the same group, if
	 * that row has been bound and cached. An inline field gets focus and the keyboard, and any
	 * other field opens its picker.
	 */
	public void moveToNextField() {
		if(shouldMoveNext && currentElement != null){
			if (currentElement.isGroupField() && currentElement.getGroupPos() + 1 < getGroupCount()) {
				View view = allGroupViews.get(currentElement.getGroupPos() + 1);
				Object temp = view != null ? view.getTag() : null;
				if (temp instanceof ViewHolder) {
					ViewHolder viewHolder = (ViewHolder) temp;
					if(viewHolder.txtValue.getTag() instanceof HelperElement){
						HelperElement helperElement = (HelperElement) viewHolder.txtValue.getTag();
						ElementType elementType = schema.getElementType(helperElement.getElement());
						// Inline fields are selected and focused directly because they have no
						// picker to open.
						if(ElementType.isInlineEditingField(elementType)){
							mListView.setSelection(helperElement.getGroupPos());
							viewHolder.txtValue.requestFocus();
							GeneralUtilities.showKeyboard(mContext, viewHolder.txtValue);
							shouldMoveNext = true;
						} else {
							onClick(viewHolder.txtValue);
							shouldMoveNext = true;
						}
					}
				}
			} else if(!currentElement.isGroupField() && currentElement.getChildPos() + 1 < getChildrenCount(currentElement.getGroupPos())){
				final int nextPos = (currentElement.getChildPos() + 1);
				HashMap<Integer, View> childViews = allChildViews.get(currentElement.getGroupPos());
				// Same cache lookup as in onEditorAction: an unbound next child gives null and
				// nothing is opened.
				View view = childViews.get(nextPos);
				Object temp = view != null ? view.getTag() : null;
				if (temp instanceof ViewHolder) {
					ViewHolder viewHolder = (ViewHolder) temp;
					if(viewHolder.txtValue.getTag() instanceof HelperElement){
						HelperElement helperElement = (HelperElement) viewHolder.txtValue.getTag();
						ElementType elementType = schema.getElementType(helperElement.getElement());
						if(ElementType.isInlineEditingField(elementType)){
							mListView.setSelectedChild(helperElement.getGroupPos(), helperElement.getChildPos(), true);
							viewHolder.txtValue.requestFocus();
							GeneralUtilities.showKeyboard(mContext, viewHolder.txtValue);
							shouldMoveNext = true;
						} else {
							onClick(viewHolder.txtValue);
							shouldMoveNext = true;
						}
					}
				}
			} else {
				// With no next field left in the list or the group, currentElement is cleared so
				// later calls do nothing.
				currentElement = null;
			}
		}
	}
}
