/*
 * Builds the rows of a profile-editing form inside a LinearLayout. Each group element gets either
 * a collapsible title row or, when it has no children or is non-recursive, a single field row;
 * expanding a non-array title inflates one field row per child. inflateGroupAndChildElements must
 * run first, because it fills groupElements, allTitleViews and allChildViews, and the click,
 * expand and focus handlers look these up by group position and child position. Inline fields
 * write their text to TempProfileStore and ProfileStore_ on focus loss, while other fields open an
 * InputFragmentDialog whose result returns through moveToNextField, which stores it and advances
 * focus. Flags set from outside (selection mode, complete-field mode, approve screen) change the
 * title text and decide whether tapping an address group opens an AddressSelectionDialog, hands
 * the group to the listener or expands it in place.
 */
package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.browsersdk.dialog.InputFragmentDialog;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrGAAnalyticsManager;
import com.quatalor.core.customviews.Utils;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.profile.adapter.HelperElement;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class DataAdapter extends FillrBaseAdapter implements OnClickListener {

    public static final int ADAPTER_ARRAY_REFRESH_CODE = 10;
    /**
     * Static, so it is shared by every adapter instance and only ever incremented; each field
     * built in setSubTitle takes the next value as its view id, and setSubTitle relies on the
     * field built just before having id count - 1 to chain keyboard Next.
     */
    private static int count = 1;
    public int requiredCount = 0;
    private LayoutInflater mLayoutInflater = null;
    private PopArrayManager popArrayManager = null;
    private FillrBSDKBaseFragment mHostingFragment = null;
    /**
     * Holds the last dialog created, either an input picker or an address selection dialog;
     * launchPicker checks whether it is visible so a second picker is not stacked, and
     * isHostVisible requires it to be non-null.
     */
    private DialogFragment frag = null;
    private List<ExtensionDataObject> groupElements = null;
    /**
     * Tag of the field whose picker was last launched from onClick; moveToNextField reads its
     * group and child positions to find the next field and clears it once no field follows.
     */
    private HelperElement currentElement = null;
    private LinearLayout parentContainer = null;
    /**
     * Rows keyed by group position: title rows for groups with children, and for direct field
     * groups the field row itself, registered by addChildViewToParentContainer when child is -1.
     */
    private HashMap<Integer, View> allTitleViews = new HashMap<Integer, View>();
    /**
     * Field rows keyed first by group position and then by child position, filled as groups are
     * expanded; removeAllChildViews empties the on-screen containers without touching these
     * entries, which are cleared only in inflateGroupAndChildElements.
     */
    private HashMap<Integer, HashMap<Integer, View>> allChildViews = new HashMap<Integer, HashMap<Integer, View>>();
    /**
     * Expansion state per group position; a missing entry counts as collapsed, so the first tap on
     * a group expands it.
     */
    private HashMap<Integer, Boolean> isExpanded = new HashMap<Integer, Boolean>();
    private boolean isInSelectionMode = false;
    private boolean mIsInFinalScreen = false;
    private boolean mIsInCompleteFieldMode = false;
    /**
     * Position in groupElements of the selected group; updateClickedView checks its tick box and
     * getCurrentSelection returns its element.
     */
    private int mCurrentSelection = 0;
    private Schema schema;
    private FillrFormApproveFragment.FillrFormListListener fillrFormListListener = null;
    /**
     * Passed to dialogs as their target-fragment request code and compared with the edit refresh
     * code in expandTitleAndAddViews.
     */
    private int refreshCode = -1;
    private TempProfileStore tempProfileStore = null;
    /**
     * Set when a picker is launched or focus moves to an inline field; moveToNextField advances
     * focus only while it is true.
     */
    private boolean shouldMoveNext;
    /**
     * Forwards taps to onClick only for elements that are not edited inline, so picker fields open
     * their dialog while inline fields keep ordinary keyboard editing.
     */
    OnClickListener onEditTextClicked = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof HelperElement) {
                HelperElement helperElement = (HelperElement) view.getTag();
                Element element = helperElement.getElement();
                if (element != null) {
                    ElementType elementType = schema.getElementType(element);
                    if (!ElementType.isInlineEditingField(elementType)) {
                        DataAdapter.this.onClick(view);
                    }
                }
            }
        }
    };
    private ProfileStore_ profileStore = null;
    /**
     * Attached to every field by setSubTitle: gaining focus replaces masked text with the real
     * value and applies the max length, losing focus saves the value, masks it again and notifies
     * the listener.
     */
    OnFocusChangeListener onFocusReceived = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            String value = null;

            // The listener is told about both gaining and losing focus, before any value is read.
            if (fillrFormListListener != null) {
                fillrFormListListener.userEditingField(hasFocus);
            }

            // Remembered so moveToNextField and storeCurrentElementData act on the field that last
            // gained or lost focus.
            currentEditingTextView = (EditText) view;
            if (view instanceof EditText && view.getTag() instanceof HelperElement) {

                EditText temp = (EditText) view;
                HelperElement currentHelper = (HelperElement) temp.getTag();
                String pathKey = currentHelper.getElement().getPathKey();
                value = temp.getText().toString();
                // Keeps the floating label visible only while the field has non-blank text.
                if (temp instanceof MaterialEditText) {

                    setFloatingText((MaterialEditText) temp, value);

                }

                // The element copy in the schema tree takes the current text on both gain and loss
                // of focus.
                currentHelper.getElement().setElementValue(value);
                view.getParent();
                boolean hasValue = false;
                if (value != null && value.length() > 0) {
                    hasValue = true;
                }
                String label = currentHelper.getElement().getDisplayName();
                if (view instanceof MaterialEditText) {
                    ((MaterialEditText) view).setFloatingLabelText(label);
                }
                // Focus loss persists the value to the temp store and to the profile store, then
                // writes the profile store out with store().
                if (!hasFocus) {
                    // Non-recursive elements are not written here; their field shows the text
                    // built by formatCurrentEditingField, while moveToNextField has already stored
                    // the raw picker value under the same path.
                    if (!currentHelper.getElement().isNonRecursiveType()) {
                        tempProfileStore.setData(pathKey, value, true);
                        profileStore.setData(pathKey, value);
                        profileStore.store();
                    }
                    // The value is saved above, so the field can now show its masked form.
                    maskValue((EditText) view, value, currentHelper);
                    if (fillrFormListListener != null) {
                        fillrFormListListener.onFocusChanged();
                    }
                    // send the event only when the path key is not null
                    if (pathKey != null) {
                        FillrGAAnalyticsManager.sendTrackingInfo(mHostingFragment.getActivity(), "Profile Details View",
                            "FILLEXT_PROFILE", "EDIT", pathKey);
                    }
                } else {
                    // Gaining focus on a picker field opens the picker, but only when the hosting
                    // fragment is visible and is its own current fragment, so focus changes behind
                    // another fragment do not open a dialog.
                    ElementType elementType = schema.getElementType(currentHelper.getElement());
                    if (!ElementType.isInlineEditingField(elementType)) {
                        // figure out if the Fragment is visible
                        if (mHostingFragment instanceof FillrBSDKBaseFragment) {

                            if (mHostingFragment.isVisible()) {
                                if (mHostingFragment.getCurrentFragment().getTag().equals(mHostingFragment.getTag())) {
                                    onClick(view);
                                }
                            }
                        }
                    }
                    // -99 means no masking. For masked fields the real value is taken from the
                    // temp store, replacing the masked text while the user edits, and the field
                    // takes text again.
                    if (value != null && currentHelper.getElement().getMaskingValue() != -99) {

                        // The real value is read from the temp store rather than from the field,
                        // because after maskValue the field holds only the masked string.
                        String convertedVal = tempProfileStore.getData(currentHelper.getElement().getPathKey());

                        // Paths starting with Password use the password variation so characters
                        // show as dots; the regular font is set again because switching an
                        // EditText to a password input type changes its typeface.
                        if (currentHelper.getElement().getPathKey().startsWith("Password")) {
                            ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            FontUtility
                                .getInstance().setCustomFont(mActivity, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, (EditText) view);
                        } else {
                            ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        }
                        ((EditText) view).setText(convertedVal);
                    }
                    // A max length of -1 means no limit; otherwise the field gets a single
                    // LengthFilter, which replaces any filters set on it before.
                    if (value != null && currentHelper.getElement().getMaxLength() != -1) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(currentHelper.getElement().getMaxLength());
                        ((EditText) view).setFilters(filterArray);
                    }

                }

            }

        }

    };
    private AdapterPlumbing mPlumbing = null;
    private boolean mShouldExpand = false;
    /**
     * Handles taps on a title row, its text container and the approve-screen field; each of these
     * is tagged with its group position as an Integer.
     */
    private OnClickListener onGroupClicked = new OnClickListener() {

        @Override
        public void onClick(View groupView) {

            // In selection mode a tap first selects the group. If it already holds array data and
            // a listener is set, the listener shows the array screens; a collapsed address group
            // opens the address dialog instead; anything else expands or collapses like outside
            // selection mode.
            if (isInSelectionMode && groupView.getTag() instanceof Integer) {
                int index = (Integer) groupView.getTag();
                mCurrentSelection = index;
                updateClickedView();
                Element childElement = groupElements.get(index).getElement();
                boolean notEmpty = popArrayManager.hasData(tempProfileStore, childElement);
                Boolean val = isExpanded.get(index);

                // Lets show the array screens to the user.

                if(fillrFormListListener != null && notEmpty) {

                    fillrFormListListener.onArraySelected();

                } else if (childElement.isAddress() && (val == null || val.booleanValue() == false)) {

                    showAddressSelectionDialog(childElement);

                } else {

                    expandTitleAndAddViews(groupView);

                }

            } else {

                expandTitleAndAddViews(groupView);

            }
        }

    };
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentSelection = (Integer) v.getTag();
            updateClickedView();
            if (fillrFormListListener != null) {
                fillrFormListListener.onArraySelected();
            }
        }
    };

    /**
     * The schema and temp store come from the activity, the profile store from the fragment's
     * context; PopArrayManager and AdapterPlumbing are built per adapter around them.
     */
    public DataAdapter(Activity activity, FillrBSDKBaseFragment fragment, int refreshCode) {
        this.mActivity = activity;
        this.mLayoutInflater = this.mActivity.getLayoutInflater();
        this.schema = Schema_.getInstance_(activity);
        this.mHostingFragment = fragment;
        this.refreshCode = refreshCode;
        this.tempProfileStore = TempProfileStore.getInstance(activity);
        this.profileStore = ProfileStore_.getInstance_(fragment.getContext());
        this.popArrayManager = new PopArrayManager(profileStore);
        this.mPlumbing = new AdapterPlumbing(activity);
    }

    public void setFillrFormListListener(FillrFormApproveFragment.FillrFormListListener arrayClickedListener) {
        this.fillrFormListListener = arrayClickedListener;
    }

    /**
     * Clears the child rows of every title except currentIndex, so at most one group shows its
     * fields, and marks those groups collapsed.
     */
    private void removeOtherChildViewsOnExpand(int currentIndex) {
        // Only rows tagged with an Integer position are touched; direct field rows in
        // allTitleViews carry a HelperElement tag and are skipped.
        for (Map.Entry<Integer, View> entries : allTitleViews.entrySet()) {

            View view = entries.getValue();

            if (view != null && view.getTag() != null && view.getTag() instanceof Integer) {
                int tag = (Integer) view.getTag();
                if (tag != currentIndex) {
                    removeAllChildViews(entries.getValue());
                    isExpanded.put(tag, false);
                }
            }

        }
    }

    /**
     * Bounds-checked against the number of rows, then takes the same path as a tap on that row.
     */
    public void expandGroup(int i) {

        if (i >= 0 && i < allTitleViews.size()) {

            View view = allTitleViews.get(i);
            onGroupClicked.onClick(view);

        }

    }

    /**
     * The dialog is always created and kept in frag, but shown only while the host fragment is
     * visible and added; its result returns to the host through the target fragment and
     * refreshCode.
     */
    public void showAddressSelectionDialog(Element childElement) {
        // Also check if the fragment is available
        frag = getAddressSelectionDialog(childElement);
        if (isHostVisible()) {
            frag.setTargetFragment(mHostingFragment, refreshCode);
            frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
        }

    }

    /**
     * Decides what a tap on a group does. On the approve screen with a listener, field arrays
     * under an array parent and addresses go to the listener; in selection mode or complete-field
     * mode a collapsed address opens the address dialog unless mShouldExpand is set; everything
     * else toggles the group.
     */
    private void expandTitleAndAddViews(View groupView) {
        if (groupView.getTag() instanceof Integer) {
            int index = (Integer) groupView.getTag();
            Boolean val = isExpanded.get(index);

            if (FillrAdapterRefreshCode.ADAPTER_EDIT_REFRESH_CODE == refreshCode && val != null && val.booleanValue()) {
                // ignore clicks on a title view that is already expanded
                return;
            }
            // The position must exist both among the rows and in groupElements before either is
            // indexed.
            if (index < allTitleViews.size()) {
                View titleView = allTitleViews.get(index);
                this.mCurrentSelection = index;
                if (index < groupElements.size()) {
                    Element childElement = groupElements.get(index).getElement();

                    // Pick up the use case.
                    if (childElement != null && mIsInFinalScreen && fillrFormListListener != null) {

                        Element parent = schema.getElement(childElement.getParentPathKey());

                        // Allow selection of array fields in the final screen (and not arrays)
                        if ((parent.isArrayElement() && childElement.isFieldArray()) || childElement.isAddress()) {
                            fillrFormListListener.onArrayClicked(groupElements.get(index));
                            return;
                        }

                    } else if (isInSelectionMode && childElement.isAddress()
                        && (val == null || val.booleanValue() == false) && !mShouldExpand) {
                        showAddressSelectionDialog(childElement);
                        return;
                    }
                    // Also runs when the approve-screen check above falls through, so in
                    // complete-field mode a collapsed address opens the dialog rather than
                    // expanding in place.
                    if (mIsInCompleteFieldMode && childElement.isAddress() && (val == null || val.booleanValue() == false) && !mShouldExpand) {
                        showAddressSelectionDialog(childElement);
                        return;
                    }
                    // mShouldExpand lasts for one tap only: it is cleared once a group is actually
                    // toggled, so the next tap on a collapsed address opens the dialog again.
                    mShouldExpand = false;
                    processGroupClick(titleView, index, val, childElement);
                }
            }
        }
    }

    /**
     * The edit icon may not be present in the row, hence the null check.
     */
    private void setEditButtonVisibility(View groupView, int visibility) {
        ImageView editBtn = (ImageView) groupView.findViewById(R.id.com_quatalor_ic_edit);
        if (editBtn != null) {
            editBtn.setVisibility(visibility);
        }
    }

    /**
     * Flips the expansion flag for index, where a missing flag counts as collapsed so the first
     * tap expands. Expanding adds a field row per child and hides the summary; collapsing restores
     * the summary and clears the rows. Every other group is then collapsed, so at most one stays
     * open.
     */
    private void processGroupClick(View groupView, int index, Boolean val, Element childElement) {
        Boolean expanded;
        if (val != null) {
            expanded = !val;
            isExpanded.put(index, expanded);
        } else {
            expanded = true;
            isExpanded.put(index, expanded);
        }
        if (expanded) {

            handleOnTitleClicked(childElement, groupView, index);
            hideTitleView(groupView, childElement);

            //Check if there are other views that have data.
            Element groupElement = groupElements.get(index).getElement();

            // For an address, the paste button shows only when another group has values that could
            // be copied in, and the edit icon is hidden while the group is open.
            if (groupElement.isAddress()) {

                ArrayList<Element> otherFields = elementsToCopy(index);

                ImageView pasteFromBtn = (ImageView) groupView.findViewById(R.id.paste_from_btn);
                pasteFromBtn.setVisibility(otherFields.size() > 0 ? View.VISIBLE : View.GONE);
                setEditButtonVisibility(groupView, View.GONE);


            }

        } else {
            // If not expanded
            showTitleView(groupView);
            removeAllChildViews(groupView);
            ImageView pasteFromBtn = (ImageView) groupView.findViewById(R.id.paste_from_btn);
            pasteFromBtn.setVisibility(View.GONE);
            setEditButtonVisibility(groupView, View.VISIBLE);
        }
        // Runs after the toggle so opening one group closes any other open group and marks it
        // collapsed.
        removeOtherChildViewsOnExpand(index);
        // Do not animate as yet. Just make the title collapsible.
        updateClickedView();
    }

    /*
     * Adds a title view for every group element that has child elements, and a direct field view
     * for every group element that has none.
     */

    public void inflateGroupAndChildElements(List<ExtensionDataObject> groupElementList, ExtensionDataObject selectedElement, LinearLayout parentContainer) {
        // Both row maps are cleared because their keys are positions in the new list; isExpanded
        // is not cleared here.
        this.allTitleViews.clear();
        this.allChildViews.clear();
        this.parentContainer = parentContainer;
        groupElements = groupElementList;
        // Selection falls back to the first group; when selectedElement is given, it moves to the
        // group whose path key matches.
        mCurrentSelection = 0;
        if (selectedElement != null) {
            for (ExtensionDataObject element : groupElements) {

                if (element.getElement().getPathKey().equals(selectedElement.getElement().getPathKey())) {

                    mCurrentSelection = groupElements.indexOf(element);
                }
            }
        }

        parentContainer.removeAllViews();

        for (int i = 0; i < groupElements.size(); i++) {
            Element groupElement = groupElements.get(i).getElement();
            // Groups that have children and are not non-recursive get a collapsible title row;
            // every other group becomes a field row directly in the container.
            if (groupElement != null && groupElement.hasChildElements() && !groupElement.isNonRecursiveType()) { // Check if the
                // element
                // has childelements.
                LinearLayout titleView = (LinearLayout) mLayoutInflater.inflate(R.layout.com_quatalor_row_title, null);
                RelativeLayout rl = (RelativeLayout) titleView.findViewById(R.id.rlEdittextContainer);
                // Both the row and its text container carry the position, so a tap on either
                // reaches onGroupClicked with the same index.
                titleView.setTag(Integer.valueOf(i));
                rl.setTag(Integer.valueOf(i));
                parentContainer.addView(titleView);
                setTitle(titleView, groupElement, i);
                allTitleViews.put(i, titleView);
                titleView.setOnClickListener(onGroupClicked);
                // Long click functionality
                titleView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // Returning false leaves the long press unconsumed, so Android still
                        // delivers the click when the finger lifts.
                        if (v.getTag() instanceof Integer) {
                            int index = (Integer) v.getTag();
                            if (index < allTitleViews.size() && index < groupElements.size()) {
                                fillrFormListListener.onTitleLongPress(groupElements.get(index));
                            }
                        }
                        return false;
                    }
                });
                rl.setOnClickListener(onGroupClicked);

                //Here is where we will check if this is a copy address to view.

                final int titleIndex = i;
                // Only address groups get a paste handler; for others this call does nothing.
                setCopyAddressFunction(groupElement, titleIndex, titleView);

            } else {
                // If the group itself doesn't have a child (i.e an array title but a direct field (i.e
                // creditcard.cvc)
                // Lets add a child view under the title.

                addChildViewToParentContainer(parentContainer, groupElement, i, -1);

            }

        }
    }

    /**
     * Wires the paste button of an address title row; the list of source groups is computed when
     * the button is tapped, so it includes values entered after the row was built.
     */
    private void setCopyAddressFunction(final Element groupElement, final int titleIndex, final LinearLayout titleView) {

        if (groupElement != null) {

            if (groupElement.isAddress()) {

                ImageView pasteFromBtn = (ImageView) titleView.findViewById(R.id.paste_from_btn);

                pasteFromBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final ArrayList<Element> otherFields = elementsToCopy(titleIndex);

                        //Lets present a selection to the user.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(mActivity.getString(R.string.f_copy, groupElement.getDisplayName()));

                        // Array entries get a 1-based number after the display name; an element at
                        // position 0 is listed with " 1" appended.
                        String[] otherFieldsName = new String[otherFields.size()];

                        for (int i = 0; i < otherFieldsName.length; i++) {
                            Element otherField = otherFields.get(i);

                            if(otherField.isFieldArray()){
                                otherFieldsName[i] = otherField.getDisplayName() + " " + (otherField.getPosition() + 1);
                            } else {
                                otherFieldsName[i] = otherField.getDisplayName();
                            }

                        }
                        builder.setItems(otherFieldsName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Element otherElement = otherFields.get(which);
                                // The chosen group's values overwrite this group's values in the
                                // temp store before the row is refreshed.
                                copyChildrenElementsValueRecursively(groupElement, otherElement);
                                /*
                                 * Refresh the title view and its child views.
                                 */
                                setTitle(titleView, groupElement, titleIndex);
                                // Existing field rows are cleared and rebuilt one per child, so
                                // every field shows the copied values read from the temp store in
                                // setSubTitle.
                                removeAllChildViews(titleView);
                                if (titleView.getTag() instanceof Integer) {
                                    int titleIndex1 = (Integer) titleView.getTag();
                                    for (int i = 0; i < groupElement.getChildrenCount(); i++) {
                                        Element subElement = groupElement.getChildElementAt(i);
                                        LinearLayout childViewContainer = (LinearLayout) titleView.findViewById(R.id.groupView);
                                        addChildViewToParentContainer(childViewContainer, subElement, titleIndex1, i);
                                    }
                                }
                            }
                        });

                        // The cancel button needs no action, since an AlertDialog button dismisses
                        // the dialog by itself.
                        builder.setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.create().show();
                    }
                });
            }
        }
    }

    /* Elements_to_copy
  * If there are other elements that have values. We make them available to be accessed by the user.
*/

    private ArrayList<Element> elementsToCopy(int titleIndex) {
        // A group is offered as a source when travelThroughElementHierarchy collects at least one
        // value from it; the group at titleIndex itself is never offered.
        final ArrayList<Element> otherFields = new ArrayList<Element>();
        Element otherElement = null;
        for (int j = 0; j < groupElements.size(); j++) {

            if (j != titleIndex) {

                otherElement = groupElements.get(j).getElement();
                List<String> childrenValues = new ArrayList<String>();
                mPlumbing.travelThroughElementHierarchy(otherElement, childrenValues);

                if (childrenValues.size() > 0) {
                    otherFields.add(otherElement);
                }

            }
        }
        return otherFields;
    }

    /* Copy_Data_Rules
* Copies the value of element2 into element1, then does the same for every child
* of element1 that has a child with the same element name in element2.
*/

    private void copyChildrenElementsValueRecursively(Element element1, Element element2) {
//        Do for the current element
        String value = tempProfileStore.getData(element2.getPathKey());

        // A missing source value deletes the target value, so after copying the target matches the
        // source instead of keeping its old value.
        if (value != null) {
            tempProfileStore.setData(element1.getPathKey(), value, true);
        } else {
            tempProfileStore.deleteData(element1.getPathKey());
        }

        // Then do for all the children.

        if (element1.hasChildElements() && element2.hasChildElements()) {
            // Children are matched by element name, not by position; a name found on both sides
            // recurses, and target children without a match keep their own values.
            for (Element childElement1 : element1.getChildElements()) {

                String elementName = childElement1.getElementName();

                for (Element childElement2 : element2.getChildElements()) {
                    if (elementName.equals(childElement2.getElementName())) {
                        copyChildrenElementsValueRecursively(childElement1, childElement2);
                    }
                }

            }
        }


    }

    /**
     * Hides the summary text and card logo while the group is open; the text view is also set to
     * zero height because INVISIBLE alone still takes up space. The keyboard is closed as the
     * group opens.
     */
    private void hideTitleView(View titleView, Element childElement) {
        TextView textView = (TextView) titleView.findViewById(R.id.txtvalue);
        ImageView imgLogo = (ImageView)titleView.findViewById(R.id.img_logo);
        if (textView != null) {
            textView.setVisibility(View.INVISIBLE);
            textView.setHeight((int)Utils.dp2px(mActivity.getResources(), 0));
        }

        if(imgLogo != null) {
            imgLogo.setVisibility(View.INVISIBLE);
        }
        GeneralUtilities.hideKeyboard(mActivity);
    }

    /**
     * Reverses hideTitleView with a 25dp height; the rebuild through refreshViews happens only
     * when the summary text view exists.
     */
    private void showTitleView(View titleView) {
        TextView textView = (TextView) titleView.findViewById(R.id.txtvalue);
        ImageView imgLogo = (ImageView)titleView.findViewById(R.id.img_logo);
        if(imgLogo != null) {
            imgLogo.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
            textView.setHeight((int)Utils.dp2px(mActivity.getResources(), 25));
            textView.setVisibility(View.VISIBLE);
            refreshViews();
        }
    }

    private void handleOnTitleClicked(Element childElement, View groupView, int titleIndex) {
        // Array groups get no field rows here; other groups get one row per child, registered
        // under this group position and the child's index.
        if (childElement != null && childElement.isArrayElement()) {
            // Array elements get no child views here.

        } else if (childElement != null) {
            for (int i = 0; i < childElement.getChildrenCount(); i++) {

                Element subElement = childElement.getChildElementAt(i);
                LinearLayout childViewContainer = (LinearLayout) groupView.findViewById(R.id.groupView);
                addChildViewToParentContainer(childViewContainer, subElement, titleIndex, i);
            }
        }
    }

    private void removeAllChildViews(View groupView) {
        if (groupView != null) {
            LinearLayout childViewContainer = (LinearLayout) groupView.findViewById(R.id.groupView);
            if (childViewContainer != null) {
                childViewContainer.removeAllViews();
            }
        }
    }

    /**
     * child == -1 marks a field row that stands for a whole group; it is registered in
     * allTitleViews only if that position has no row yet. Other rows are stored under group and
     * child in allChildViews, replacing any earlier row for the same pair.
     */
    private void addChildViewToParentContainer(LinearLayout parentContainer, Element element, int group, int child) {
        View subTitleView = mLayoutInflater.inflate(R.layout.com_quatalor_row_subtitle, null);
        parentContainer.addView(subTitleView);
        // Set index to be added for a group here
        if (child == -1) {
            View view = allTitleViews.get(group);
            if (view == null) {
                allTitleViews.put(group, subTitleView);
            }
        } else {
            HashMap<Integer, View> childViews = allChildViews.get(group);
            if (childViews == null) {
                childViews = new HashMap<Integer, View>();
                childViews.put(child, subTitleView);
                allChildViews.put(group, childViews);
            } else {
                childViews.put(child, subTitleView);
                allChildViews.put(group, childViews);
            }
        }
        // The row added just before this one in the same container, if any, is passed on so
        // setSubTitle can chain keyboard Next from its field to the new field.
        View previousView = null;
        if (parentContainer.getChildCount() > 1) {
            previousView = parentContainer.getChildAt(parentContainer.getChildCount() - 2);
        }

        setSubTitle(subTitleView, element, previousView, group, child);
    }

    /**
     * Used on the approve screen, where the editable text container takes the place of the label,
     * subheader and header.
     */
    private void hideTitleView(View view) {
        TextView lblTitle = (TextView) view.findViewById(R.id.txtField);
        View subHeader = view.findViewById(R.id.title_subheader);
        View headerField = view.findViewById(R.id.headerField);
        subHeader.setVisibility(View.GONE);
        lblTitle.setVisibility(View.GONE);
        headerField.setVisibility(View.GONE);
    }

    /**
     * Takes the card type from the element itself when its path ends in .Type, otherwise from its
     * first child whose path does; the icon is set only for paths under CreditCards.CreditCard,
     * and a resource id of 0 leaves the field unchanged.
     */
    private void setCreditCardImage(EditText text, Element element) {
        if (element != null) {
            String typeName = null;
            if (!element.getPathKey().endsWith(".Type")) {
                for (Element subelement : element.getChildElements()) {
                    if (subelement.getPathKey().endsWith(".Type")) {
                        typeName = tempProfileStore.getData(subelement.getPathKey());
                        break;
                    }
                }
            } else {
                typeName = tempProfileStore.getData(element.getPathKey());
            }
            if (typeName != null && !typeName.isEmpty()) {
                if (element.getPathKey().contains("CreditCards.CreditCard")) {
                    int resource = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(typeName);
                    if (resource != 0) {
                        text.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(resource), null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Fills a title row: sets up the approve-screen field, the tick and edit icons and the card
     * logo, then picks title and summary text from the element's stored values according to the
     * current mode.
     */
    private void setTitle(View view, Element element, int titleIndex) {
        TextView lblTitle = (TextView) view.findViewById(R.id.txtField);
        TextView lblValue = (TextView) view.findViewById(R.id.txtvalue);
        ImageView lblImg = (ImageView) view.findViewById(R.id.img_logo);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.com_quatalor_id_tick_img);
        ImageButton editView = (ImageButton) view.findViewById(R.id.com_quatalor_ic_edit);
        RelativeLayout tickView = (RelativeLayout) view.findViewById(R.id.com_quatalor_id_tick);

        LinearLayout change = null;
        MaterialEditText finalScreenTextView = null;
        String value = null;
        String title = null;
        // On the approve screen the row shows a read-only MaterialEditText; TYPE_NULL keeps the
        // keyboard closed, and it is tagged with the group position so a tap reaches
        // onGroupClicked like a title tap.
        if (mIsInFinalScreen) {
            hideTitleView(view); // Lets set the visibility to gone here.
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rlEdittextContainer);
            change = (LinearLayout) view.findViewById(R.id.ll_change);
            finalScreenTextView = (MaterialEditText) relativeLayout.findViewById(R.id.final_txtField2);
            relativeLayout.setVisibility(View.VISIBLE);
            finalScreenTextView.setInputType(InputType.TYPE_NULL);
            finalScreenTextView.setTag(Integer.valueOf(titleIndex));
            finalScreenTextView.setOnClickListener(onGroupClicked);
            //if element is creditcard .. then do this.
            setCreditCardImage(finalScreenTextView, element);
            finalScreenTextView.setSelection(0);
        }
        if (isInSelectionMode) {
            tickView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            // Only the current selection is checked here; the other boxes are unchecked later by
            // updateClickedView.
            if (mCurrentSelection == titleIndex) {
                checkBox.setChecked(true);
            }
            editView.setVisibility(View.VISIBLE);
        } else {
            tickView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }
        // Tick, checkbox and edit icon all toggle the group through onEditIconClicked, each tagged
        // with the same position.
        tickView.setOnClickListener(onEditIconClicked);
        checkBox.setOnClickListener(onEditIconClicked);
        tickView.setTag(Integer.valueOf(titleIndex));
        checkBox.setTag(Integer.valueOf(titleIndex));
        editView.setTag(Integer.valueOf(titleIndex));
        editView.setOnClickListener(onEditIconClicked);

        List<String> childrenValues = new ArrayList<String>();

        if (lblImg != null && element.getPathKey().contains("CreditCards.CreditCard")) {

            String typeName = null;
            // Unlike setCreditCardImage this loop does not stop at the first match, so the last
            // child whose path ends in .Type gives the type.
            for (Element subelement : element.getChildElements()) {
                if (subelement.getPathKey().endsWith(".Type"))
                    typeName = tempProfileStore.getData(subelement.getPathKey());

            }
            ImageResourceLoader.setTinyImageResourceIdForCreditCardType(lblImg, typeName);
            lblImg.setVisibility(View.VISIBLE);

        } else if (lblImg != null) {
            lblImg.setVisibility(View.GONE);
        }

        title = element.getDisplayName();
        boolean isNotEmpty = popArrayManager.hasData(tempProfileStore, element);

        // The first matching case sets title and value: addresses in complete-field or approve
        // mode, approve-screen field arrays, addresses in selection mode, other field arrays, and
        // then all remaining elements.
        if ((mIsInCompleteFieldMode || mIsInFinalScreen) && element.isAddress()) {

            ExtensionDataObject extensionDataObject = groupElements.get(titleIndex);
            // The prompt is built from the namespace element of the group, not from the address
            // element itself.
            Element namespaceElement = schema.getElement(extensionDataObject.getNamespace());

            mPlumbing.travelThroughElementHierarchy(element, childrenValues);
            value = mPlumbing.convertStringListToString(childrenValues);

            if (value != null && value.length() > 0) {
                // With a value the title invites choosing an entry, without one it is a hint, both
                // from string resources filled with the namespace display name.
                title = mActivity.getString(R.string.choose_your_array, namespaceElement.getDisplayName());
            } else {
                title = mActivity.getString(R.string.text_hint_sdk, namespaceElement.getDisplayName());
            }
            if (value != null && value.length() > 0 && change != null && mIsInFinalScreen) {
                change.setVisibility(View.VISIBLE);
            }


        } else if (mIsInFinalScreen && element.isFieldArray() && !element.isArrayElement()) {

            mPlumbing.travelThroughElementHierarchy(element, childrenValues);
            value = mPlumbing.convertStringListToString(childrenValues);
            title = element.getDisplayName();

            if (value != null && value.length() > 0 && change != null) {
                change.setVisibility(View.VISIBLE);
            }

            if (value != null && value.length() > 0) {
                title = mActivity.getString(R.string.choose_your_array, element.getDisplayName());
            }

        } else if (isInSelectionMode && element.isAddress()) {

            // Array addresses get a 1-based number; an element at position 2 shows its display
            // name followed by " 3".
            if (element.isFieldArray()) {
                title = element.getDisplayName() + " " + (element.getPosition() + 1);
            } else {
                title = element.getDisplayName();
            }

            lblTitle.setText((isNotEmpty ? mActivity.getString(R.string.use_your) : mActivity.getString(R.string.add_a)) + title);
            mPlumbing.travelThroughElementHierarchy(element, childrenValues);
            value = mPlumbing.convertStringListToString(childrenValues);

        } else if (element.isFieldArray() && !element.isArrayElement()) {
            // Field arrays whose path carries an index get a 1-based number, and in selection mode
            // a prefix depending on whether array data exists; extractIndex returns -1 when the
            // path has no index.
            int index = PopArrayManager.extractIndex(element.getPathKey());
            if (index != -1) {

                title = element.getDisplayName() + " " + (element.getPosition() + 1);
                if (isInSelectionMode) {
                    title = (isNotEmpty ? mActivity.getString(R.string.use_your) : mActivity.getString(R.string.add_a)) + title;
                }

            } else {
                title = element.getDisplayName();
            }
            mPlumbing.travelThroughElementHierarchy(element, childrenValues);
            value = mPlumbing.convertStringListToString(childrenValues);
        } else {
            // Array elements are summarised from their first entry only; other elements from every
            // value found below them.
            if (element.isArrayElement()) {
                mPlumbing.travelThroughFirstArrayElement(element, childrenValues);
            } else {
                mPlumbing.travelThroughElementHierarchy(element, childrenValues);
            }
            value = mPlumbing.convertStringListToString(childrenValues);
        }


        // On the approve screen title and value go into the MaterialEditText through
        // AdapterPlumbing; elsewhere the value label shows an enter-details prompt for a blank
        // value or, in selection mode, a missing one.
        if (mIsInFinalScreen) {

            if (title == null) {
                title = element.getDisplayName();
            }

            finalScreenTextView.setText(value);
            mPlumbing.setMaterialTextProperties(title, value, finalScreenTextView);
            finalScreenTextView.setSelection(0);
        } else {

            if ((isInSelectionMode && value == null) || (value != null && value.trim().equals(""))) {
                lblValue.setText(mActivity.getString(R.string.enter_details));

            } else {
                lblValue.setText(value);
            }

        }

        lblTitle.setText(title);
    }

    /**
     * Sets up one field row: chooses the field view, tags it, wires focus and click handling, sets
     * the keyboard type, gives it a fresh id and chains Next or Done, then lets AdapterPlumbing
     * fill it with the stored value.
     */
    private void setSubTitle(View view, Element element, View previousView, int group, int child) {
        ElementType elementType = schema.getElementType(element);
        EditText txtValue = (EditText) view.findViewById(R.id.txtField2);
        RelativeLayout relative_layout_sub_title = (RelativeLayout) view.findViewById(R.id.relative_layout_sub_title);
        // In complete field mode and has data
        if (mIsInCompleteFieldMode && getChildrenCount(group) > 0) {
            if (txtValue != null) {
                txtValue.setVisibility(View.GONE);
            }
            txtValue = (EditText) view.findViewById(R.id.txtField3);
            txtValue.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Utils.dp2px(mActivity.getResources(),72));
            layoutParams.setMargins((int) Utils.dp2px(mActivity.getResources(),5), 0, 0, 0);
            relative_layout_sub_title.setLayoutParams(layoutParams);

        }

        // The field and the row each get their own HelperElement; child == -1 marks a group-level
        // field. onEditTextClicked, onFocusReceived and onClick all read this tag.
        txtValue.setTag(new HelperElement(child == -1, element, group, child));
        txtValue.setOnFocusChangeListener(onFocusReceived);
        // textValidation is inherited from the base adapter.
        txtValue.addTextChangedListener(textValidation);
        view.setOnClickListener(onEditTextClicked);
        view.setTag(new HelperElement(child == -1, element, group, child));


        // Set attributes for textview
        if (elementType.type == ElementType.Type.NUMBER) {
            txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (elementType.type == ElementType.Type.EMAIL || element.isEmail()) {
            txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            // Text fields start each sentence with a capital.
            txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        // The stored value comes from the temp store, so a rebuilt row shows values entered since
        // the profile was loaded.
        String value = tempProfileStore.getData(element.getPathKey());
        // The previous field row, built just before this one, holds id count - 1, which the lookup
        // below depends on.
        count++;
        txtValue.setId(count);

        // The previous row's first child is a RelativeLayout holding its field. Next is wired for
        // the IME action and for the down, forward and right focus directions, so both the
        // keyboard and directional navigation land on the new field.
        if (previousView instanceof LinearLayout) {

            RelativeLayout prevChildView = (RelativeLayout) ((LinearLayout) previousView).getChildAt(0);
            EditText prev = (EditText) prevChildView.findViewById(count - 1);
            if (prev != null) {
                prev.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                prev.setNextFocusDownId(count);
                prev.setNextFocusForwardId(count);
                prev.setNextFocusRightId(count);
            } else {
                Log.d("com.view", "Error view");
            }

        }

        // The last child of a group gets Done; with 3 children, only child 2 matches since 2 + 1 =
        // 3. A group-level field (child -1) matches when the group has no children.
        if (getChildrenCount(group) == child + 1) {
            txtValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            txtValue.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (fillrFormListListener != null) {
                            fillrFormListListener.onDoneClicked(null);
                            // Need to take the group position and expand the next group.
                            if (v.getTag() instanceof HelperElement) {
                                HelperElement helperEle = (HelperElement) v.getTag();
                                if (helperEle != null) {
                                    int groupPos = helperEle.getGroupPos();
                                    // Done opens the following group with the keyboard when one
                                    // exists, otherwise the keyboard is hidden.
                                    if (groupPos + 1 < groupElements.size()) {
                                        View view = allTitleViews.get(groupPos + 1);
                                        expandAndOpenKeyboard(groupPos + 1, view);

                                    } else {
                                        Utils.hideKeyboard(mActivity);
                                    }
                                }
                            } else {
                                Utils.hideKeyboard(mActivity);
                            }
                            // Consumed only when a listener is set; otherwise returning false
                            // leaves Done to the TextView's default handling.
                            handled = true;
                        }

                    }
                    return handled;
                }
            });
        }
        // If the element is not edited inline, set inputtype as TYPE_NULL and open the picker on click
        if (!ElementType.isInlineEditingField(elementType)) {
            // TYPE_NULL replaces the input type set above, so no soft keyboard appears and the tap
            // opens the picker instead.
            txtValue.setInputType(InputType.TYPE_NULL);
            txtValue.setOnClickListener(onEditTextClicked);
        }

        mPlumbing.setInputFieldProperties(element, txtValue, value);

    }

    /**
     * -99 means no masking. A masked field becomes non-typable and shows the string from
     * maskValuesIfNecessary, while the real value stays in the temp store for onFocusReceived to
     * restore on the next focus.
     */
    private void maskValue(EditText textView, String value, HelperElement helperElement) {

        if (value != null && helperElement.getElement().getMaskingValue() != -99) {
            textView.setInputType(InputType.TYPE_NULL);
            String maskedValue = net.nordedex.helper.Utils.maskValuesIfNecessary(value, helperElement.getElement().getMaskingValue());
            textView.setText(maskedValue);
        }
    }

    /**
     * Keeps the floating label shown only for non-blank text; a value of three spaces hides it.
     */
    private void setFloatingText(MaterialEditText temp, String value) {

        if (value != null && value.trim().length() > 0) {
            temp.setFloatingLabelAlwaysShown(true);

        } else {
            temp.setFloatingLabelAlwaysShown(false);
        }

    }

    /**
     * Packs the element, optional list element, element type and current value into the dialog's
     * arguments; elementlist is added only when a list element is given.
     */
    private InputFragmentDialog getInputDialog(Element element, Element listelement, ElementType type, String elementValue) {
        InputFragmentDialog f = new InputFragmentDialog();
        Bundle args = new Bundle();
        args.putSerializable("element", element);
        if(listelement != null) {
            args.putSerializable("elementlist", listelement);
        }

        args.putSerializable("elementtype", type);
        args.putString("elementvalue", elementValue);
        f.setArguments(args);
        return f;
    }

    private AddressSelectionDialog getAddressSelectionDialog(Element childElement) {
        AddressSelectionDialog addressSelectionDialog = AddressSelectionDialog.newInstance(childElement);
        return addressSelectionDialog;
    }

    /**
     * Entry point for picker fields: remembers the tapped field and its HelperElement so
     * moveToNextField can write the picked value back and advance.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof HelperElement) {
            if (view instanceof EditText) {
                currentEditingTextView = (EditText) view;
            }
            HelperElement temp = (HelperElement) view.getTag();
            currentElement = temp;
            launchPicker(temp.getElement());
        }
    }

    /**
     * Only non-inline fields open a picker. A new dialog is built when none exists or the last one
     * is not visible, so a tap while a picker is showing does nothing. IllegalStateException,
     * which the fragment manager throws when showing after the host has saved its state, is logged
     * and dropped.
     */
    private void launchPicker(Element element) {
        // need to find out whether it's editable or not
        try {
            String data = tempProfileStore.getData(element.getPathKey());
            ElementType elementType = schema.getElementType(element);
            if (!ElementType.isInlineEditingField(elementType)) {
                shouldMoveNext = true;
                if (frag == null) {
                    frag = getInputDialog(element, null, elementType, data);
                    if (isHostVisible()) {
                        frag.setTargetFragment(mHostingFragment, refreshCode);
                        frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
                    }
                } else if (frag != null && !frag.isVisible()) {
                    frag = getInputDialog(element, null, elementType, data);
                    if (isHostVisible()) {
                        frag.setTargetFragment(mHostingFragment, refreshCode);
                        frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
                    }
                }
            }
        } catch (IllegalStateException ex) {
            Log.e(DataAdapter.class.getSimpleName(), "Could not show picker" + ex.getMessage());
        }
    }

    /**
     * The host must be both visible and added before a dialog is shown or given it as target.
     */
    private boolean isHostVisible() {
        return frag != null && mHostingFragment != null && mHostingFragment.isVisible() && mHostingFragment.isAdded();
    }

    public int getGroupCount() {
        return groupElements.size();
    }

    /**
     * Counted on the schema element of the group, not on the rows built so far.
     */
    public int getChildrenCount(int groupPos) {
        Element element = groupElements.get(groupPos).getElement();
        return element.getChildrenCount();
    }

    /**
     * Finds the first field in the row, direct or nested, that carries a HelperElement. An inline
     * field gets focus and the keyboard; a picker field is left for the user to tap. Either way
     * the search stops at that first tagged field.
     */
    private void processNextFieldView(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout titleView = (LinearLayout) view;
            for (int i = 0; i < titleView.getChildCount(); i++) {
                EditText field = null;
                View child = titleView.getChildAt(i);
                if (child instanceof EditText) {
                    field = (EditText) child;
                } else {
                    field = findChildEditView(child);
                }
                if (field != null && field.getTag() instanceof HelperElement) {
                    HelperElement helperElement = (HelperElement) field.getTag();

                    ElementType elementType = schema.getElementType(helperElement.getElement());

                    // We may need to move to the next
                    if (ElementType.isInlineEditingField(elementType)) {
                        field.requestFocus();
                        GeneralUtilities.showKeyboard(mActivity, field);
                        shouldMoveNext = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * A direct EditText child ends the search and nested groups are searched recursively; in
     * complete-field mode MaterialEditText views are passed over so the picker field is found
     * instead.
     */
    private EditText findChildEditView(View view) {
        EditText retVal = null;
        if (view instanceof ViewGroup) {
            ViewGroup temp = (ViewGroup) view;
            for (int i = 0; i < temp.getChildCount(); i++) {
                View viewChild = temp.getChildAt(i);
                if (mIsInCompleteFieldMode && viewChild instanceof MaterialEditText) {
                    // We want to display the picker
                    continue;
                }

                if (viewChild instanceof EditText) {
                    retVal = (EditText) viewChild;
                    break;
                } else if (viewChild instanceof ViewGroup) {
                    retVal = findChildEditView(viewChild);
                }
            }
        }
        return retVal;
    }

    /**
     * Non-recursive elements get a locale-formatted date from CalendarConverter based on the
     * element's type; all other values are returned unchanged.
     */
    private String formatCurrentEditingField(String value) {
        String retVal = value;
        if (currentElement != null && currentElement.getElement() != null && currentElement.getElement().isNonRecursiveType()) {
            retVal = CalendarConverter.getLocaleFormattedDate(value,
                schema.getElementType(currentElement.getElement()), mActivity);
        }
        return retVal;
    }

    /**
     * Called with the picker's result. The raw value is stored and the formatted value shown.
     * Focus then moves to the next group's field or the next child's field. currentElement is
     * cleared at the end of a group.
     */
    public void moveToNextField(String value, String elementPath) {
        // The raw picker value is stored before it is formatted, so the temp store keeps the
        // unformatted form while the field shows the formatted one.
        if(currentEditingTextView != null) {
            tempProfileStore.setData(elementPath, value, true);

            value = formatCurrentEditingField(value);
            currentEditingTextView.setText(value);

            setCreditCardImage(currentEditingTextView, schema.getElement(elementPath));
        }
        // A group-level field moves on to the next group's row; a child field moves to the next
        // child row of the same group; otherwise currentElement is cleared. With 3 children, child
        // 1 moves to child 2, and child 2 clears currentElement.
        if (shouldMoveNext && currentElement != null) {
            currentElement.getElement().setElementValue(value);
            if (currentElement.isGroupField() && currentElement.getGroupPos() + 1 < getGroupCount()) {
                View view = allTitleViews.get(currentElement.getGroupPos() + 1);
                processNextFieldView(view);
            } else if (!currentElement.isGroupField() && currentElement.getChildPos() + 1 < getChildrenCount(currentElement.getGroupPos())) {
                int nextPos = currentElement.getChildPos() + 1;
                HashMap<Integer, View> childViews = allChildViews.get(currentElement.getGroupPos());
                View view = childViews.get(nextPos);
                processNextFieldView(view);
            }
            else {
                currentElement = null;
            }

        }
    }

    /**
     * Icons carry the group position as their tag, so they toggle the group directly and skip the
     * selection-mode handling of onGroupClicked.
     */
    private View.OnClickListener onEditIconClicked = new View.OnClickListener() {
        @Override
        public void onClick(View groupView) {
            expandTitleAndAddViews(groupView);
        }
    };

    public void setIsInSelectionMode(boolean isInSelectionMode) {
        this.isInSelectionMode = isInSelectionMode;
    }

    public void setIsInCompleteFieldMode(boolean isInCompleteFieldMode) {
        this.mIsInCompleteFieldMode = isInCompleteFieldMode;
    }

    public void setRequiredCount(int requiredCount) {
        this.requiredCount = requiredCount;
    }

    /**
     * Checks the box of the selected row and unchecks the others by walking positions 0 to size -
     * 1; nothing changes when the selected position has no row.
     */
    private void updateClickedView() {
        View view = allTitleViews.get(mCurrentSelection);
        if (view != null) {
            CheckBox imgView = (CheckBox) view.findViewById(R.id.com_quatalor_id_tick_img);
            if (imgView != null) {
                imgView.setChecked(true);
            }
            for (int i = 0; i < allTitleViews.size(); i++) {
                View titleView = allTitleViews.get(i);
                CheckBox otherImgView = (CheckBox) titleView.findViewById(R.id.com_quatalor_id_tick_img);
                if (otherImgView != null && i != mCurrentSelection) {
                    otherImgView.setChecked(false);
                }
            }
        }
    }

    public ExtensionDataObject getCurrentSelection() {
        // Returns null when the selection lies past the end of the list.
        return mCurrentSelection < groupElements.size() ? groupElements.get(mCurrentSelection) : null;
    }

    public ExtensionDataObject getLastChild() {
        return (groupElements != null && groupElements.size() > 0) ? groupElements.get(groupElements.size() - 1) : null;
    }

    public int getCurrentSelectedIndex() {
        return mCurrentSelection;
    }

    /**
     * Rebuilds every row from groupElements and keeps the current selection while it is still in
     * range.
     */
    private void refreshViews() {
        this.inflateGroupAndChildElements(groupElements, (groupElements.size() > mCurrentSelection) ? groupElements.get(mCurrentSelection) : null, parentContainer);
    }

    public void setIsInApproveScreen(boolean isApproveScreen) {
        this.mIsInFinalScreen = isApproveScreen;
    }

    public void expandLastArrayGroup() {
        // Treats size - 1 as the last position, expanding it and opening the keyboard on its first
        // field.
        if (allTitleViews.size() > 0) {
            int lastIndex = allTitleViews.size() - 1;
            View view = allTitleViews.get(lastIndex);
            expandAndOpenKeyboard(lastIndex, view);
        }
    }

    /**
     * Toggles the group, then focuses the field of its first child row: that row's single
     * RelativeLayout holds the field at index 1, or the alternate field at index 2 in
     * complete-field mode. In complete-field mode a group without child rows focuses the
     * MaterialEditText at index 1 of its own row.
     */
    private void expandAndOpenKeyboard(int groupId, View view) {
        expandTitleAndAddViews(view);
        HashMap<Integer, View> childViews = allChildViews.get(groupId);
        if (childViews != null && childViews.size() > 0) {
            View firstChild = childViews.get(0);
            if (firstChild != null) {
                // Request focus and move to the edit text
                LinearLayout container = (LinearLayout) firstChild;
                if (container.getChildCount() == 1 && container.getChildAt(0) instanceof RelativeLayout) {
                    RelativeLayout childContainer = (RelativeLayout) container.getChildAt(0);
                    // The layout checks (one RelativeLayout, more than two children, an EditText
                    // at index 1) guard the index-based lookups against rows built from other
                    // layouts.
                    if (childContainer != null && childContainer.getChildCount() > 2 && childContainer.getChildAt(1) instanceof EditText) {
                        EditText txtValue = null;
                        if (mIsInCompleteFieldMode) {
                            txtValue = (EditText) childContainer.getChildAt(2);
                        } else {
                            txtValue = (EditText) childContainer.getChildAt(1);
                        }
                        if (txtValue != null) {
                            txtValue.requestFocus();
                            GeneralUtilities.showKeyboard(mActivity, txtValue);
                        }
                    }

                }
            }
        } else if (mIsInCompleteFieldMode) {
            // Material Edit Text
            View titleView = allTitleViews.get(groupId);
            LinearLayout container = (LinearLayout) titleView;
            if (container.getChildCount() == 1 && container.getChildAt(0) instanceof RelativeLayout) {
                RelativeLayout childContainer = (RelativeLayout) container.getChildAt(0);
                if (childContainer != null && childContainer.getChildCount() > 2 && childContainer.getChildAt(1) instanceof MaterialEditText) {
                    EditText txtValue = null;
                    txtValue = (MaterialEditText) childContainer.getChildAt(1);

                    if (txtValue != null) {
                        txtValue.requestFocus();
                        GeneralUtilities.showKeyboard(mActivity, txtValue);
                    }
                }
            }
        }
    }

    public void expandUsingElementPath(String groupKey) {
        // Keeps the default behaviour, where a collapsed address group opens the selection dialog.
        expandUsingElementPath(groupKey, false);
    }

    /**
     * With shouldExpand, an address group expands directly instead of opening the selection
     * dialog.
     */
    public void expandUsingElementPath(String groupKey, boolean shouldExpand) {
        // Only the first group whose path key equals groupKey is selected and expanded; a null key
        // matches nothing.
        for (int i = 0; i < groupElements.size(); i++) {
            ExtensionDataObject dataObject = groupElements.get(i);
            if (groupKey != null && groupKey.equals(dataObject.getElement().getPathKey())) {
                mShouldExpand = shouldExpand;
                View view = allTitleViews.get(i);
                mCurrentSelection = i;
                updateClickedView();
                expandAndOpenKeyboard(i, view);
                break;
            }
        }

    }

    /**
     * Saves the text of the last focused field to the temp store without waiting for focus loss.
     * Only MaterialEditText fields of elements that are not non-recursive are saved, and unlike
     * focus loss the profile store is not written.
     */
    public void storeCurrentElementData() {
        EditText textView = currentEditingTextView;

        if ((textView instanceof MaterialEditText && textView.getTag() instanceof HelperElement)) {
            HelperElement helperElement = (HelperElement) textView.getTag();
            if (!helperElement.getElement().isNonRecursiveType()) {
                String value = textView.getText().toString();
                textView.getParent();

                String pathKey = helperElement.getElement().getPathKey();

                helperElement.getElement().setElementValue(value);
                tempProfileStore.setData(pathKey, value, true);
            }
        }
    }

}
