/*
 * Runs the screen where values mapped from a web form are shown, adjusted and approved before the
 * form is filled. Loading starts in onViewCreated, which asks the hosting activity for mapped
 * fields; the answer arrives in onFieldsReceived, and startProcess then turns each field into a
 * cloned schema element in processedElementMap. Several passes regroup that map: subfields are
 * nested under non-recursive parents, array fields and addresses are grouped, and a stored entry
 * is picked per group. The result is drawn through a DataAdapter, and the user may pick other
 * entries in an array-selection fragment. On fill, edits are saved to the profile store, a JSON
 * payload is built, empty fields may be reported in a dialog, and the payload is returned as the
 * activity result.
 */
package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.quatalor.browsersdk.FEAnimations;
import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.adapters.DataAdapter;
import com.quatalor.browsersdk.adapters.FillrAdapterRefreshCode;
import com.quatalor.browsersdk.model.DAOUtility;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrFormApproveScreenAnalytics;
import com.quatalor.core.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrFormApproveFragment extends FillrBSDKBaseFragment implements FillrBSDKProfileDataApproveActivity.FieldsRequestedListener {
    public static final String TAG = "fillrApproveTag";
    /**
     * Request code that onActivityResult pairs with RESULT_OK to read a "selectedEntries" map from
     * the returned intent.
     */
    public static final int FILLR_REQUEST_CODE = 65000;

    /**
     * Looked up through the overridable getProgressBarIndicator; made visible while fields
     * download and hidden once initDataAndArraySelection runs.
     */
    protected View progressBar = null;

    /**
     * Button handler for the "no form detected" error dialog, whichever place shows it; it cancels
     * the whole process.
     */
    DialogInterface.OnClickListener onNoFieldsDetectedClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelProcess();
        }
    };

    /**
     * Inverts the checkbox state: a checked box turns empty-field notifications off on the
     * activity.
     */
    CompoundButton.OnCheckedChangeListener onEmptyFieldsNotif = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
            if (sdkActivity != null) {
                sdkActivity.setEmptyFieldsNotif(!isChecked);
            }
        }
    };

    /**
     * True when startProcess leaves at least one entry in processedElementMap; together with
     * hasProcessedFields it decides whether the no-fields error appears.
     */
    private boolean hasFields = false;
    private int currentPos = 0;
    /**
     * Set from the launch arguments, or by startProcess when it runs before the field data arrive,
     * so that onFieldsReceived starts processing on arrival.
     */
    private boolean readyToProcess = false;
    /**
     * Set at the end of initDataAndArraySelection; the help tour's dismiss listener shows the
     * deferred no-fields error only after this is true.
     */
    private boolean hasProcessedFields = false;
    /**
     * True while the help tour is pending or open, which makes initDataAndArraySelection leave the
     * no-fields error to the tour's dismiss listener.
     */
    private boolean isHelpDialogShow = false;
    /**
     * True until the first showProcessedElements call; only that call sorts sortedList and may
     * show the help tour.
     */
    private boolean sortWithEmptyFields = true;
    /**
     * Built in initDataAndArraySelection; showProcessedElements and the ADAPTER_FILLFORM_CODE
     * result need it to exist.
     */
    private DataAdapter viewCreator = null;
    /**
     * Assigned lazily when iterateThroughElements reaches a leaf or when data are written; the
     * first sort and getFillPath read it, so it stays null until one of those has run.
     */
    private TempProfileStore tempProfileStore = null;
    private FillrFormApproveScreenAnalytics mAnalytics = null;

    private JSONObject payload = null;
    private Schema schema = null;
    private PopArrayManager manager = null;
    private ProfileStore profileStore = null;
    private TextView keystrokeCountTextView = null;
    private LinearLayout parentContainer = null;
    /**
     * Mapped form key to page value, delivered by onFieldsReceived; null means the data have not
     * arrived yet.
     */
    private HashMap<String, String> fieldsWithData = null;
    private ArrayList<String> mappingErrors = null;
    /**
     * Central state of the screen: insertion-ordered map from form namespace or group path to the
     * element shown; every processing pass and selection rewrites it in place.
     */
    private LinkedHashMap<String, Element> processedElementMap = null;
    /**
     * Group path to how many entries the group needs (highest array index plus one); groups are
     * removed as they get resolved, and an empty map switches the cancel button to "Cancel" and
     * lets movePrevious cancel.
     */
    private HashMap<String, Integer> arrayGroupRequired = null;
    /**
     * Both filled by createPayLoad in showFillPrompt; allMappedVals also gains a "domain" entry
     * before being stored as history.
     */
    private HashMap<String, Element> emptyFields = null;
    private Map<String, String> allMappedVals = null;
    /**
     * Copy of the form-namespace-to-group mapping from the latest groupArrayElements call.
     */
    private HashMap<String, String> formToGroupMapping = new HashMap<>();
    /**
     * Group key to the entry the user picked; replaced from the selection fragment or an activity
     * result and handed back to the selection fragment when it reopens.
     */
    private HashMap<String, ExtensionDataObject> selectedEntries = new HashMap<>();
    /**
     * Addresses swapped in by getPreSelectedAdd because the default one was empty; passed to the
     * incomplete-fields screen when the user chooses to edit empty fields.
     */
    private HashMap<String, ExtensionDataObject> preSelectedEmptyFields = new HashMap<>();
    /**
     * Rows handed to the adapter; kept across redraws so rows keep their positions, with matching
     * namespaces replaced in place.
     */
    private ArrayList<ExtensionDataObject> sortedList = null;

    /**
     * Row callbacks for the adapter; only done, array click and focus change do anything here, the
     * rest are no-ops.
     */
    FillrFormListListener onListChangeListeners = new FillrFormListListener() {
        @Override
        public void onArraySelected() {
        }

        @Override
        public void onTitleLongPress(ExtensionDataObject extensionDataObject) {
        }

        @Override
        public void userEditingField(boolean hasFocus) {
        }

        @Override
        public void onDoneClicked(ExtensionDataObject element) {
            GeneralUtilities.hideKeyboard(getActivity());
        }

        @Override
        public void onArrayClicked(ExtensionDataObject element) {
            startEditElement(element);
        }

        @Override
        public void onFocusChanged() {
            // The counter is rebuilt from the temp profile store on each focus change.
            recalculateKeystrokeCount();
        }
    };

    /**
     * Callbacks the row adapter receives through setFillrFormListListener.
     */
    public interface FillrFormListListener {
        void onArraySelected();

        void onArrayClicked(ExtensionDataObject element);

        void onTitleLongPress(ExtensionDataObject extensionDataObject);

        void userEditingField(boolean hasFocus);

        void onFocusChanged();

        void onDoneClicked(ExtensionDataObject element);
    }

    /**
     * Negative button of the empty-fields dialog: instead of filling, it switches to the
     * incomplete-fields screen with the live processedElementMap and the preselected addresses.
     */
    private DialogInterface.OnClickListener onCancelDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FillrBSDKProfileDataApproveActivity activity = getSDKProfileActivity();
            setButtonTextBack();
            activity.hideFillButton();
            activity.animateFragments(FillrIncompleteFieldsFragment.newInstance(processedElementMap, preSelectedEmptyFields), true, "FillrIncompleteFieldsFragment");
            dialog.dismiss();
        }
    };

    /**
     * Positive button of the empty-fields dialog; fills using the values collected by the last
     * showFillPrompt.
     */
    private DialogInterface.OnClickListener onOkFill = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            fillForm(allMappedVals);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.com_quatalor_form_approve_fragment2, container, false);
        parentContainer = (LinearLayout) containerView.findViewById(R.id.main_container);
        progressBar = containerView.findViewById(getProgressBarIndicator());

        keystrokeCountTextView = (TextView) containerView.findViewById(R.id.keystroke_count);

        Bundle b = getArguments();
        if (b != null) {
            // A true flag lets processing begin as soon as fields arrive, without a separate
            // startProcess call.
            readyToProcess = b.getBoolean("com.quatalor.startfillrprocess");
        }

        // Retaining the instance keeps the downloaded fields and all maps across configuration
        // changes instead of requesting them again.
        setRetainInstance(true);

        return containerView;
    }

    /**
     * Id of the progress view; subclasses may return a different id for their layout.
     */
    public int getProgressBarIndicator() {
        return R.id.progress_bar;
    }

    /**
     * Logs the screen-opened event, then requests mapped fields; the answer arrives later in
     * onFieldsReceived.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        mAnalytics = new FillrFormApproveScreenAnalytics(getActivity());
        act.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.initScreen, mAnalytics);

        startDownloadFields();
    }

    /**
     * Shows the tour 500 ms later, only while the activity is still active; its dismiss listener
     * clears isHelpDialogShow and shows the no-fields error that initDataAndArraySelection held
     * back.
     */
    public void showHelpDialog() {
        Runnable showTourDialog = new Runnable() {
            @Override
            public void run() {
                FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
                if (act != null && act.isActive()) {
                    act.showTourDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isHelpDialogShow = false;
                            if (!hasFields && hasProcessedFields) {
                                FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
                                if (act != null && act.isActive()) {
                                    String errorMessage = FillrMappings.getErrorMessage(mappingErrors, getActivity());
                                    DialogUtil.showGenericDialog(getActivity(),
                                            act.getString(R.string.field_detection_error_title),
                                            errorMessage,
                                            act.getString(R.string.no_form_detected_btn_text), onNoFieldsDetectedClicked);
                                }
                            }
                        }
                    });
                }
            } //End Run
        };
        // The Handler is bound to the calling thread's looper, so the tour runs on the UI thread
        // when this is called from there.
        Handler h = new Handler();
        h.postDelayed(showTourDialog, 500);
    }

    /**
     * The result may arrive on any thread, so all state is set inside runOnUiThread; if the
     * activity is no longer active the result is dropped.
     */
    @Override
    public void onFieldsReceived(final HashMap<String, String> fieldsWithData, final ArrayList<String> mappingErrors) {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if (act != null && act.isActive()) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    // Schema, profile store and array manager are obtained here, and every later
                    // pass depends on them being set before startProcess runs.
                    schema = Schema_.getInstance_(getActivity());
                    profileStore = ProfileStore_.getInstance_(getActivity());
                    manager = new PopArrayManager(profileStore);
                    FillrFormApproveFragment.this.fieldsWithData = fieldsWithData;
                    FillrFormApproveFragment.this.mappingErrors = mappingErrors;
                    if (readyToProcess) {
                        startProcess();
                    }
                }
            });
        }
    }

    public void startProcess() {
        GeneralUtilities.hideKeyboard(getActivity());

        // Called before the data arrived: mark ready so onFieldsReceived starts processing
        // instead.
        if (fieldsWithData == null) {
            readyToProcess = true;
        }

        if (fieldsWithData != null) {
            processedElementMap = new LinkedHashMap<String, Element>();
            Iterator<Map.Entry<String, String>> it = fieldsWithData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                // Keys unknown to the schema are dropped; known elements are cloned so setting the
                // page value never changes the schema's own element.
                Element element = schema.getElement(entry.getKey());
                if (element != null) {
                    element = element.clone();
                    element.setElementValue(entry.getValue());
                    processedElementMap.put(entry.getKey(), element);
                }
            }

            // The passes run in this order: nest subfields under non-recursive parents, clear the
            // child list of every entry, then group array and address entries and record how many
            // entries each group needs.
            transferFieldsToExpandable(processedElementMap, /* shouldProcessArray = */ false);
            removeChildrenElements(processedElementMap);
            processArrayElements(processedElementMap);

            // Replace address entries with fresh schema elements
            ArrayList<String> addressTemp = new ArrayList<>();
            // Keys are collected first and changed afterwards, because removing while iterating
            // entrySet would throw ConcurrentModificationException.
            for(Map.Entry<String, Element> temp : processedElementMap.entrySet()) {
                if (temp.getKey().contains("AddressDetails")) {
                    addressTemp.add(temp.getKey());
                }
            }

            // Each address entry loses its page value and gets a fresh schema clone;
            // remove-then-put moves it to the end of the insertion order, and a key the schema
            // lacks is dropped.
            for(String key : addressTemp) {
                processedElementMap.remove(key);
                Element element = schema.getElement(key);
                if (element != null) {
                    element = element.clone();
                    processedElementMap.put(key, element);
                }
            }

            hasFields = processedElementMap.size() > 0;
            initDataAndArraySelection();
        }
    }
    /**
     * Enables the buttons, hides progress, counts keystrokes and builds the adapter before
     * showArraySelection, which draws the rows directly or 100 ms later.
     */
    private void initDataAndArraySelection() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if (act != null) {
            act.getCancelButton().setEnabled(true);
            act.getNextButton().setEnabled(true);
            act.getFillButton().setEnabled(true);

            progressBar.setVisibility(View.GONE);
            recalculateKeystrokeCount();
            viewCreator = new DataAdapter(getActivity(), this, FillrAdapterRefreshCode.ADAPTER_FILLFORM_CODE);
            viewCreator.setIsInApproveScreen(true);
            viewCreator.setFillrFormListListener(onListChangeListeners);

            showArraySelection();
        }

        hasProcessedFields = true;
        FillrBSDKProfileDataApproveActivity sdk = getSDKProfileActivity();
        if (sdk != null) {
            sdk.showFillrFormApproveFragment();
        }

        // When nothing was mapped the error shows now, unless the help tour is already up, in
        // which case the tour's dismiss listener shows it; with an empty stored profile the first
        // draw sets isHelpDialogShow before this check.
        if (!hasFields && act != null && !isHelpDialogShow) {
            String errorMessage = FillrMappings.getErrorMessage(mappingErrors, getActivity());
            DialogUtil.showGenericDialog(getActivity(),
                    act.getString(R.string.field_detection_error_title),
                    errorMessage,
                    act.getString(R.string.no_form_detected_btn_text), onNoFieldsDetectedClicked);
        }
    }

    /**
     * Registers this fragment as the field listener and shows the progress view; a LinearLayout
     * progress view also gets its animation started.
     */
    public void startDownloadFields() {
        final FillrBSDKProfileDataApproveActivity sdk = getSDKProfileActivity();
        sdk.getMappedFields(this);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (progressBar instanceof LinearLayout) {
                FEAnimations feAnimations = new FEAnimations(progressBar);
                feAnimations.initProgressbars();
            }
        }
    }

    /**
     * Collapses subfields whose parent is a non-recursive type into one entry per parent: two
     * mapped fields sharing parent path P become a single entry keyed P whose children are both
     * elements. Fields that belong to more than one array level are left alone. With
     * shouldProcessArray and an indexed path, the subfield is rebuilt from the array template
     * re-pathed to that index, and the re-pathed parent replaces the schema parent.
     */
    protected void transferFieldsToExpandable(final Map<String, Element> data, boolean shouldProcessArray) {
        // Store fields that have parents of NON_RECURSIVE_TYPE here.
        ArrayList<String> nonRecursiveFieldNames = new ArrayList<>();
        Map<String, ArrayList<Element>> nonRecursiveSubfields = new LinkedHashMap<>();
        Map<String, Element> tempAlteredArrayElements = new HashMap<>();

        for (Map.Entry<String, Element> entry : data.entrySet()) {
            Element element = entry.getValue();

            if (element.isParentNonRecursiveType(schema)) {
                ArrayList<Element> list = manager.isFieldArrayInArrayElement(schema, entry.getKey());
                // Only fields found in at most one array element are nested; others stay as
                // separate entries.
                if (list.size() <= 1) {
                    nonRecursiveFieldNames.add(entry.getKey());
                    String parentPathN = element.getParentPathKey();

                    int index = PopArrayManager.extractIndex(element.getPathKey());
                    // extractIndex yields -1 for a path with no array index, so unindexed fields
                    // skip the re-pathing.
                    if (index >= 0 && shouldProcessArray) {
                        Element temp = manager.isFieldArrayElement(schema, entry.getKey()).clone();

                        Element childClone = temp.getFirstChildElement().clone();
                        childClone.alterPathForArrays(childClone, index);

                        Element leaf = Element.findLeafElement(childClone, element.getFormattedPathKey());
                        // The key is already queued for removal, so a field whose leaf can't be
                        // found is dropped entirely.
                        if (leaf == null) {
                            // couldn't find leaf node. skip element
                            continue;
                        }

                        Element parent = Element.findLeafElement(childClone, element.getFormattedParentPathKey());
                        parentPathN = leaf.getParentPathKey();
                        tempAlteredArrayElements.put(parentPathN, parent);

                        leaf.setElementValue(element.getElementValue());
                        element = leaf.clone();
                    }

                    ArrayList<Element> subfieldsForNonRecursiveKey = nonRecursiveSubfields.get(parentPathN);
                    if (subfieldsForNonRecursiveKey == null) {
                        subfieldsForNonRecursiveKey = new ArrayList<>();
                        nonRecursiveSubfields.put(parentPathN, subfieldsForNonRecursiveKey);
                    }

                    subfieldsForNonRecursiveKey.add(element);
                }
            }
        }

        // Removal waits until iteration over data is finished to avoid
        // ConcurrentModificationException.
        for (String removeKey : nonRecursiveFieldNames) {
            data.remove(removeKey);
        }

        for (Map.Entry<String, ArrayList<Element>> entry : nonRecursiveSubfields.entrySet()) {
            Element nonRecursiveElement;
            // A parent re-pathed to an array index takes precedence over the plain schema parent.
            if (tempAlteredArrayElements != null && tempAlteredArrayElements.get(entry.getKey()) != null) {
                nonRecursiveElement = tempAlteredArrayElements.get(entry.getKey()).clone();
            } else {
                nonRecursiveElement = schema.getElement(entry.getKey()).clone();
            }

            nonRecursiveElement.setChildElements(entry.getValue());
            data.put(entry.getKey(), nonRecursiveElement);
        }
    }

    /**
     * Empties, in place, the child list of every element in the map, including parents built by
     * transferFieldsToExpandable.
     */
    protected void removeChildrenElements(final Map<String, Element> data) {
        for (Map.Entry<String, Element> entry : data.entrySet()) {
            Element element = entry.getValue();
            element.clearChildElements();
        }
    }

    /**
     * Maps each field-array or address entry to a group path and records entries needed per group.
     * For field arrays the group is the array template's first child and the need is index plus
     * one (an index below zero counts as 1): indices 0 and 2 in one group give max(1, 3) = 3. An
     * address not in a field array is placed in the AddressDetails child whose path key its own
     * path contains, with the need fixed at 1.
     */
    private void processArrayElements(final Map<String, Element> data) {
        arrayGroupRequired = new HashMap<>();
        final HashMap<String, String> namespaceToGroup = new HashMap<>();
        for (Map.Entry<String, Element> entry : data.entrySet()) {
            Element element = entry.getValue();

            String addressGroupPath = null;
            if (element.isAddress()) {
                Element parentElement = schema.getElement("AddressDetails");

                parentElement = parentElement.clone();
                List<Element> children = parentElement.getChildElements();
                for(Element addressGroupElement : children) {
                    // Substring match against every child; if several match, the last one wins.
                    if (element.getPathKey().contains(addressGroupElement.getPathKey())) {
                        addressGroupPath = addressGroupElement.getPathKey();
                    }
                }
            }
            // The field-array test runs first, so an address that is also a field array is grouped
            // as an array.
            if (element.isFieldArray() && element.getParentPathKey() != null) {

                Element parentElement = manager.isFieldArrayElement(schema, element.getPathKey());
                parentElement = parentElement.getFirstChildElement();
                Integer currentRequiredCount = arrayGroupRequired.get(parentElement.getPathKey());
                if (currentRequiredCount == null) {
                    currentRequiredCount = 0;
                }
                int requiredCount = element.getIndex();
                if (requiredCount < 0) {
                    requiredCount = 1;
                } else {
                    requiredCount ++;
                }
                // Only raises the stored need, so the highest index seen in the group decides it.
                if (requiredCount > currentRequiredCount) {
                    arrayGroupRequired.put(parentElement.getPathKey(), requiredCount);
                }

                namespaceToGroup.put(entry.getKey(), parentElement.getPathKey());
            } else if (addressGroupPath != null) {
                arrayGroupRequired.put(addressGroupPath, 1);
                namespaceToGroup.put(entry.getKey(), addressGroupPath);
            }
        }

        groupArrayElements(data, namespaceToGroup);
    }

    /**
     * Checks data in the stored profile, unlike isNotEmptyTempProfile which checks unsaved edits.
     */
    private boolean isNotEmpty(Element element) {
        return manager.hasData(profileStore, element);
    }

    private boolean isNotEmptyTempProfile(Element element) {
        return manager.hasData(tempProfileStore, element);
    }
    /**
     * We match the element groups to the elements that they should populate.
     * We add this as a child of the parent group and remove it from processedElementMap.
     */
    private void groupArrayElements(Map<String, Element> data, Map<String, String> namespaceToGroup) {
        // One schema clone per group path, its children cleared before the form elements are
        // added.
        HashMap<String, Element> arrayElements = new HashMap<>();
        formToGroupMapping.clear();
        formToGroupMapping.putAll(namespaceToGroup);

        // namespaceToGroup is a HashMap, so children are appended in no defined order.
        for (Map.Entry<String, String> entry : namespaceToGroup.entrySet()) {
            Element parentElement = arrayElements.get(entry.getValue());
            if (parentElement == null) {
                parentElement = schema.getElement(entry.getValue()).clone();
                arrayElements.put(entry.getValue(), parentElement);
                parentElement.clearChildElements();
            }

            List<Element> children = parentElement.getChildElements();
            Element favArrayElementPath = data.get(entry.getKey());
            children.add(favArrayElementPath);
        }

        // Member entries are removed and the group elements added, so each group replaces its
        // members in the map.
        for(String namespace : namespaceToGroup.keySet()) {
            data.remove(namespace);
        }

        data.putAll(arrayElements);
    }

    /**
     * Calculates the record for the user's selected address OR the first non empty address.
     * Stores those results on the preselected list which is sent to the incomplete fields fragment later on when needed
     */
    private Element getPreSelectedAdd(String formNamespace, String domain, Element address, Element parentElement) {
        // -1 means no address was chosen for this domain and path; then, only if the default
        // address has no stored data, the first sibling that has data is used and also recorded in
        // preSelectedEmptyFields under the form namespace. A stored index in range picks that
        // sibling, and an out-of-range index keeps the default.
        int prevSelectedIndex = mPreferences.getArrayIndex(domain, address.getPathKey());
        List<Element> addressElements = manager.getAddressElements(parentElement);
        if (prevSelectedIndex == -1) {
            if (!isNotEmpty(address)) {
                for (Element addy : addressElements) {
                    if(isNotEmpty(addy)) {
                        address = addy;

                        ExtensionDataObject obs = new ExtensionDataObject(address.getPathKey(), null, address);
                        preSelectedEmptyFields.put(formNamespace, obs);

                        break;
                    }
                }
            }
        } else if (prevSelectedIndex >= 0 && prevSelectedIndex < addressElements.size()){
            address = addressElements.get(prevSelectedIndex);
        }

        return address;
    }


    /**
     * Picks one entry per required group and removes the group from processedElementMap. For a
     * group under an array element it uses the stored index for this domain if in range, otherwise
     * the first stored entry, or queues the group for addEmptyArrayFieldToList when nothing is
     * stored. For an address group it uses getPreSelectedAdd. The picks are then applied through
     * handleSelectedArrays after 100 ms, which draws the rows; with no groups the rows are drawn
     * at once.
     */
    private void showArraySelection() {
        LinkedHashMap<String, List<Element>> removeAndAdd = new LinkedHashMap<>();
        HashSet<String> removeOnly = new HashSet<>();

        String domain = getSDKProfileActivity().getDomain();

        if (arrayGroupRequired.size() > 0) {
            for (Map.Entry<String , Integer> entry : arrayGroupRequired.entrySet()) {
                Integer value = entry.getValue();
                Element groupElement = schema.getElement(entry.getKey());
                Element parentElement = schema.getElement(groupElement.getParentPathKey());

                if (parentElement != null && parentElement.isArrayElement()) {
                    List<Element> arrCount = manager.readAllArrayElementsForNameSpace(groupElement);
                    if(arrCount.size() == 0) {
                        removeOnly.add(entry.getKey());
                    }
                    int selectedIndex = mPreferences.getArrayIndex(domain, entry.getKey());

                    if (arrCount != null && arrCount.size() > 0) {
                        if (selectedIndex != -1 && selectedIndex < arrCount.size()) {
                            Element element = arrCount.get(selectedIndex);
                            List<Element> list = new ArrayList<>();
                            list.add(element);

                            removeAndAdd.put(entry.getKey(), list);
                        } else {
                            // subList gives a one-element view holding the first stored entry.
                            removeAndAdd.put(entry.getKey(), arrCount.subList(0, 1));
                        }

                        processedElementMap.remove(entry.getKey());
                    }
                } else if (groupElement.isAddress()) {
                    Element fullAddy = getPreSelectedAdd(entry.getKey(), domain,groupElement, parentElement);
                    List<Element> tempListOfAddresses = new ArrayList<>();
                    tempListOfAddresses.add(fullAddy);
                    removeAndAdd.put(entry.getKey(), tempListOfAddresses);
                    processedElementMap.remove(entry.getKey());
                }
            }
            addEmptyArrayFieldToList(removeOnly);

            final HashMap<String, ExtensionDataObject> selectedArrays = new HashMap<>();
            for (Map.Entry<String, List<Element>> removeList : removeAndAdd.entrySet()) {
                // Resolved groups leave arrayGroupRequired; what remains are groups neither under
                // an array nor addresses.
                arrayGroupRequired.remove(removeList.getKey());

                for (Element element : removeList.getValue()) {
                    ExtensionDataObject dataObject = new ExtensionDataObject(removeList.getKey(), null, element);
                    dataObject.setGroupKey(removeList.getKey());
                    // Keyed by group, so only the last element of each list is kept; every list
                    // built above holds exactly one.
                    selectedArrays.put(removeList.getKey(), dataObject);
                }
            }

            FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
            act.getNextButton().setVisibility(View.GONE);
            act.getFillButton().setVisibility(View.VISIBLE);
            Runnable handleArrays = new Runnable() {
                @Override
                public void run() {
                    handleSelectedArrays(selectedArrays.entrySet(),true);
                }
            };
            // handleSelectedArrays and the draw run 100 ms later on this thread's looper, after
            // this method returns.
            Handler handler = new Handler();
            // This will be posted to the message queue after 100ms:
            handler.postDelayed(handleArrays, 100);

        } else {
            showProcessedElements();
            FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
            act.getNextButton().setVisibility(View.GONE);
            act.getFillButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * For groups with no stored entries, replaces the map entry with an empty schema copy
     * re-pathed to index 0: an array element's first template child (except paths containing
     * "CreditCard"), or the field array itself when its parent is an array. Other entries stay as
     * they were; remove-then-put moves the key to the end of the order.
     */
    private void addEmptyArrayFieldToList(HashSet<String> removeOnly) {
        for(String remove : removeOnly) {
            arrayGroupRequired.remove(remove);

            Element arrElement = processedElementMap.get(remove);
            Element parent = schema.getElement(arrElement.getParentPathKey());
            Element temp = schema.getElement(arrElement.getPathKey());

            if (arrElement.isArrayElement() && !arrElement.getPathKey().contains("CreditCard")) {
                Element child = temp.getFirstChildElement();
                Element element = child.clone();

                element.alterPathForArrays(element, 0);
                processedElementMap.remove(remove);
                processedElementMap.put(remove, element);
            } else if ( parent != null && parent.isArrayElement() && arrElement.isFieldArray()){
                Element element  = temp.clone();
                element.alterPathForArrays(element, 0);
                processedElementMap.remove(remove);
                processedElementMap.put(remove, element);
            }
        }
    }

    /**
     * Opens the selection fragment under the tag that userSelectedArray and setArrayResult later
     * look up; the bundle carries the required groups, all rows, the row being edited and earlier
     * picks.
     */
    private void startEditElement(ExtensionDataObject element) {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();

        setButtonTextBack();
        act.hideFillButton();

        FillrArraySelectionFragment arrayFragment = new FillrArraySelectionFragment();
        arrayFragment.setFillrFormListListener(new FillrArraySelectionFragment.FillrArraySelectionListener(){
            @Override
            public void onArraySelected() {
                userSelectedArray();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayGroupRequired", arrayGroupRequired);
        bundle.putSerializable("allElements", sortedList);
        bundle.putSerializable("editing.element", element);
        bundle.putSerializable("selectedEntries", selectedEntries);
        arrayFragment.setArguments(bundle);
        getSDKProfileActivity().animateFragments(arrayFragment, true, "ArraySelection2FragmentTag");
    }

    /**
     * The choice must be read while the selection fragment is still in the manager, before
     * popBackStack removes it.
     */
    public void userSelectedArray() {
        FillrBSDKProfileDataApproveActivity activity = (FillrBSDKProfileDataApproveActivity)getActivity();
        FillrArraySelectionFragment arrayFragment = (FillrArraySelectionFragment)getActivity().getSupportFragmentManager().
                findFragmentByTag("ArraySelection2FragmentTag");
        if(arrayFragment != null)
            getArrayResult();

        activity.getCancelButton().setText(getString(R.string.btn_back));
        activity.popBackStack();
        activity.getNextButton().setVisibility(View.GONE);
        activity.getFillButton().setVisibility(View.VISIBLE);

        GeneralUtilities.hideKeyboard(getActivity());
    }

    /**
     * "Back" while unresolved groups remain, otherwise "Cancel".
     */
    public void setDefaultApproveScreen(){
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if(arrayGroupRequired !=null && arrayGroupRequired.size() > 0){
            act.getCancelButton().setText(act.getString(R.string.btn_back));
        }else{
            act.getCancelButton().setText(act.getString(R.string.btn_cancel));
        }
        GeneralUtilities.hideKeyboard(getActivity());
    }

    private void setButtonTextBack(){
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        act.getCancelButton().setText(getString(R.string.btn_done));
    }

    /**
     * Sums the lengths of temp-store values at the leaves below the element; an element with a
     * null or empty child list is itself a leaf. Leaves holding "Ann" and "Smith" give 3 + 5 = 8,
     * and leaves without a value add 0.
     */
    public int iterateThroughElements(Element element) {
        int count = 0;
        if(element!=null) {
            if (element.getChildElements() != null && element.getChildElements().size() > 0) {
                for (int i = 0; i < element.getChildrenCount(); i++) {
                    Element ele = element.getChildElementAt(i);
                    count += iterateThroughElements(ele);
                }
            } else {
                // Side effect: this is one place that assigns the tempProfileStore field.
                tempProfileStore = TempProfileStore.getInstance(getActivity());
                String value = tempProfileStore.getData(element.getPathKey());
                if (value != null) {
                    count += value.length();
                }
            }
        }

        return count;
    }

    /**
     * Needs processedElementMap to exist, so it can run only after startProcess has built it.
     */
    public void recalculateKeystrokeCount() {
        int keystrokeCount = 0;
        for (Map.Entry<String, Element> entry : processedElementMap.entrySet()) {
            Element element = entry.getValue();
            keystrokeCount += iterateThroughElements(element);
        }

        if (keystrokeCountTextView != null) {
            keystrokeCountTextView.setText(String.valueOf(keystrokeCount));
        }
    }

    //after 'Select' clicked
    public void getArrayResult() {
        setArrayResult(true);
    }

    /**
     * This routine actually applies the user's selected results to the processed elements table
     * It then calls showProcessedElements which populates the data to the user in a friendlier (sorted list) format
     */
    public void setArrayResult(boolean initView) {
        FillrArraySelectionFragment arrayFragment = (FillrArraySelectionFragment)getActivity().
                getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag");
        if(arrayFragment != null) {
            selectedEntries = arrayFragment.getSelectedEntries();
            Set<Map.Entry<String,ExtensionDataObject>> entries = selectedEntries.entrySet();

            handleSelectedArrays(entries, initView);
        }
    }

    /**
     * Handles picks returned by another screen, field values returned while editing, and edit
     * refreshes; the keystroke count is recomputed after every result, including unmatched ones.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILLR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            selectedEntries = (HashMap<String, ExtensionDataObject>) data.getSerializableExtra("selectedEntries");
            Set<Map.Entry<String,ExtensionDataObject>> entries = selectedEntries.entrySet();

            handleSelectedArrays(entries, true);
        } else if (requestCode == FillrAdapterRefreshCode.ADAPTER_FILLFORM_CODE) {
            if (data != null) {
                String elementValue = data.getStringExtra("element.value");
                String elementKey = data.getStringExtra("element.key");
                Element serializableExtra = (Element) data.getSerializableExtra("element");
                // The returned value and key move the adapter on to the next field.
                viewCreator.moveToNextField(elementValue, elementKey);
            }
        } else if (requestCode == FillrAdapterRefreshCode.ADAPTER_EDIT_REFRESH_CODE) {
            showProcessedElements();
        }

        recalculateKeystrokeCount();
    }

    /**
     * Merges processedElementMap into sortedList: a row whose namespace matches is replaced at the
     * same index, a new namespace is appended, and rows whose namespace has left the map stay.
     * This keeps row positions stable across redraws.
     */
    public void showProcessedElements() {
        if (sortedList == null) {
            sortedList = new ArrayList<>();
        }

        for (Map.Entry<String, Element> entry : processedElementMap.entrySet()) {
            ExtensionDataObject extensionDataObject = new ExtensionDataObject(entry.getKey(), null, entry.getValue());

            boolean hasChanged = false;
            boolean exists = false;
            int changedObjectIndex = -1;
            for (int i = 0; i < sortedList.size(); i++) {
                ExtensionDataObject sortedElement = sortedList.get(i);
                String namespace = sortedElement.getNamespace();
                Element element = sortedElement.getElement();
                // Rows without a namespace or element are never matched and so never replaced.
                if(namespace != null && element != null) {
                    String processedNS = extensionDataObject.getNamespace();
                    Element processedEle = extensionDataObject.getElement();

                    if (processedNS.equals(namespace)) {
                        exists = true;
                        // A matched namespace leads to replacement whether or not the path key
                        // changed.
                        hasChanged = element.getPathKey().equals(processedEle.getPathKey());

                        changedObjectIndex = i;
                        break;
                    }
                }
            }

            if (hasChanged || exists) {
                if (changedObjectIndex != -1) {
                    sortedList.remove(changedObjectIndex);
                    sortedList.add(changedObjectIndex, extensionDataObject);
                }
            } else {
                sortedList.add(extensionDataObject);
            }
        }

        // Only the first draw sorts, and only it shows the help tour.
        boolean firstDraw = sortWithEmptyFields;
        if (sortWithEmptyFields) {
            // The sorter reads the temp store and array manager.
            Collections.sort(sortedList, schema.createFieldSorterDataObject(tempProfileStore, manager, sortWithEmptyFields));
            sortWithEmptyFields = false;
        }

        viewCreator.inflateGroupAndChildElements(sortedList, null, parentContainer);
        recalculateKeystrokeCount();

        // With an empty stored profile, the help tour is shown once. isHelpDialogShow is set first
        // so the no-fields error waits for the tour to close.
        if(firstDraw && profileStore.isEmpty()) {
            isHelpDialogShow = true;
            showHelpDialog();
        }
    }

    /**
     * In this routine, we've already selected the array index they want us to process against.
     * We copy over the results onto the processedElementMap (remembering to remove the conflicting elements from the map).
     * copyTempAddress swaps empty address entries for a non-empty sibling address
     */
    private void handleSelectedArrays(Set<Map.Entry<String, ExtensionDataObject>> entries, boolean initView) {
        // keySet is a live view, so removing through the map changes it; the break stops the loop
        // before the iterator would advance past the change. For each selected key only the first
        // processed key that contains it as a substring is removed.
        Set<String> keySet = processedElementMap.keySet();
        for(Map.Entry<String, ExtensionDataObject> entry : entries) {
            String key = entry.getKey();
            for(String pathKey : keySet) {
                // remove processed namespaces that have the same parent key as the one intended to be selected
                if (pathKey.contains(key)) {
                    processedElementMap.remove(pathKey);
                    break;
                }
            }
        }

        for(Map.Entry<String, ExtensionDataObject> entry : entries) {
            // Leaves of the chosen element are refilled from the stored profile before it goes
            // into the map under the selected key.
            iterateThroughChildElements(entry.getValue().getElement());

            processedElementMap.put(entry.getKey(), entry.getValue().getElement());
        }

        copyTempAddress(entries);

        if (initView) {
            showProcessedElements();
        }
    }

    /**
     * For each address entry that is not a selected key and has no unsaved data, substitutes the
     * first sibling under its schema parent that has unsaved data. put replaces the value of an
     * existing key, which is not a structural change, so iterating keySet while doing it is
     * allowed. With several entries the check repeats once per entry.
     */
    private void copyTempAddress(Set<Map.Entry<String, ExtensionDataObject>> entries) {
        Set<String> keySet = processedElementMap.keySet();
        for(String pathKey : keySet) {
            if (pathKey.contains("AddressDetails")) {
                for(Map.Entry<String, ExtensionDataObject> selectedEntry : entries) {
                    String key = selectedEntry.getKey();
                    if (!pathKey.equals(key)) {
                        Element element = processedElementMap.get(pathKey);
                        Element parentElement = schema.getElement(element.getParentPathKey());
                        if(!isNotEmptyTempProfile(element)) {
                            for (Element addy : parentElement.getChildElements()) {
                                if(isNotEmptyTempProfile(addy)) {
                                    element = addy;

                                    processedElementMap.put(pathKey, element);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads each leaf's value from the stored profile, overwriting whatever the element held.
     */
    private void iterateThroughChildElements(Element element){
        if(element != null) {
            if(element.hasChildElements()){
                    for(Element ele : element.getChildElements()){
                        iterateThroughChildElements(ele);
                    }
            }else{
                String pathKey = element.getPathKey();
                String value = profileStore.getData(pathKey);
                element.setElementValue(value);
            }
        }
    }

    /**
     * Logs the fill event, then the fill timing.
     */
    private void sendFillAnalytics() {
        getSDKProfileActivity();
        trackFill();
        sendFillPerformance();
    }

    /*
	Saves all data including arrays into the same DB used by the SDK.
	Called when user opts to fill form.
	 */
    public void writeDataToProfileStore() {
        if (viewCreator != null) {
            // Flushes the row being edited first, so its value is among the modified data copied
            // below.
            viewCreator.storeCurrentElementData();
        }
        tempProfileStore = TempProfileStore.getInstance(getActivity());
        profileStore.setData(tempProfileStore.getAllModifiedData());
        profileStore.store();
    }


    /**
     * Builds the payload from processedElementMap after saving edits; createPayLoad also fills
     * emptyFields and allMappedVals. The empty-fields dialog shows only when both empty fields
     * exist and the preference allows it, otherwise filling proceeds at once. A JSON failure is
     * reported to Bugsnag and nothing is filled.
     */
    public void showFillPrompt() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();

        // Persist edited data before building the payload
        writeDataToProfileStore();

        List<String> processedFields = sdkActivity.getProcessedFields();
        FillrMappings mappings = new FillrMappings(processedFields, getActivity());

        emptyFields = new HashMap<>();
        allMappedVals = new HashMap<>();

        try {
            payload = mappings.createPayLoad(processedElementMap, emptyFields, allMappedVals);

            boolean emptyFieldsNotify = mPreferences.isEmptyFieldsNotify();

            if (emptyFields.size() > 0 && emptyFieldsNotify) {
                showEmptyFieldsDialog(emptyFields);
            } else {
                fillForm(allMappedVals);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Bugsnag.notify(e);
        }
    }

    /**
     * Lists empty fields in schema order; array, field-array and address entries go through
     * getFillPath so a group appears once, and a null path is skipped. The first path is preceded
     * by a blank line. The count check follows each namespace, so at most 11 paths are listed
     * before "..." is appended.
     */
    private void showEmptyFieldsDialog(HashMap<String, Element> mappedEmptyValues) {
        int count = 0;
        StringBuilder builder = new StringBuilder();

        List<String> emptyNameSpaces = new ArrayList<>(mappedEmptyValues.keySet());
        Collections.sort(emptyNameSpaces, schema.createFieldSorter());
        HashSet<String> addedKeys = new HashSet<>();

        for (String emptyNameSpace : emptyNameSpaces) {
            Element mappedElement = mappedEmptyValues.get(emptyNameSpace);
            if(mappedElement != null) {
                String fillPath = mappedElement.getFillPath();

                if( mappedElement.isArrayElement() ||
                        mappedElement.isFieldArray() ||
                        mappedElement.isAddress()) {
                    fillPath = getFillPath(addedKeys, mappedElement, mappedElement.isFieldArray() || mappedElement.isArrayElement());

                    if (fillPath == null) {
                        continue;
                    }
                }

                if (builder.length() > 0) {
                    builder.append("\n").append(fillPath);
                } else {
                    builder.append("\n\n").append(fillPath);
                }

                count++;
            }

            if (count > 10) {
                builder.append("\n").append("...");
                break;
            }
        }

        DialogUtil.showFillDialog(getActivity(), getString(R.string.fill_dialog_title),
                getString(R.string.fill_dialog_body, builder.toString()),
                getString(R.string.fill_dialog_pos),
                getString(R.string.fill_dialog_negative),
                onOkFill,
                onCancelDialog,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Inverted: a checked box turns the empty-fields dialog off.
                        mPreferences.setEmptyFieldsNotify(!isChecked);
                    }
                });
    }

    /**
     * Chooses the label for an empty grouped field: the parent's fill path when the whole parent
     * is empty (once per parent key, later siblings get null), otherwise the field's own path. A
     * non-recursive parent is replaced by its own parent. For arrays the parent is re-pathed to
     * the field's index, and the result of isArrayEmpty, first on the parent then on the field, is
     * taken as hasData. A field with no schema parent yields null.
     */
    private String getFillPath(HashSet<String> addedKeys, Element mappedElement, boolean isArray) {
        String retVal = null;
        Element parent = schema.getElement(mappedElement.getFormattedParentPathKey());

        if (parent != null) {
            if (parent.isNonRecursiveType()) {
                parent = schema.getElement(parent.getFormattedParentPathKey());
            }

            // Captured before re-pathing, so entries at different indices of the same array share
            // one key and only the first is listed.
            String parentPathKey = parent.getPathKey();
            boolean hasData;
            if (isArray) {
                int index = PopArrayManager.extractIndex(mappedElement.getPathKey());

                if (index != -1) {
                    parent = parent.clone();
                    parent.alterPathForArrays(parent, index);
                }
                hasData = manager.isArrayEmpty(tempProfileStore, parent);
                if (!hasData) {
                    hasData = manager.isArrayEmpty(tempProfileStore, mappedElement);
                }
            } else {
                hasData = manager.hasData(tempProfileStore, parent);
            }

            if (!hasData) {
                if (!addedKeys.contains(parentPathKey)) {
                    retVal = parent.getFillPath();
                    addedKeys.add(parentPathKey);
                }
            } else {
                retVal = mappedElement.getFillPath();
            }
        }

        return retVal;
    }

    /**
     * The zero-width lookahead puts a backslash before every double quote, so a value a"b becomes
     * a\"b before toString escapes the object once more; getString also turns non-string values
     * into strings.
     */
    private String sanitizeJSONValues(JSONObject payload) throws JSONException {
        JSONObject retVal = new JSONObject();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String sanitizedValue = payload.getString(key).replaceAll("(?=\")", "\\\\");
            retVal.put(key, sanitizedValue);
        }
        return retVal.toString();
    }

    /**
     * Acts only when showFillPrompt has built a payload; with a null payload nothing happens. On
     * success it stores history, logs analytics and finishes the activity with the payload and
     * mapping info; any exception is reported and the activity stays open.
     */
    public void fillForm(Map<String, String> allMappedVals) {
        View focusedView = parentContainer.getFocusedChild();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        try {
            if (payload != null) {
                FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();

                Intent retData = new Intent();
                retData.putExtra("com.quatalor.payload", sanitizeJSONValues(payload));
                // The pattern matches a literal backslash followed by t, n or r, or an apostrophe,
                // and each match becomes a space, so the two characters \n inside "a\nb" turn it
                // into "a b".
                retData.putExtra("com.quatalor.mappings", sdkActivity.getMappingInfo().toString().replaceAll("(\\\\t|\\\\n|\\\\r|')", " "));

                storeHistoryObject(allMappedVals);
                sendFillAnalytics();

                sdkActivity.setResult(Activity.RESULT_OK, retData);
                sdkActivity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    /**
     * Copies every non-null temp-store leaf value into values keyed by path; tempProfileStore must
     * already be assigned.
     */
    private void iterateThroughElements(Element element, ContentValues values) {
        if (element.getChildElements() != null && element.hasChildElements()) {
            for (Element element1 : element.getChildElements()) {
                iterateThroughElements(element1, values);
            }
        } else {
            if (tempProfileStore.getData(element.getPathKey()) != null) {
                values.put(element.getPathKey(), tempProfileStore.getData(element.getPathKey()));
            }
        }
    }

    /**
     * Adds the domain to the caller's map itself, stores it, then broadcasts "history-changed";
     * with no domain nothing is stored or broadcast.
     */
    private void storeHistoryObject(Map<String, String> allMappedVals) {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        String urlLocation = sdkActivity.getDomain();
        if (urlLocation != null) {
            allMappedVals.put("domain", urlLocation);

            DAOUtility.storeHistoryObject(getActivity(), allMappedVals);
            Intent intent = new Intent("history-changed");

            // Broadcast intent to alert history fragment that it should refresh its data
            LocalBroadcastManager.getInstance(sdkActivity).sendBroadcast(intent);
        }
    }

    /**
     * Logs the sign-up fill event only for first-time users.
     */
    public void trackFirstTimeFillSignUp() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if(act != null && act.isFirstTimeUser()) {
            act.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.trackSignUpFill, mAnalytics);
        }
    }

    /**
     * Sends dashboard stats before the fill event.
     */
    public void trackFill() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if (act != null) {
            act.sendAnalyticsDashboardStats();
            act.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.trackFill, mAnalytics);
        }
    }

    public void trackFirstFill() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if (act != null) {
            act.sendAnalyticsDashboardStats();
            act.sendAnalyticsEvent(FillrFormApproveScreenAnalytics.trackFirstTimeFill, mAnalytics);
        }
    }

    public void sendFillPerformance() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if (act != null) {
            act.sendFillPerformance();
        }
    }

    public void sendCancelPerformance() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if (act != null) {
            act.sendCancelPerformance();
        }
    }

    /**
     * Stepping back from position 0 reaches -1 and cancels; it also cancels whenever no groups
     * remain required (a null map counts only while the activity exists).
     */
    public void movePrevious() {
        currentPos--;
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if((arrayGroupRequired == null && act != null) ||
                (arrayGroupRequired != null && arrayGroupRequired.size() == 0) || currentPos < 0) {
            cancelProcess();
        }
    }
}
