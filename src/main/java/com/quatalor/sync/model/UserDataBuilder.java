package com.quatalor.sync.model;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.quatalor.browsersdk.model.DAOUtility;
import com.quatalor.core.model.ItemList;
import com.quatalor.core.model.ModelBase;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FillrFormData;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.db.model.FormPopList;
import net.nordedex.db.model.PublisherForm;
import net.nordedex.encryptionlib.AES256JNCryptor;
import net.nordedex.encryptionlib.CryptorException;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataBuilder {
	
	public static final String JSON_DEFAULT_KEY = "default";
	public static final String JSON_PROFILE_KEY = "profile";
	public static final String JSON_FORMS_KEY = "forms";
	public static final String JSON_PUBLISHER_FIELDS_KEY = "publisherFields";
	public static final String JSON_FIELDS_KEY = "fields";
	
	private ProfileStore mProfileStore = null;
	private FormPopHelper mFormPopHelper = null;
	private Context mContext = null;
	
	public UserDataBuilder(Context context) {
		mProfileStore = ProfileStore_.getInstance_(context);
		mFormPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
		mContext = context;
	}
	
	/**
	 * This will compile the user data into an encrypted byte array
	 * @throws CryptorException An exception occurred with the encryption library. Not normal.
	 */
	public byte[] getEncryptedProfile() throws CryptorException {
		AES256JNCryptor cryptor = new AES256JNCryptor();
		ProfileStore profileStore = ProfileStore_.getInstance_(mContext);
		AuthenticationStore authenticationStore = AuthenticationStore_.getInstance_(mContext);
		String password = profileStore.passcode;
		// A nonzero pin offset means the stored passcode is turned into a derived pin, and the
		// derived value becomes the encryption password; importers must derive the same password
		// to decrypt.
		if(authenticationStore != null && authenticationStore.getPinOffSet() != 0){
			password = profileStore.getNewPin(password);
		}
		
    	byte[] userData = buildUserDataFile();
    	
    	// Throws NullPointerException if no passcode has been stored.
    	return cryptor.encryptData(userData, password.toCharArray());
	}
	
	/**
	 * Captures all profile keys and values along with the form history and
	 * publisher forms and adds them to a json document
	 * @return The bytes of the JSON string that includes the profile
	 */
	private byte[] buildUserDataFile() {
	   	Properties allProperties = mProfileStore.getAllProperties();
    	JSONObject defaultProfile = new JSONObject();
    	JSONObject baseProfile = new JSONObject();
    	JSONObject profile = new JSONObject();
    	
        try {	
        	String tempKey;
        	for (Object temp : allProperties.keySet()) {
        			tempKey = (String) temp;
        			
        			// Only keys the profile store accepts as profile elements are exported; other
        			// stored properties are skipped.
        			if(mProfileStore.isValidProfileElement(tempKey) == false){
        				continue;
        			}	
        			
        			String value = mProfileStore.getData(tempKey);
        			
        			if(value != null) {
        				profile.put(tempKey, value);
        			}
        			       			
        	}
        	
			// If either query or any JSON step fails, the exception is reported and thrown, so no
			// partial document becomes a backup.
			List<FormPop> allForms = mFormPopHelper.getDao(FormPop.class).queryBuilder().query();
			
			List<PublisherForm> allPublishers = mFormPopHelper.getDao(PublisherForm.class).queryBuilder().query();
        	
			JSONArray jsonForms = getFormHistory(allForms);
			JSONArray jsonPublisher = getFormHistory(allPublishers);
						       
            baseProfile.put(JSON_PROFILE_KEY, profile);
            baseProfile.put(JSON_FORMS_KEY, jsonForms);
            baseProfile.put(JSON_PUBLISHER_FIELDS_KEY, jsonPublisher);
            // The result is shaped as {"default": {"profile": {...}, "forms": [...],
            // "publisherFields": [...]}}, which importProfile and importHistoryData read back.
            defaultProfile.put(JSON_DEFAULT_KEY, baseProfile);
            
        } catch (JSONException | SQLException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
            throw new IllegalStateException(e);
        }
        // Uses the platform default charset, which is UTF-8 on Android.
        return defaultProfile.toString().getBytes();
	}
	
	/**
	 * Converts each form data entry into its JSON representation, including
	 * the fields of publisher forms
	 * @return JSONArray containing the JSON formatted object
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 */
	private JSONArray getFormHistory(List<?> formData) throws JSONException, UnsupportedEncodingException, SQLException {
		JSONArray forms = new JSONArray();
        JSONObject allData = null;
		
		for (Object data : formData) {
            // Entries that are not FillrFormData are silently dropped from the output.
            if(data instanceof FillrFormData){
                allData = ((FillrFormData)data).toJSONObject(mContext);	            
                publisherFormFields(data, allData);                
                forms.put(allData);
            }
        }
        return forms;
	}

	/**
	 * For a publisher form, its FormField rows are fetched by publisherId and nested under
	 * "fields", recursing through getFormHistory.
	 */
	private void publisherFormFields(Object data, JSONObject allData) throws SQLException, JSONException, UnsupportedEncodingException {
        if(data instanceof PublisherForm){
        	PublisherForm publisherForm = (PublisherForm)data;
        	
        	List<FormField> allFields = mFormPopHelper.getDao(FormField.class).queryBuilder().where().eq("publisherId", publisherForm.id).query();
            
        	JSONArray jsonFields = getFormHistory(allFields);
        	
        	allData.put(JSON_FIELDS_KEY, jsonFields);
        }
	}
	
	/**
	 * Imports an existing profile object and sets the necessary records
	 * Only contains the user data profile
	 * @param data The profile data
	 * @throws JSONException
	 */
	public void importProfile(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // Throws JSONException if the "default" object is absent; a missing "profile" key is
        // simply skipped.
        JSONObject profileData = json.getJSONObject(UserDataBuilder.JSON_DEFAULT_KEY);
        if(profileData.has(UserDataBuilder.JSON_PROFILE_KEY)) {
	        JSONObject profile = profileData.getJSONObject(UserDataBuilder.JSON_PROFILE_KEY);
	        mProfileStore.writeDataToProfile(profile);
        }
	}
	
	/**
	 * Import history values from JSON
	 * @param data JSON formatted history data
	 * @throws Exception
	 */
	public void importHistoryData(String data) throws Exception {		
        JSONObject json = new JSONObject(data);
        JSONObject historyData = json.getJSONObject(UserDataBuilder.JSON_DEFAULT_KEY);
        final Schema_ schema = Schema_.getInstance_(mContext);
        if(historyData.has(UserDataBuilder.JSON_FORMS_KEY)) {
        	JSONArray forms = historyData.getJSONArray(UserDataBuilder.JSON_FORMS_KEY);
        	try {
				FormPopHelper formPopHelper =
				        OpenHelperManager.getHelper(mContext, FormPopHelper.class);

                // Only the "forms" array is imported here; "publisherFields" in the file is not
                // read.
                FormPopList formsList = new FormPopList(0, 0, forms, mContext);
                storeHistoryItems(formsList);
                
                // Publisher forms are rebuilt from every stored FormPop, not only the imported
                // ones, in ascending timestamp order.
                constructFormPublisher(schema, formPopHelper);
                
            } catch (Exception e) {
				// Failures while storing history are printed and passed on, so the caller sees
				// the import fail.
				e.printStackTrace();
				throw e;
			}
        }
	}

	private void constructFormPublisher(final Schema_ schema, FormPopHelper formPopHelper) throws Exception {
		List<FormPop> list = formPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", true).query();
       
		for(FormPop form : list) {					    	
			LinkedHashMap<String,String> values = form.getFields(mContext);
					    						    	
		    // Starts empty; it is passed together with the field entries to
		    // removeFieldsNotRequiredInHistory before being stored.
		    HashMap<String,Element> data = new HashMap<String, Element>();
			        
		    final Set<Map.Entry<String,String>> keySet = values.entrySet();
		    
		    DAOUtility.removeFieldsNotRequiredInHistory(mContext, schema, data, keySet);			       	
			        	
		    DAOUtility.storePublisherForm(mContext, data, form);
		}
	}
	
	/**
	 * Stores the imported history items 
	 * @param mItemList The list of history items
	 * @throws Exception
	 */
	public void storeHistoryItems(ItemList itemList) throws Exception{
	    		
		for(int i = 0; i < itemList.size(); i++){
			ModelBase item = itemList.get(i);
			
			if(item instanceof FormPop) {
				FormPop form = (FormPop)item;
				
				// Duplicate receipts are skipped, so importing the same history twice adds no
				// copies.
				if(formExists(form) == false) {
					DAOUtility.storeHistoryForm(mContext, form);
				}
			}
		}
	}

	/**
	 * Returns true if this form with this receipt number exists
	 * @param formPop The current form
	 * @return True if the form exists
	 * @throws SQLException
	 */
	private boolean formExists(FormPop formPop) throws SQLException {
		boolean retVal = false;
		if(formPop != null){
			FormPopHelper formPopHelper = OpenHelperManager.getHelper(mContext, FormPopHelper.class);
			String receipt_number = formPop.receipt_number;
			// A form without a receipt number is never treated as existing, so every such form is
			// stored again on import.
			if(receipt_number != null){
				if(formPopHelper.getDao(FormPop.class).queryBuilder().where().eq("receipt_number", receipt_number).countOf() > 0){
					retVal = true;
				}
			}
		}
		return retVal;
	}
}
