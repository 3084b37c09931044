/*
 * Builds the data for a form-mapping request. Static helpers flatten a mapping response into its
 * param keys and error codes, turn error codes into messages, and wrap a pattern JSON with device,
 * SDK, user and HMAC signature data. An instance pairs the schema and a TempProfileStore with a
 * list of mapped keys. createPayLoad walks each populate element down to its leaves, reads each
 * leaf's profile value and writes it into a request object under a key the mapping list accepts.
 * Empty leaves go into the caller's failedFields map, and filled ones go into mappedFields as
 * history-record JSON.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.quatalor.core.FillrEnv;
import com.quatalor.core.R;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.PayloadSigningUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillrMappings {
    private Schema schema = null;
    private List<String> mappings = null;
    private static final String TAG = FillrMappings.class.getSimpleName();
    private TempProfileStore profileStore = null;
    public FillrMappings(Context context) {
        schema = Schema_.getInstance_(context);
        profileStore = TempProfileStore.getInstance(context);
    }
    /**
     * createPayLoad needs this constructor, since its non-date branches call mappings.contains.
     */
    public FillrMappings(List<String> mappings,Context context) {
        this(context);
        this.mappings = mappings;
    }

    /**
     * Flattens every field's params into one list in order. For example,
     * {"fields":[{"params":["a","b"]},{"params":["c"]}]} gives [a, b, c]. A missing "fields" or
     * "params" throws JSONException.
     */
    public static ArrayList<String> getMappings(JSONObject mappingInfo) throws JSONException {
        ArrayList<String> retVal = new ArrayList<>();
        JSONArray fieldsInfo  = mappingInfo.getJSONArray("fields");
        for(int i=0; i<fieldsInfo.length();i++){
            JSONObject field = fieldsInfo.getJSONObject(i);
            JSONArray params  = field.getJSONArray("params");
            for(int j=0; j<params.length();j++){
                String param = params.getString(j);
                retVal.add(param);
            }
        }
        return retVal;
    }

    /**
     * Returns an empty list when there is no "errors" key, otherwise the error strings in order.
     */
    public static ArrayList<String> getErrors(JSONObject mappingInfo) throws JSONException {
        ArrayList<String> retVal;
        if(!mappingInfo.has("errors")){
            retVal = new ArrayList<>();
        }else {
            retVal = new ArrayList<>();
            JSONArray fieldsInfo = mappingInfo.getJSONArray("errors");
            for (int i = 0; i < fieldsInfo.length(); i++) {
                String  error = fieldsInfo.getString(i);
                retVal.add(error);
            }
        }
        return retVal;
    }

    /**
     * fieldNameSpace is the formatted profile path. The outOfDate and trackNew flags always start
     * false.
     */
    public static JSONObject createHistoryRecord(String pathKey,String profilePath,String data) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fieldNameSpace",PopArrayManager.getFormattedPathKey(profilePath));
        jsonObject.put("pathNameSpace",pathKey);
        jsonObject.put("profileNameSpace",profilePath);
        jsonObject.put("fieldValue",data);
        jsonObject.put("outOfDate",false);
        jsonObject.put("trackNew",false);
        return jsonObject;
    }

    public static JSONObject buildRequest(Context context, String patternJSON, String sdkVersion, String appVersion, String devKey) throws JSONException {
        return buildRequest(context, patternJSON, sdkVersion, appVersion, devKey, "");
    }

    /**
     * Parses patternJSON, adds device, SDK, user, version, user id and signature blocks, and
     * returns it. version.app is a fixed literal, while the appVersion argument goes to
     * sdk.version, and version.schema is added only for a non-null sdkVersion.
     */
    public static JSONObject buildRequest(Context context, String patternJSON, String sdkVersion, String appVersion, String devKey, String secretKey) throws JSONException {
        JSONObject pattern = new JSONObject(patternJSON);
        JSONObject user = new JSONObject();
        user.put("internal", FillrEnv.env.isInternalRequest());
        JSONObject version = new JSONObject();
        version.put("app", "2.0.8");
        if (sdkVersion != null)
            version.put("schema", sdkVersion);
        JSONObject device = new JSONObject();
        device.put("platform", "android");
        device.put("connection", ConnectionUtil.getNetworkInfo(context));
        JSONObject sdk = new JSONObject();
        sdk.put("version", appVersion);
        sdk.put("dev_key", devKey);
        sdk.put("extension", false);
        JSONObject signature = new JSONObject();
        signature.put("version", 1);
        // The HMAC is computed here, before the other blocks are put into pattern, so it covers
        // only the caller's pattern content. Moving this line below the puts would change the
        // signature.
        signature.put("hmac", PayloadSigningUtil.calculateSignature(pattern, secretKey));
        pattern.put("device", device);
        pattern.put("sdk", sdk);
        pattern.put("user", user);
        pattern.put("version", version);
        pattern.put("user_id", getAndroidID(context));
        pattern.put("signature", signature);

        return pattern;
    }

    /**
     * Any exception from the settings lookup is logged and swallowed. Both a failure and a null id
     * fall back to a fixed string, so the result is never null.
     */
    private static String getAndroidID(
            Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "getAndroidID: "+e.getMessage());
        }

        if (androidId == null) {
            androidId = "NoAndroidId";
        }

        return androidId;
    }

    /**
     * Picks the first matching code in a fixed priority, and unknown or no codes give the
     * no-fields message. For example, [IFRAME_DETECTED, ALREADY_FILLED] yields the already-filled
     * message, because ALREADY_FILLED is checked first.
     */
    public static String getErrorMessage(ArrayList<String> errors, Context act){
        String retVal = act.getString(R.string.no_fields_detected_message);
        if (errors.contains("ALREADY_FILLED")) {
            retVal = act.getString(R.string.already_filled_message);
        } else if (errors.contains("IFRAME_DETECTED")) {
            retVal = act.getString(R.string.iframe_detected_message);
        } else if (errors.contains("NO_FIELDS") || errors.contains("NO_INPUT")) {
            retVal = act.getString(R.string.no_fields_detected_message);
        } else if (errors.contains("INTEGRATOR_ERROR")) {
            retVal = act.getString(R.string.integration_error_message);
        }
        return retVal;
    }

    /**
     * Only index 0 is stripped through Element.removeIndex. Any other value from extractIndex
     * returns the key as is.
     */
    private String removeArrayIndexForFirstElement(String key) {
        int index = PopArrayManager.extractIndex(key);
        return (index == 0) ? Element.removeIndex(key,false) : key;
    }

    /**
     * With no mapping list, or when the list holds pathKey itself, the key is used unchanged.
     * Otherwise an index of 0 is dropped so the first array entry can match a plain key.
     */
    private String getFormKey(String pathKey , List<String> mappings) {
        String formKey = pathKey;
        if(mappings==null){
            return formKey;
        }else if (!mappings.contains(pathKey))  {
            formKey = removeArrayIndexForFirstElement(pathKey);
        }
        return formKey;
    }

    /**
     * Stores profileData wrapped as a history record. If building the JSON fails, the raw value is
     * stored instead under the same key.
     */
    private void storeMappedData(String javaScriptNamespace, String profileKey, String profileData, Map<String,String> mappedData) {
        try {
            JSONObject jsonObject = createHistoryRecord(javaScriptNamespace,profileKey,profileData);
            profileData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mappedData.put(javaScriptNamespace,profileData);
    }

    /**
     * Handles one leaf. It reads the leaf's profile value, treats null or whitespace-only as
     * empty, and then tries the date, month-year, nameSpace, top-level and form-key branches in
     * that order. The first branch that matches decides the request key. Empty values go to
     * failedFields and filled ones to mappedFields, and a leaf that no branch accepts adds
     * nothing.
     */
    private void setValueForElement(JSONObject requestObject, String nameSpace, Element elem, Map<String,Element> failedFields, Map<String,String> mappedFields) throws JSONException {
        String pathKey = elem.getPathKey();
        String topLevelNameSpace = PopArrayManager.getFormattedPathKey(pathKey);
        String javaScriptNamespace = getFormKey(elem.getPathKey(),mappings);
        String profileData = profileStore.getData(elem.getPathKey());
        boolean mappedToEmpty = (profileData==null || profileData.trim().length()<=0);
        if (elem.isAddress()) {
            // For address and array leaves, the path part below the parent is appended. For
            // example, pathKey "A.B.C" with parent "A.B" turns nameSpace "X" into "X.C".
            String subPath = elem.getPathKey().substring(elem.getParentPathKey().length(), elem.getPathKey().length());
            nameSpace += subPath;
        }else if(elem.isFieldArray()){
            String subPath = elem.getPathKey().substring(elem.getParentPathKey().length(), elem.getPathKey().length());
            nameSpace += subPath;
            // Array leaves are keyed by that extended namespace, not by their own mapped form key.
            javaScriptNamespace = nameSpace;
        }
        // Date and month-year values are always written as split parts, even when the mapping list
        // lacks those keys. A failure is recorded under the top-level namespace.
        if(schema.isDate(topLevelNameSpace)){
            requestObject.put(javaScriptNamespace+".Day", getDayFromDate(pathKey));
            requestObject.put(javaScriptNamespace+".Month", getMonthFromDate(pathKey));
            requestObject.put(javaScriptNamespace+".Year", getYearFromDate(pathKey));
            if (mappedToEmpty && doesNotContainElement(failedFields, elem)) {
                failedFields.put(topLevelNameSpace,elem);
            }
            if(!mappedToEmpty){
                storeMappedData(javaScriptNamespace, pathKey, profileData,mappedFields);
            }
        }else if(schema.isMonthYear(topLevelNameSpace)){
            requestObject.put(javaScriptNamespace+".Month", getMonthFromMonthYear(pathKey));
            requestObject.put(javaScriptNamespace+".Year", getYearFromMonthYear(pathKey));
            if (mappedToEmpty && doesNotContainElement(failedFields, elem)) {
                failedFields.put(topLevelNameSpace,elem);
            }
            if(!mappedToEmpty){
                storeMappedData(javaScriptNamespace, pathKey, profileData,mappedFields);
            }
        }else if(mappings.contains(nameSpace)){
            requestObject.put(nameSpace, profileData);
            if (mappedToEmpty && doesNotContainElement(failedFields, elem)) {
                failedFields.put(nameSpace,elem);
            }
            if(!mappedToEmpty){
                storeMappedData(nameSpace, pathKey, profileData,mappedFields);
            }
        }else if(!requestObject.has(topLevelNameSpace) && mappings.contains(topLevelNameSpace)){
            requestObject.put(topLevelNameSpace, profileData);
            if (mappedToEmpty && doesNotContainElement(failedFields, elem)) {
                failedFields.put(topLevelNameSpace,elem);
            }
            if(!mappedToEmpty){
                storeMappedData(topLevelNameSpace,pathKey, profileData,mappedFields);
            }
        }else{
            String newFormKey = getFormKey(pathKey,mappings);
            if(mappings.contains(newFormKey)){
                requestObject.put(newFormKey, profileData);
                if (mappedToEmpty && doesNotContainElement(failedFields, elem)) {
                    failedFields.put(newFormKey,elem);
                }
                if(!mappedToEmpty){
                    storeMappedData(newFormKey,pathKey, profileData,mappedFields);
                }
            }
        }
    }

    /**
     * Returns false for elements that should not show as incomplete. Otherwise it returns false
     * only when an address element with the same formatted path key is already in failedFields, so
     * the parts of one address are reported once.
     */
    private boolean doesNotContainElement(Map<String, Element> failedFields, Element elem) {
        boolean retVal = true;
        if (!elem.shouldShowIncompleteField()) {
            retVal = false;
        }  else if (failedFields != null && retVal) {
            for(Map.Entry<String, Element> entry : failedFields.entrySet()) {
                Element failedElement = entry.getValue();
                if (failedElement.isAddress()) {
                    String failedElementPath = failedElement.getFormattedPathKey();
                    String currentElementPath = elem.getFormattedPathKey();
                    if (failedElementPath.equals(currentElementPath)){
                        retVal = false;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Depth-first walk to the leaves. Every leaf receives the same top-level nameSpace from the
     * populateData key, and null elements are skipped.
     */
    private void iterateThroughOtherElements(Element element, JSONObject requestObject, String nameSpace, Map<String,Element> failedFields, Map<String,String> mappedFields) throws JSONException {
        if(element!=null) {
            if (element.hasChildElements()) {
                for (Element elem : element.getChildElements()) {
                    iterateThroughOtherElements(elem,requestObject,nameSpace,failedFields,mappedFields);
                }
            }else {
                setValueForElement(requestObject,nameSpace,element,failedFields,mappedFields);
            }
        }
    }

    /**
     * populateData is a LinkedHashMap, so elements are handled in insertion order. That order
     * decides which leaf wins a shared top-level key. failedFields and mappedFields are filled in
     * place as outputs.
     */
    public JSONObject createPayLoad(LinkedHashMap<String, Element> populateData, Map<String,Element> failedFields,Map<String,String> mappedFields) throws JSONException {
        JSONObject requestObject = new JSONObject();
        for(Map.Entry<String, Element> entry : populateData.entrySet()){
            Element element = entry.getValue();
            if (element.hasChildElements()){
                iterateThroughOtherElements(element,requestObject,entry.getKey(),failedFields,mappedFields);
            }else {
                setValueForElement(requestObject,entry.getKey(),entry.getValue(),failedFields,mappedFields);
            }
        }
        return  requestObject;
    }

    /**
     * Reads the date through getData, so a missing value is parsed as an empty string. The day is
     * zero-padded to two digits.
     */
    public String getDayFromDate(String key){
        final Calendar c;
        String data = getData(key);
        c = CalendarConverter.from(data);
        return String.format("%02d",c.get(Calendar.DAY_OF_MONTH));
    }

    public String getMonthFromDate(String key){
        final Calendar c;
        String data = getData(key);
        c = CalendarConverter.from(data);
        // Calendar.MONTH counts from 0, hence the +1. For example, a March date gives "03".
        return String.format("%02d",c.get(Calendar.MONTH) + 1);
    }

    public String getYearFromDate(String key){
        final Calendar c;
        String data = getData(key);
        c = CalendarConverter.from(data);
        // The year is the plain integer with no padding.
        return c.get(Calendar.YEAR)+"";
    }

    public String getMonthFromMonthYear(String key){
        final Calendar c;
        String data = getData(key);
        c = CalendarConverter.fromMonthYear(data);
        return String.format("%02d",c.get(Calendar.MONTH) + 1);
    }

    public String getYearFromMonthYear(String key){
        final Calendar c;
        String data = getData(key);
        c = CalendarConverter.fromMonthYear(data);
        return c.get(Calendar.YEAR)+"";
    }

    /**
     * Strips one trailing dot before the lookup and turns a missing value into an empty string.
     * For example, "A.B." reads "A.B".
     */
    public String getData(String key){
        String dataKey = key;
        if(key.endsWith(".")){
            dataKey = key.substring(0, key.length() - 1);
        }
        String data = profileStore.getData(dataKey);
        if (data==null) data = "";
        return data;
    }
}
