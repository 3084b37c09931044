/*
 * Lets the user pick one entry from a repeating profile group (an array or address list) for the
 * namespace of the element being edited, and add or delete entries. onCreate reads the element and
 * the current selections from the arguments and resolves the group element. initSelectionView
 * builds a DataAdapter over the group and is rerun after each add, delete or refresh. Adds and
 * deletes go through PopArrayManager on the profile store, then updateTempStore copies the group's
 * count and list keys into the temp store. Expansion of new or empty entries is deferred with
 * Handler delays guarded by shouldExpandView.
 */
package com.quatalor.browsersdk.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.adapters.DataAdapter;
import com.quatalor.browsersdk.adapters.FillrBaseAdapter;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.FillrException;
import com.quatalor.core.R;
import com.quatalor.core.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.PublisherDBManager;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class FillrArraySelectionFragment extends FillrBSDKBaseFragment implements FillrSDKNavigationListener, FillrBaseUIEventListener {

    public static final String TAG = "ArraySelection2FragmentTag";

    /**
     * Raised when the user finishes choosing, either from the adapter's onArraySelected or from
     * onNextPressed.
     */
    public interface FillrArraySelectionListener {
        void onArraySelected();
    }

    private ArrayList<ExtensionDataObject> allElements;
    /**
     * Formatted namespace path with any trailing dot removed; used as the selection lookup key and
     * as each entry's group key.
     */
    private String groupPathKey = null;
    /**
     * Stays 0 when the edited element has no namespace, otherwise 1, and is passed to the adapter
     * as its required count.
     */
    private int requiredCount = 0;
    /**
     * Null when the namespace is missing or not in the schema, which makes initSelectionView,
     * adding and removing do nothing.
     */
    private Element groupElement = null;
    /* schema allows us to get the element details from the path key*/
    private Schema schema = null;
    private TextView titleTextView = null;
    /**
     * Replaced by every initSelectionView call; null until the first call in onViewCreated.
     */
    private DataAdapter viewCreator = null;
    private LinearLayout parentContainer = null;
    private ExtensionDataObject element = null;
    /*gets called to update the Listener */
    private FillrArraySelectionListener fillrArraySelectionListener = null;
    private FloatingActionButton addArray = null;
    /**
     * This empty map is replaced in onCreate by the map passed in the arguments.
     */
    private HashMap<String, ExtensionDataObject> selectedEntries = new HashMap<>();
    private ProfileStore profileStore = null;
    private PopArrayManager manager = null;
    private TempProfileStore tempProfileStore = null;
    /**
     * Set when a delayed expansion of the last group is wanted; the delayed runnables check it and
     * clear it, so clearing it earlier cancels a pending expansion.
     */
    private boolean shouldExpandView = false;

    public void setFillrFormListListener(FillrArraySelectionListener fillrFormListListener) {
        this.fillrArraySelectionListener = fillrFormListListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schema = Schema_.getInstance_(getActivity());
        profileStore = ProfileStore_.getInstance_(getActivity());
        manager = new PopArrayManager(profileStore);
        tempProfileStore = TempProfileStore.getInstance(getActivity());
        // The arguments must carry "editing.element", "allElements" and "selectedEntries", and the
        // element's namespace is read right away.
        Bundle extras = getArguments();
        element = (ExtensionDataObject) extras.getSerializable("editing.element");
        allElements = (ArrayList<ExtensionDataObject>) extras.getSerializable("allElements");
        selectedEntries = (HashMap<String, ExtensionDataObject>) extras.getSerializable("selectedEntries");

        // Resolve the group element from the element's namespace.
        String tempPath = element.getNamespace();
        if (tempPath != null) {
            // The regex strips one trailing dot, so a formatted key "X.Y." becomes "X.Y".
            groupPathKey = PopArrayManager.getFormattedPathKey(tempPath).replaceAll("\\.$", "");
            requiredCount = 1;
            Element element = schema.getElement(groupPathKey);
            if (element != null) {
                // A clone is kept rather than the schema's own instance.
                groupElement = element.clone();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.com_quatalor_array_selection2_fragment, container, false);
        parentContainer = (LinearLayout) containerView.findViewById(R.id.main_container);
        titleTextView = (TextView) containerView.findViewById(R.id.titleTextView);
        addArray = (FloatingActionButton) containerView.findViewById(R.id.btnAddArray);
        addArray.setOnClickListener(onAddArrayClicked);
        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GeneralUtilities.hideKeyboard(getActivity());
        // Expansion is armed before the first build so that a single empty entry can auto-expand
        // after its delay.
        shouldExpandView = true;
        initSelectionView();
    }

    /**
     * Adds a new entry to the group's parent in the profile store, syncs the temp store and
     * rebuilds the list.
     */
    private View.OnClickListener onAddArrayClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clone element
            if (groupElement != null && profileStore != null && schema != null) {

                // Show expanded view
                shouldExpandView = true;
                // The new entry is modelled on the schema element of the group's parent.
                Element clone = schema.getElement(groupElement.getParentPathKey());
                clone = clone.clone();
                // For addresses the extra address element is used instead, auto-expansion is
                // cancelled, and the adapter's address selection dialog opens for its last child
                // if it has one.
                if (clone != null && clone.isAddress()) {

                    clone = manager.getExtraAddressElement(clone);
                    shouldExpandView = false;

                    ExtensionDataObject lastChild = viewCreator.getLastChild();
                    if (lastChild != null) {
                        viewCreator.showAddressSelectionDialog(lastChild.getElement());
                    }
                }

                // The profile store gets the new namespace first, so updateTempStore can copy its
                // new count and list values and initSelectionView can read the added entry.
                manager.addNamespaceToProfile(clone, false);
                updateTempStore(false, clone);
                initSelectionView();

                // After 650 ms the newest group is expanded, unless shouldExpandView was cleared
                // in the meantime; address additions clear it immediately.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldExpandView) {
                            viewCreator.expandLastArrayGroup();
                            shouldExpandView = false;
                        }
                    }
                }, 650);
            }
        }
    };

    /**
     * Receives the adapter's row events: selection is forwarded, a long press on a field-array
     * title offers deletion, Done switches the activity to its fill view, and the add button hides
     * while a field is being edited.
     */
    FillrFormApproveFragment.FillrFormListListener viewActionListener = new FillrFormApproveFragment.FillrFormListListener() {
        @Override
        public void onArrayClicked(ExtensionDataObject o) {

        }

        @Override
        public void onArraySelected() {
            if (fillrArraySelectionListener != null) {
                fillrArraySelectionListener.onArraySelected();
            }
        }

        @Override
        public void onFocusChanged() {
        }

        @Override
        public void onTitleLongPress(final ExtensionDataObject extensionDataObject) {

            Element element = schema.getElement(extensionDataObject.getElement().getParentPathKey());
            // Deletion is offered only when the pressed element's parent is an array element and
            // the pressed element is itself a field array.
            if (element != null && element.isArrayElement()) {
                if (extensionDataObject.getElement().isFieldArray()) {

                    DialogUtil.showConfirmationDialog(getActivity(), getString(R.string.remove_array, extensionDataObject.getElement().getDisplayName()),
                            getString(R.string.array_delete_confirmation), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // On confirm the entry is removed from the profile store, its
                                    // group's count and list keys are copied to the temp store,
                                    // and the view is rebuilt; any other button just dismisses.
                                    if (DialogInterface.BUTTON_POSITIVE == i) {
                                        if (extensionDataObject != null) {
                                            removeArray(extensionDataObject.getElement());
                                            updateTempStore(true, extensionDataObject.getElement());
                                            initSelectionView();
                                        }
                                    } else {
                                        dialogInterface.dismiss();
                                    }
                                }
                            });
                }
            }
        }

        @Override
        public void onDoneClicked(ExtensionDataObject o) {
            ((FillrBSDKProfileDataApproveActivity) getActivity()).selectAndShowFillView();
        }

        @Override
        public void userEditingField(boolean hasFocus) {
            // The add button's visibility changes only while this fragment is visible.
            if (isVisible()) {
                if (addArray != null) {
                    addArray.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                }
            }

        }
    };

    // Copies the array's ".Count" and ".All" values from the profile store into the temp profile store.
    private void updateTempStore(boolean bDelete, Element deletedElement) {
        if (deletedElement != null) {
            HashMap<String, String> modifiedData = new HashMap<>();
            ArrayList<String> firstLoadKeys = new ArrayList<>();
            String parentPath = null;
            Element element = null;
            String path = deletedElement.getPathKey();
            HashMap<String, String> unModifiedData = profileStore.getCopyProperties();
            modifiedData = tempProfileStore.getAllModifiedData();
            path = PopArrayManager.getFormattedPathKey(path);
            if (path != null) {
                // The formatted path, without its trailing dot, is looked up in the schema.
                element = schema.getElement(path.replaceAll("\\.$", ""));
            }
            if (element != null) {
                // The parent path is the element's own key when it is a top-level array element
                // and its parent key otherwise; a top-level non-array element leaves it null.
                if (element.getParentPathKey() == null) {
                    if (element.isArrayElement()) {
                        parentPath = element.getPathKey();
                    }
                } else {
                    parentPath = element.getParentPathKey();
                }
            }
            if (parentPath == null) {
                // With no parent path, the problem is reported to Bugsnag and nothing is synced.
                Bugsnag.notify(new FillrException("Cannot find parent element when syncing temp store" + deletedElement.getPathKey()));
            } else {
                Iterator<String> it = unModifiedData.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Only keys under parentPath itself are synced.
                    if (key.startsWith(parentPath + ".")) {
                        // Only keys ending in ".Count" or ".All" are copied, each with the flag
                        // true; with parent "P", "P.Count" is copied, but "P.Name" and "PX.Count"
                        // are not.
                        if (key.endsWith(".Count")) {
                            tempProfileStore.setData(key, unModifiedData.get(key), true);
                        } else if (key.endsWith(".All")) {
                            tempProfileStore.setData(key, unModifiedData.get(key), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the adapter's current choice under the edited element's namespace, saves its index,
     * and returns the whole map, including entries passed in for other namespaces. It reads
     * viewCreator, so initSelectionView must have run.
     */
    public HashMap<String, ExtensionDataObject> getSelectedEntries() {
        ExtensionDataObject selection = viewCreator.getCurrentSelection();
        int currentSelectedIndex = viewCreator.getCurrentSelectedIndex();

        selectedEntries.put(element.getNamespace(), selection);
        storeArrayPreference(element.getNamespace(), currentSelectedIndex);

        return selectedEntries;
    }

    private void storeArrayPreference(String formNamespace, int currentSelectedIndex) {
        String domain = getSDKProfileActivity().getDomain();
        // A null namespace or a negative index stores nothing; otherwise the index is saved for
        // this domain and namespace.
        if (formNamespace != null && currentSelectedIndex >= 0) {
            mPreferences.setSelectedArrayIndex(domain, formNamespace, currentSelectedIndex);
        }
    }

    /**
     * Rebuilds the adapter from the group's parent. Array parents list every array instance,
     * address parents list their address elements, and other parents list their children with the
     * add button hidden. The initial selection is the stored entry for the group key or, failing
     * that, the entry whose path equals the group element's. It may then add an entry, expand an
     * address, or schedule expansion of a single empty entry.
     */
    private void initSelectionView() {

        if (groupElement != null) {

            Element parentGroup = schema.getElement(groupElement.getParentPathKey());

            List<Element> elementsToSelect;
            if (parentGroup.isArrayElement()) {
                elementsToSelect = manager.readAllArrayElementsForNameSpace(parentGroup.getFirstChildElement());
            } else if (parentGroup.isAddress()) {
                elementsToSelect = manager.getAddressElements(parentGroup);
            } else {
                elementsToSelect = parentGroup.getChildElements();
                addArray.setVisibility(View.GONE);
            }

            ArrayList<ExtensionDataObject> elementsList = new ArrayList<>();
            for (Element e : elementsToSelect) {
                ExtensionDataObject obs = new ExtensionDataObject(e.getPathKey(), null, e);
                obs.setGroupKey(groupPathKey);
                elementsList.add(obs);
            }

            ExtensionDataObject selectedObject = selectedEntries.get(groupPathKey);

            Element namespaceElement = schema.getElement(element.getNamespace());
            String title = namespaceElement.getDisplayName();
            if (selectedObject == null) {
                for (ExtensionDataObject extensionObj : elementsList) {
                    if (groupElement.getPathKey().equals(extensionObj.getElement().getPathKey())) {
                        selectedObject = extensionObj;
                        break;
                    }
                }
            }

            viewCreator = new DataAdapter(getActivity(), this, 10);
            viewCreator.setIsInSelectionMode(true);
            viewCreator.inflateGroupAndChildElements(elementsList, selectedObject, parentContainer);
            viewCreator.setRequiredCount(requiredCount);
            titleTextView.setText(getString(R.string.choose_your_array, title));
            viewCreator.setFillrFormListListener(viewActionListener);
            viewCreator.setTextChangeListener(new FillrBaseAdapter.OnTextChangeListener() {
                @Override
                public void onUserEditingStarted() {
                    if (addArray != null) {
                        addArray.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onUserEditingFinished() {
                    if (addArray != null) {
                        addArray.setVisibility(View.VISIBLE);
                    }
                }
            });

            Element singleElement = null;
            if (elementsToSelect.size() == 0) {
                // An empty group is handled as if the add button had been tapped, and that handler
                // runs initSelectionView again.
                onAddArrayClicked.onClick(addArray);

            } else if (parentGroup.isAddress()) {

                // An address namespace with no data in the temp store is expanded directly, and
                // the generic expansion is cancelled.
                boolean hasData = manager.hasData(tempProfileStore, namespaceElement);
                if (!hasData) {
                    shouldExpandView = false;
                    expandAddress(namespaceElement);
                }

            } else if (elementsToSelect.size() == 1) {
                // A group with exactly one entry is a candidate for auto-expansion.
                singleElement = elementsToSelect.get(0);
            }

            if (singleElement != null) {
                boolean hasData = manager.hasData(tempProfileStore, singleElement);
                if (!hasData) {
                    // If that single entry has no data, it expands after 600 ms, provided
                    // shouldExpandView is still set; the flag is cleared first so the expansion
                    // happens once.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldExpandView) {
                                shouldExpandView = false;
                                viewCreator.expandLastArrayGroup();
                            }
                        }
                    }, 600);
                }
            }
        }
    }

    /**
     * Schedules an expansion by path after 350 ms and clears shouldExpandView at once, so other
     * pending expansions are skipped. The delayed step acts only on an element that is not itself
     * an address.
     */
    private void expandAddress(final Element address) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!address.isAddress()) {
                    viewCreator.expandUsingElementPath(address.getPathKey());
                }
            }
        }, 350);

        shouldExpandView = false;
    }

    /**
     * Removes the element's data through minusArrayCount, passes the new count and the parent's
     * path to PublisherDBManager.removeOutOfDateReference, and then rebuilds the view.
     */
    private void removeArray(Element element) {

        if (element != null && groupElement != null && schema != null) {

            Element clone = schema.getElement(groupElement.getParentPathKey());
            // Address elements switch the target to the extra address element, which is the same
            // group that minusArrayCount uses.
            if (element.isAddress()) {
                clone = manager.getExtraAddressElement(clone);
            }

            if (clone != null) {
                int newCount = minusArrayCount(element);
                PublisherDBManager.removeOutOfDateReference(getActivity(), manager, schema, clone.getPathKey(), newCount);
                initSelectionView();
            }
        }
    }

    /**
     * Returns the count that the manager reports after removing the element from the parent group
     * or its extra address element, and 0 when there is no manager.
     */
    private int minusArrayCount(Element element) {
        int newCount = 0;
        if (manager != null) {

            Element parentGroup = schema.getElement(groupElement.getParentPathKey());

            if (parentGroup != null && parentGroup.isAddress()) {
                parentGroup = manager.getExtraAddressElement(parentGroup);
            }

            newCount = manager.removeProfileData(parentGroup, element, false, getActivity());
        }
        return newCount;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with result data is handled: the returned value and key go to the
        // adapter, which moves on to the next field.
        if (requestCode == 10) {
            if (data != null) {
                String elementValue = data.getStringExtra("element.value");
                String elementKey = data.getStringExtra("element.key");

                Element mElement = (Element) data.getSerializableExtra("element");
                if (viewCreator != null) {
                    viewCreator.moveToNextField(elementValue, elementKey);
                }
            }
        }
    }

    @Override
    public void onNextPressed() {
        // Next in the navigation ends the selection in the same way as a selection made in the
        // adapter.
        if (fillrArraySelectionListener != null) {
            fillrArraySelectionListener.onArraySelected();
        }
    }

    @Override
    public void refreshView() {
        GeneralUtilities.hideKeyboard(getActivity());

        // Clearing the flag before rebuilding makes any expansion already scheduled do nothing,
        // unless the rebuild arms the flag again.
        shouldExpandView = false;
        initSelectionView();
    }

    @Override
    public void onManualEntry(Element element) {
        if (viewCreator != null && element != null) {
            // Expands the adapter row whose path matches the element's path key.
            viewCreator.expandUsingElementPath(element.getPathKey(), true);
        }
    }
}
