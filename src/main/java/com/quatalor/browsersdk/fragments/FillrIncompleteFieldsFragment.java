/*
 * Builds a screen listing the form fields that still lack profile data, so the user can complete
 * them. onCreate gets the schema, the temp profile store, the profile store and a PopArrayManager
 * over that profile store; onViewCreated relies on all four. It reads the empty-field map from the
 * arguments, keeps the entries for which the manager finds relevant processed fields, trims the
 * children of a clone of each, sorts the result and hands it to a DataAdapter that inflates rows
 * into the main container. Adapter callbacks (refreshView, onManualEntry) and onActivityResult for
 * the incomplete refresh code all act on that same adapter.
 */
package com.quatalor.browsersdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.adapters.DataAdapter;
import com.quatalor.browsersdk.adapters.FillrAdapterRefreshCode;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class FillrIncompleteFieldsFragment extends FillrBSDKBaseFragment implements FillrBaseUIEventListener {

    /**
     * Bundle keys written by newInstance; onViewCreated reads back only ARGS_EMPTY_FIELDS.
     */
    public static final String ARGS_EMPTY_FIELDS = "ARGS_EMPTY_FIELDS";
    public static final String ARGS_SELECTED_ARRAY_FIELDS = "ARGS_SELECTED_ARRAY_FIELDS";


    public static final String TAG = "FillrIncompleteFieldsFragment";
    private LinearLayout mMainContainer = null;
    private TextView mTxtTitle = null;
    private DataAdapter viewCreator = null;

    private Schema mSchema = null;
    private TempProfileStore mTempProfileStore = null;
    private PopArrayManager mManager = null;
    private ProfileStore mProfileStore = null;
    private HashMap<String, Element> emptyFields = null;
    private ArrayList<ExtensionDataObject> mList;

    /**
     * Every callback is empty, so form-list events the adapter raises through this listener do
     * nothing in this fragment.
     */
    FillrFormApproveFragment.FillrFormListListener listener = new FillrFormApproveFragment.FillrFormListListener() {
        @Override
        public void onDoneClicked(ExtensionDataObject element) {

        }

        @Override
        public void onArraySelected() {

        }

        @Override
        public void onArrayClicked(ExtensionDataObject element) {

        }

        @Override
        public void onTitleLongPress(ExtensionDataObject element) {

        }

        @Override
        public void onFocusChanged() {

        }

        @Override
        public void userEditingField(boolean editing) {

        }

    };

    /**
     * Both maps go into the arguments as Serializable values, so they must be serialisable.
     */
    protected static FillrIncompleteFieldsFragment newInstance(HashMap<String, Element> emptyFields, HashMap<String, ExtensionDataObject> selectedEntries) {
        FillrIncompleteFieldsFragment fragment =
            new FillrIncompleteFieldsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGS_EMPTY_FIELDS, emptyFields);
        arguments.putSerializable(ARGS_SELECTED_ARRAY_FIELDS, selectedEntries);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSchema = Schema_.getInstance_(getContext());
        mTempProfileStore = TempProfileStore.getInstance(getContext());
        mProfileStore = ProfileStore_.getInstance_(getContext());
        // The array manager wraps the persistent profile store, while the field checks below read
        // data from the temp store.
        mManager = new PopArrayManager(mProfileStore);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.com_quatalor_incomplete_fields_fragment, container, false);
        mMainContainer = (LinearLayout) containerView.findViewById(R.id.main_container);
        mTxtTitle = (TextView) containerView.findViewById(R.id.titleTextView);
        mTxtTitle.setText(getString(R.string.fillr_complete_missing_info));
        return containerView;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Bundle b = getArguments();
        mList = new ArrayList<>();
        // With no arguments, mList stays empty and viewCreator stays null; onActivityResult,
        // onManualEntry and storeCurrentField check for that null.
        if (b != null) {
            emptyFields = (HashMap<String, Element>) b.getSerializable(ARGS_EMPTY_FIELDS);
            // Formatted path keys of address groups already listed, so that several form fields in
            // the same address group yield a single row.
            Set<String> existingAddresses = new HashSet<>();
            if (emptyFields != null) {
                // The loop walks a copy of the map.
                HashMap<String, Element> formFields = new HashMap<>(emptyFields);
                for (Map.Entry<String, Element> entry : formFields.entrySet()) {
                    String namespace = entry.getKey();
                    Element elementVal = entry.getValue();
                    HashSet<Element> relevantFields = new HashSet<>();

                    FillrBSDKProfileDataApproveActivity sdkProfileActivity = getSDKProfileActivity();
                    List<String> fields = sdkProfileActivity.getProcessedFields();

                    // getRelevantData fills relevantFields; an entry for which it adds nothing
                    // gets no row.
                    mManager.getRelevantData(mTempProfileStore, elementVal, relevantFields, fields, mSchema, namespace);
                    if (relevantFields.size() > 0) {
                        // The clone, not the element held in emptyFields, is trimmed and shown.
                        Element clone = entry.getValue().clone();
                        if(clone.isAddress()) {
                            // The first address element for a group switches the row namespace to
                            // its own path key and records the group; a later element whose
                            // formatted key was already seen is skipped.
                            if(!existingAddresses.contains(PopArrayManager.getFormattedPathKey(elementVal.getPathKey()))) {
                                namespace = clone.getPathKey();
                                existingAddresses.add(PopArrayManager.getFormattedPathKey(namespace));
                            } else {
                                continue;
                            }
                        }

                        // Trimming uses the original form key, even when the namespace above was
                        // replaced for an address.
                        removeUnMappedElements(clone, entry.getKey());
                        ExtensionDataObject extensionDataObject = new ExtensionDataObject(namespace, null, clone);
                        mList.add(extensionDataObject);
                    }
                }
            }

            Collections.sort(mList, mSchema.createFieldSorterDataObject(mTempProfileStore, mManager, false));
            // The refresh code passed here is the request code that onActivityResult matches.
            viewCreator = new DataAdapter(getActivity(), this, FillrAdapterRefreshCode.ADAPTER_INCOMPLETE_REFRESH_CODE);
            viewCreator.setIsInCompleteFieldMode(true);
            viewCreator.setFillrFormListListener(listener);
            initSelectionView();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for that request code that carry data advance the adapter, using the
        // "element.value" and "element.key" extras; other results are ignored.
        if (requestCode == FillrAdapterRefreshCode.ADAPTER_INCOMPLETE_REFRESH_CODE && data != null) {
            String elementValue = data.getStringExtra("element.value");
            String elementKey = data.getStringExtra("element.key");
            if (viewCreator != null) {
                viewCreator.moveToNextField(elementValue, elementKey);
            }
        }
    }

    /**
     * Removes the child elements which already have data or are not in the processed fields list
     */
    private void removeUnMappedElements(Element element, String formNamespace) {
        // A child is dropped when the temp store holds non-blank data for it. Otherwise, for types
        // where isNonRecursiveType is false, the child is dropped when its formatted key is not a
        // processed field. For the other types, it is dropped when none of its own children is a
        // processed field.
        FillrBSDKProfileDataApproveActivity sdkProfileActivity = getSDKProfileActivity();
        if (sdkProfileActivity != null) {

            List<String> fields = sdkProfileActivity.getProcessedFields();
            if (element != null  && fields != null) {
                // Removals are gathered first and applied after the indexed loop, so the child
                // list does not change while it is being walked.
                ArrayList<Element> removeChildElements = new ArrayList<Element>();
                List<Element> childElements = element.getChildElements();
                for (int i = 0; i < childElements.size(); i++) {
                    Element childEle = childElements.get(i);
                    String data = mTempProfileStore.getData(childEle.getPathKey());
                    if (data != null && data.trim().length() > 0) {
                        removeChildElements.add(childEle);
                    } else {
                        if (!ElementType.isNonRecursiveType(childEle.getElementTypeName())) {
                            String formattedPathKey = PopArrayManager.getFormattedPathKey(childEle.getPathKey());
                            if(childEle.isAddress()) {
                                // For address children, the key is rebuilt from the form namespace
                                // plus the part of the child path after its parent path. For
                                // example, parent "P" and child "P.Street" give formNamespace +
                                // ".Street".
                                String subPath = childEle.getPathKey().substring(childEle.getParentPathKey().length(), childEle.getPathKey().length());
                                formattedPathKey = formNamespace+subPath;
                            }
                            if (!fields.contains(formattedPathKey)) {
                                removeChildElements.add(childEle);
                            }
                        } else {
                            List<Element> recursiveChilds = childEle.getChildElements();
                            // The child is queued once, and only when none of its grandchildren
                            // is among the processed fields.
                            int count = 0;
                            for (Element recursiveEle : recursiveChilds) {
                                String formattedPathKey = PopArrayManager.getFormattedPathKey(recursiveEle.getPathKey());
                                if (fields.contains(formattedPathKey)) {
                                    count++;
                                }
                            }
                            if (count == 0) {
                                removeChildElements.add(childEle);
                            }
                        }
                    }
                }
                for (Element ele : removeChildElements) {
                    element.removeChildElement(ele);
                }
            }
        }
    }

    @Override
    public void refreshView() {
        // The keyboard is hidden before every row in mList is inflated again from the current
        // data.
        GeneralUtilities.hideKeyboard(getActivity());
        initSelectionView();
    }

    private void initSelectionView() {
        viewCreator.inflateGroupAndChildElements(mList, null, mMainContainer);
    }

    @Override
    public void onManualEntry(Element elementConf) {
        if (viewCreator != null && elementConf != null) {
            // Opens the row whose element path matches the manually entered element.
            viewCreator.expandUsingElementPath(elementConf.getPathKey(), true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    public void storeCurrentField() {
        // Saves the field being edited only when the adapter exists and the fragment is visible.
        if (viewCreator != null && isVisible()) {
            viewCreator.storeCurrentElementData();
        }
    }
}
