package com.quatalor.browsersdk.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.nordedex.BaseProfileStore;
import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 *
 * A temporary store for profile information
 *
 *
 */
public class TempProfileStore extends BaseProfileStore {

    private static TempProfileStore instance = null;

    private ProfileStore store;
    private Map<String, String> allData;

    private HashMap<String, Boolean> keys = new HashMap<String, Boolean>();

    /**
     * Destroys the instance of the singleton
     */
    public static void clearInstance() {
        // The next getInstance reloads from the profile store and discards any unsaved in-memory
        // changes.
        instance = null;
    }

    /**
     * Singleton
     */
    public static TempProfileStore getInstance(Context context) {
        // This is not synchronized. Concurrent first calls can create two instances. Once created,
        // the instance keeps the first Context until clearInstance is called.
        if (instance == null) {
            instance = new TempProfileStore(context);
        }
        return instance;
    }

    private TempProfileStore (Context context) {
        store = ProfileStore_.getInstance_(context);
        store.load();
        // All reads and writes work on this copy. Nothing in this class writes it back to store.
        allData = store.getCopyProperties();
        keys.clear();
    }

    @Override
    public String getData(String key) {
        return allData.get(key);
    }

    /**
     * Sets data in the store, marked to be copied to the profile
     * @param key key
     * @param value value
     */
    @Override
    public void setData(String key, String value) {
        setData(key, value, true);
    }

    /**
     * Sets data in the store
     * @param key key
     * @param value value
     * @param save if true then the data will be copied to the profile, otherwise it cannot be copied to the profile
     */
    public void setData(String key, String value, boolean save){
        allData.put(key, value);
        // A later call for the same key overwrites both its value and its flag.
        keys.put(key, save);
    }

    /**
     * Does the key exist in the store
     * @param key key
     * @return true if exist otherwise false
     */
    public boolean containsKey(String key){
        return allData.containsKey(key);
    }

    public void deleteData(String key){
        // The save flag for the key stays in keys. If the key is set again through bulk setData,
        // the old flag still applies.
        allData.remove(key);
    }

    public void setData(Map<String, String> bulkData) {
        for (Iterator<String> i = bulkData.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            String value = bulkData.get(key);
            // Null values are skipped, so bulk setting never erases an existing entry. These keys
            // also get no save flag.
            if (value != null) {
                allData.put(key, value);
            }
        }
    }

    /**
     * Gets the pathkey data values for a given form element and data value.  If a form element
     * has various sub fields, this retrieves the data for those sub fields based on the value
     * passed in.
     *
     * So for instance, for a date of birth (which has the following sub fields, Day, Month, Year), this function
     * would return (where 18-08-1986 in field value)
     * {profile.applicant.dateofbirth.month: '08', profile.applicant.dateofbirth.day: '18', profile.applicant.dateofbirth.year: '1986' }
     */
    public Map<String, String> subFieldValuesForField(Schema schema, Element field, String fieldValue) {
        // A TreeMap returns the sub-field keys in sorted order. An element type that matches
        // neither branch gives an empty map.
        TreeMap<String, String> subFieldValues = new TreeMap<String, String>();

        int index = PopArrayManager.extractIndex(field.getPathKey());


        if (field.getElementTypeName().equals("DateType")) {

            // date type element, break this apart into day month and year
            String[] dateValues = fieldValue.split("-");
            String dateFields[] = {"Day", "Month", "Year"};
            String path = field.getFormattedPathKey();
            // The lookup result is only used as a presence check. If the schema lacks the field,
            // no sub-values are produced.
            Element e = schema.getElement(path);
            if (e != null) {
                for (Element element: field.getChildElements()) {
                    for (int i = 0; i < dateFields.length; i++) {
                        // A child whose name contains more than one of the labels is written once
                        // for each label it contains. A value with fewer parts leaves the later
                        // sub-fields out.
                        if (element.getElementName().contains(dateFields[i]) && i < dateValues.length) {
                            if (index >= 0) {
                                // For an indexed field, the indexed leaf's path key is preferred
                                // over the child's own key.
                                Element leafElement = Element.findLeafElement(field, element.getFormattedPathKey());
                                if (leafElement != null) {
                                    // Sub-values are matched to day, month and year by split
                                    // position. "18-08-1986" maps index 0 to Day, 1 to Month and 2
                                    // to Year.
                                    subFieldValues.put(leafElement.getPathKey(), dateValues[i]);
                                }
                                else {
                                    subFieldValues.put(element.getPathKey(), dateValues[i]);
                                }
                            }
                            else {
                                subFieldValues.put(element.getPathKey(), dateValues[i]);
                            }
                        }
                    }
                }
            }
        }
        else if (field.getElementTypeName().equals("MonthYearType")) {
            // month year type element, break this apart into month and year
            String[] dateValues = fieldValue.split("-");
            String dateFields[] = {"Month", "Year"};
            String path = field.getFormattedPathKey();
            Element e = schema.getElement(path);
            if (e != null) {
                for (Element element: field.getChildElements()) {
                    for (int i = 0; i < dateFields.length; i++) {
                        if (element.getElementName().contains(dateFields[i]) && i < dateValues.length) {
                            if (index >= 0) {
                                Element leafElement = Element.findLeafElement(field, element.getFormattedPathKey());
                                if (leafElement != null) {
                                    subFieldValues.put(leafElement.getPathKey(), dateValues[i]);
                                }
                                else {
                                    subFieldValues.put(element.getPathKey(), dateValues[i]);
                                }
                            }
                            else {
                                subFieldValues.put(element.getPathKey(), dateValues[i]);
                            }
                        }
                    }
                }
            }
        }

        return subFieldValues;
    }

    /**
     * Return all the data sets that are supposed to be saved to profile
     *
     */
    public HashMap<String, String> getAllModifiedData() {
        HashMap<String, String> arr = new HashMap<String, String>();
        for (Map.Entry<String, String> entrySet: allData.entrySet()) {
            // The absence of a flag counts as save. This covers keys loaded from store and keys
            // added through bulk setData or the count updates, none of which set a flag.
            Boolean save = keys.get(entrySet.getKey());
            if (save != null && save) {
                // if the key exists and is defined as true.
                arr.put(entrySet.getKey(), entrySet.getValue());
            }
            else if (save == null) {
                // always save elements that have no save flag
                arr.put(entrySet.getKey(), entrySet.getValue());
            }
            // don't save elements that return false, keeps junk data out of the profile
        }
        return arr;
    }

    /**
     * Reload all the data in the data store
     */
    public void reloadData(){
        // Reloading replaces every in-memory edit, but the save flags in keys are kept.
        allData = store.getCopyProperties();
    }

    /**
     *
     * Read through the data and check if there is any array element for the element passed in
     * Returns a list of Something like
     * details.name.first with index 0
     * details.name.first with index 1
     * details.name.first with index 2
     */
    public ArrayList<Element> readAllArrayElementsForNameSpace(Element e) {
        ArrayList<Element> arr = new ArrayList<>();
        String path = getArrayElementCountPath(e);
        String temp = allData.get(path);
        if (temp != null) {
            // Get the array count now
            int pathCount = Integer.parseInt(temp);
            for (int i = 0; i < pathCount; i++) {
                Element element = e.clone();
                element.alterPathForArrays(element, i);
                arr.add(element);
            }
        }
        return arr;
    }

    public String getArrayElementCountPath(Element element){
        // The count for an array is kept under the parent's path key with ".Count" appended.
        return element.getParentPathKey() + ".Count";
    }


    /**
     * Increase the count of element passed in.
     * @return the new count, or -1 if the element has no child
     */
    public int addNamespaceToProfile(Element rootElement) {
        int count = 0;
        Element e = rootElement.getFirstChildElement();
        if (e == null) {
            Log.e(getClass().toString(), "Ciritical error, could not find element");
            // -1 signals that rootElement has no child to count. No data is changed in that case.
            count = -1;
        }
        else {
            // This is for the element that is being added
            String path = getArrayElementCountPath(e);

            // A missing count key reads as 0, so the first add stores "1".
            int actualCount = getProfileElementCount(e);
            // Only the in-memory count is raised. Nothing is written back to store here.
            actualCount = actualCount + 1;
            count = actualCount;
            // put the data into memory
            allData.put(path, String.valueOf(actualCount));
        }
        return count;
    }

    /**
     * Remove the array and all data stored about it from the profile
     * @return the new count
     */
    public int removeArray(Element parent, Element rootElement, Context context) {
        // This assumes parent has at least one child. A null first child here would throw.
        Element e = parent.getFirstChildElement().clone();
        String path = getArrayElementCountPath(e);
        int actualCount = getProfileElementCount(e);
        actualCount = actualCount - 1;
        // The decremented count is stored before the data is deleted and reordered.
        // reorderProfileArray reads this count and does nothing once it has reached 0.
        allData.put(path, String.valueOf(actualCount));
        deleteProfileData(parent, rootElement, context);
        // When the last entry is removed, the count key itself is dropped rather than left holding
        // "0".
        if (actualCount == 0) {
            deleteData(path);
        }
        return actualCount;
    }

    /**
     * Retrieve how many of passed in element the profile currently has
     */
    private int getProfileElementCount(Element e){
        String path = getArrayElementCountPath(e);
        String temp = allData.get(path);
        int actualCount = 0;
        if (temp != null) {
            actualCount = Integer.parseInt(temp);
        }
        return actualCount;
    }

    /**
     * Deletes all the data relating to this array element from profile store
     */
    private void deleteProfileData(Element parent, Element rootElement, Context context) {
        String path = parent.getPathKey();

        // Remove this from profile
        deleteData(path);

        // Remove the data of all children of the root element
        deleteProfileData(rootElement, context);

        // Reorders the elements to make sure there are no gaps
        reorderProfileArray(parent, rootElement);
    }

    /**
     * Method iterates all children of element and removes their data and array counts from the store
     *
     * @param e Root element whose data is removed
     */
    private void deleteProfileData(Element e, Context context) {
        // we know have the parent group
        List<Element> nodeList = e.getChildElements();
        // run through all the child nodes
        for (int i = 0; i < nodeList.size(); i++) {
            Element currentNode = nodeList.get(i);
            if (currentNode != null && currentNode.hasChildElements()) {
                // this node has child nodes
                deleteProfileData(currentNode, context);
                // The group's own key and its count key are removed after its children are
                // removed.
                deleteData(currentNode.getPathKey());
                deleteData(getArrayElementCountPath(currentNode));

            }

            else if (currentNode != null && currentNode.getPathKey() != null) {
                // This is an individual node, and corrisponds to a Form Value (Form values are the
                // profile data connected storage)
                deleteData(currentNode.getPathKey());
                deleteData(getArrayElementCountPath(currentNode));

            }
        }
    }

    /**
     * Internal method to iterate through profile data and reoder elements that have bubble index higher than element passed in
     */
    private void reorderProfileArray(Element parent, Element rootElement) {
        int index = PopArrayManager.extractIndex(rootElement.getPathKey());
        int count = getProfileElementCount(parent.getFirstChildElement());

        Element e = parent.getFirstChildElement();
        ArrayList<String> removeKeys = new ArrayList<>();
        // Nothing is reordered when no count remains or when the root path carries no index (a
        // negative extractIndex result).
        if (count > 0 && index >= 0) {
            Set<String> keys = allData.keySet();
            HashMap<String, String> changes = new HashMap<>();
            for (Object s : keys) {
                if (s instanceof String) {
                    String s1 = (String) s;
                    // If the path is contained
                    if (s1.startsWith(e.getPathKey())) {
                        int currIndex = PopArrayManager.extractIndex(s1);
                        // If the key currentIndex is greater than the index being removed
                        if (currIndex > 0 && currIndex > index) {
                            // get the value and re add it into the profile store.
                            String tempvalue = allData.get(s1);
                            // Only the first "[n]", the one extractIndex read, is replaced. For
                            // example, "a[3].c3" becomes "a[2].c3" when currIndex is 3.
                            String newKey = s1.replaceFirst("\\[" + currIndex + "\\]", "[" + (currIndex - 1) + "]");
                            removeKeys.add(s1);
                            changes.put(newKey, tempvalue);
                        }
                    }
                }
            }

            // A shifted key can land on the name of another key that is also being shifted. For
            // example, index 3 moves to 2 while 2 moves to 1. Such keys are dropped from the
            // delete list so the new value is not removed after it is written.
            for (Map.Entry<String, String> entry: changes.entrySet()){
                if (removeKeys.contains(entry.getKey())){
                   removeKeys.remove(entry.getKey());
                }
            }

            // Remove all elements that need to be removed, this ensure no confilicts for keys
            for (String key: removeKeys){
                deleteData(key);
            }
            // New keys are written only after the old ones are deleted, so a value shifted into a
            // vacated slot survives.
            allData.putAll(changes);
        }
    }

    /**
     * Deletes an entire array element.
     * !!!WARNING!!! THIS METHOD CAN REMOVE ALL DATA SAVED TO PROFILE, JUST REMEMBER THIS ...If you use it :)
     *
     * @param e Root element whose data is removed
     */
    public void deleteProfileDataRecursively (Element e) {
        // we know have the parent group
        List<Element> nodeList = e.getChildElements();
        // run through all the child nodes
        for (int i = 0; i < nodeList.size(); i++) {
            Element currentNode = nodeList.get(i);
            if (currentNode != null && currentNode.hasChildElements()) {
                // this node has child nodes
                deleteProfileDataRecursively(currentNode);
                // Unlike deleteProfileData, this leaves ".Count" keys in place.
                allData.remove(currentNode.getPathKey());
            }

            else if (currentNode != null && currentNode.getPathKey() != null) {
                // This is an individual node, and corrisponds to a Form Value (Form values are the
                // profile data connected storage)
                allData.remove(currentNode.getPathKey());
            }
        }
    }

}
