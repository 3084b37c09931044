/*
 * Saves a filled form as history. Each key of the incoming field map is looked up in the schema,
 * and the elements that should be kept are cloned and given their values, with password entries
 * taking a stored nickname instead. The result becomes a FormPop record with a random receipt
 * number. storeHistoryObject writes that record through an ORMLite DAO, then hands the same
 * element map, each value split by Element's extract helpers, to PublisherDBManager. All methods
 * are static and share no state.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.nordedex.DLog;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.PublisherDBManager;
import net.nordedex.db.model.FormPop;
import net.nordedex.preferences.AppStatusCache;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class DAOUtility {

    /**
     * Builds the element map from fields, then the FormPop, then stores both. A key with no schema
     * element is dropped silently, and a missing "domain" entry leaves domain null in the record.
     */
    public static void storeHistoryObject(Context context, Map<String, String> fields) {
        Schema_ schema = Schema_.getInstance_(context);
        String domain = fields.get("domain");
        HashMap<String, Element> data = new HashMap<>();
        Set<Map.Entry<String, String>> keySet = fields.entrySet();
        removeFieldsNotRequiredInHistory(context, schema, data, keySet);
        // The FormPop is built before storePublisherForm, which rewrites the element values held
        // in data in place, so the record is built from the values as they arrived.
        FormPop formPop = getFormPop(context, domain, data);
        try {
            storeHistoryForm(context, formPop);
            storePublisherForm(context, data, formPop);
            // Reached only when both stores return without an SQLException. If storeHistoryForm
            // throws, the publisher form is not stored and the flag stays unset.
            AppStatusCache.setHistorySaved(context);
        } catch (SQLException e) {
            DLog.d(e, "Saving pop data failed");
        }
    }

    /**
     * Does nothing when the helper, the DAO or formPop is null; SQL failures propagate to the
     * caller. The helper is released again either way.
     */
    public static void storeHistoryForm(Context context, FormPop formPop) throws SQLException {
        FormPopHelper fd = OpenHelperManager
                .getHelper(context, FormPopHelper.class);

        try {
            if(fd != null && formPop != null) {
                Dao<FormPop, ?> formPopDao = fd.getDao(FormPop.class);
                if(formPopDao != null){
                    formPopDao.create(formPop);
                }
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Splits each element value into value, form key and profile path. It then saves the publisher
     * form and starts the background check over the same split elements.
     */
    public static void storePublisherForm(Context context, HashMap<String, Element> data, FormPop formPop){
        Schema_ schema = Schema_.getInstance_(context);
        ProfileStore_ profileStore = ProfileStore_.getInstance_(context);
        PopArrayManager popArrayManager = new PopArrayManager(profileStore);
        // The returned map holds the very Element objects from data, so the caller's map sees the
        // rewritten values as well.
        HashMap<String, Element> elementHashMap = removeExtraJSONInfo(data);
        PublisherDBManager.savePublisherForm(context,schema,profileStore,formPop,elementHashMap);
        PublisherDBManager.checkPublisherDataInBackground(context, schema, elementHashMap.values(), popArrayManager);
    }

    /**
     * Fills data instead of filtering keySet. An entry is kept only when its schema element exists
     * and is marked for history or is a password, and it is stored under the original, unformatted
     * key.
     */
    public static void removeFieldsNotRequiredInHistory(Context context, Schema_ schema, HashMap<String, Element> data, Set<Map.Entry<String, String>> keySet) {
        for (Map.Entry<String, String> entry : keySet) {
            String nameSpace = PopArrayManager.getFormattedPathKey(entry.getKey());
            Element element = schema.getElement(nameSpace);
            if(element == null) continue;
            // The schema hands out shared Element instances, so the value and the array path are
            // set on a clone to keep the schema itself unchanged.
            element = element.clone();
            boolean shouldStoreInHistory = element.shouldStoreInHistory() || element.isPassword();
            if(shouldStoreInHistory) {
                String nonJSONValue = entry.getValue();
                if(element.isPassword()) {
                    // A password's raw value is never kept. It is replaced by the profile's
                    // nickname for that password, or by null when none is found.
                    nonJSONValue = getNickname(context, schema, data, entry, element);
                }
                element.setElementValue(nonJSONValue);
                addElementIndex(entry, element);
                data.put(entry.getKey(), element);
            }
        }
    }

    /**
     * Returns the stored nickname for the password's parent element, or null when the schema has
     * no parent or the profile has no value at the nickname path.
     */
    private static String getNickname(Context context, Schema_ schema, HashMap<String, Element> data, Map.Entry<String, String> entry, Element element) {
        Element parentElement = schema.getElement(element.clone().getParentPathKey());
        if(parentElement != null){
            parentElement = parentElement.clone();
            String nicknamePath = getNicknamePath(entry, parentElement);
            ProfileStore_ profileStore = ProfileStore_.getInstance_(context);
            String nickname = profileStore.getData(nicknamePath);
            if (nickname != null) {
                return nickname;
            }
        }
        return null;
    }

    /**
     * Reads the array index from the profile path inside the entry value and treats "no index"
     * (-1) as 0. It points the parent at that index before finding the NickName leaf, so for index
     * 2 the returned path key is the one for slot 2.
     */
    private static String getNicknamePath(Map.Entry<String, String> entry, Element parentElement) {
        String path = Element.extractProfileNamespaceKey(entry.getValue());
        int index = PopArrayManager.extractIndex(path);
        index = (index == -1) ? 0 : index;
        if(index >= 0) {
            parentElement.alterPathForArrays(parentElement, index);
        }
        Element nicknameElement = Element.findLeafElement(parentElement, "Passwords.Password.NickName");
        return nicknameElement.getPathKey();
    }

    /**
     * Only array fields with an index in the key get their path rewritten. Other elements keep the
     * schema path.
     */
    private static void addElementIndex(Map.Entry<String, String> entry, Element element) {
        if(element.isFieldArray()){
            int index = PopArrayManager.extractIndex(entry.getKey());
            if(index >= 0) {
                element.alterPathForArrays(element, index);
            }}
    }

    /**
     * Every record is typed POP with the fixed PublisherDBManager form id. The domain serves as
     * domain, form name and publisher name, and each call gets a fresh random UUID as receipt
     * number.
     */
    @NonNull
    private static FormPop getFormPop(Context context, String domain, HashMap<String, Element> data) {
        FormPop formPop = new FormPop();
        formPop.timestamp = Calendar.getInstance().getTime();
        formPop.pop_type = FormPop.POP_TYPE.POP;
        formPop.form_id = PublisherDBManager.FORM_ID;
        formPop.domain = domain;
        formPop.form_name = domain;
        formPop.publisher_name = domain;
        formPop.receipt_number = UUID.randomUUID().toString();
        formPop.saveFields(context,Element.convertElementsToValues(data));
        // Counts only the elements that survived the history filter, not the size of the original
        // field map.
        formPop.fields_populated = data.size();
        return formPop;
    }

    /**
     * Returns an empty map for null data. The setters run on the Element objects taken from data,
     * and no clone is made here.
     */
    private static HashMap<String, Element> removeExtraJSONInfo(HashMap<String, Element> data) {
        HashMap<String, Element> retVal = new HashMap<>();
        if (data != null) {
            for (Map.Entry<String, Element> entry : data.entrySet()) {
                Element elementClone = entry.getValue();
                String elementValue = elementClone.getElementValue();
                elementClone.setElementValue(Element.extractFieldValue(elementValue));
                elementClone.setFormKey(Element.extractFormNamespaceKey(elementValue));
                elementClone.setProfilePath(Element.extractProfileNamespaceKey(elementValue));
                retVal.put(entry.getKey(), elementClone);
            }
        }
        return retVal;
    }

}
