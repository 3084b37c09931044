/*
 * Abstract parcelable model base that gives subclasses null-tolerant readers for org.json objects.
 * Each reader returns a default (null, 0, 0.00 or false) when the object is null or the key is
 * missing or JSON null. Otherwise it calls the matching JSONObject getter, which can still throw
 * JSONException on a wrong type. Subclasses supply onValidate, which is reached through isValid,
 * and getDisplayName. flattenLinkedListValues turns a map of field values into a JSON array of
 * records.
 */
package com.quatalor.core.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.util.Base64;

import com.quatalor.browsersdk.model.FillrMappings;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Set;

import net.nordedex.schema.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelBase implements Parcelable {

	static Gson gson = new Gson();

	/**
	 * Trims the value and turns an empty result into null, so blank strings read like missing
	 * keys; for example, "  ab " gives "ab" and "   " gives null.
	 */
	protected String getFilteredString(JSONObject jsonObj, String key) throws JSONException {
		if (jsonObj != null && !jsonObj.isNull(key)) {
			String s = jsonObj.getString(key).trim();
			if (s != null && !s.equals("")) {
				return s;
			}
		}
		return null;
	}

	protected JSONObject getFilteredJSONObj(JSONObject jsonObj, String key) throws JSONException {
		return (jsonObj != null && !jsonObj.isNull(key)) ? jsonObj.getJSONObject(key) : null;
	}

	/**
	 * Returns the stored double unchanged; getFilteredDouble is the rounding variant.
	 */
	protected double getFilteredDoubleNoRound(JSONObject jsonObj, String key) throws JSONException {
		return (jsonObj != null && !jsonObj.isNull(key)) ? jsonObj.getDouble(key) : 0.00d;
	}

	protected double getFilteredDouble(JSONObject jsonObj, String key) throws JSONException {
		// Rounds to two decimals by scaling: 3.14159 times 100 is 314.159, Math.round gives 314,
		// and dividing by 100.00 gives 3.14.
		return (jsonObj != null && !jsonObj.isNull(key)) ? Math.round(jsonObj.getDouble(key)*100.00)/100.00 : 0.00d;
	}

	protected boolean getFilteredBoolean(JSONObject jsonObj, String key) throws JSONException {
		return (jsonObj != null && !jsonObj.isNull(key)) ? jsonObj.getBoolean(key) : false;
	}

	protected int getFilteredInt(JSONObject jsonObj, String key) throws JSONException {
		return (jsonObj != null && !jsonObj.isNull(key)) ? jsonObj.getInt(key) : 0;
	}

	protected long getFilteredLong(JSONObject jsonObj, String key) throws JSONException {
		return (jsonObj != null && !jsonObj.isNull(key)) ? jsonObj.getLong(key) : 0;
	}

	/**
	 * Decodes a Base64 string into a Bitmap. Any exception inside, including a wrong type or bad
	 * Base64, is swallowed and gives null. BitmapFactory also returns null for bytes it cannot
	 * decode.
	 */
	protected Bitmap getFilteredImage(JSONObject jsonObj, String key) throws JSONException {
		if (jsonObj != null && !jsonObj.isNull(key)) {
			try {
				byte[] img = Base64.decode( jsonObj.getString(key), Base64.DEFAULT);
				return BitmapFactory.decodeByteArray(img, 0, img.length);
			} catch (Exception e) { /* don't process */ }
		}
		return null;
	}

	/**
	 * Default for models without a sort key.
	 */
	public String getSortName() {
		return null;
	}

	public boolean isValid() {
		return onValidate();
	}

	protected abstract boolean onValidate();

	/**
	 * Reads an array nested one level down, under strWrapperKey and then strKey; if either is
	 * missing, the result is null.
	 */
	protected JSONArray getFilteredJSONArray(JSONObject json, String strWrapperKey, String strKey) throws JSONException {
		JSONObject wrapperObj = getFilteredJSONObj(json, strWrapperKey);
		return (wrapperObj != null && !wrapperObj.isNull(strKey)) ? wrapperObj.getJSONArray(strKey) : null;
	}

	protected JSONArray getFilteredJSONArray(JSONObject json, String strKey) throws JSONException {
		return (json != null && !json.isNull(strKey)) ? json.getJSONArray(strKey) : null;
	}

	/**
	 * Same trim-and-blank-to-null rule as the JSON variant, applied to a plain string.
	 */
	protected String getFilteredString(String strVal) {
		if (strVal != null) {
			String s = strVal.trim();
			if (s.length() > 0) {
				return s;
			}
		}
		return null;
	}

    protected String getFilteredByteArrayAsString(JSONObject jsonObj, String key) throws JSONException,
						UnsupportedEncodingException{
        if (jsonObj != null && !jsonObj.isNull(key)) {
            String retVal = jsonObj.getString(key).trim();
            // Decodes with NO_WRAP and builds the String in the platform default charset; an empty
            // decoded result gives null.
            String s = new String(Base64.decode(retVal, Base64.NO_WRAP));
            if (s != null && !s.equals("")) {
                return s;
            }
        }
        return null;
    }

	public abstract String getDisplayName();

	/**
	 * A null map gives an empty array, not null. Entries are visited in the map's insertion order,
	 * so the array order follows how the fields were added.
	 */
	protected JSONArray flattenLinkedListValues(LinkedHashMap<String, String> listFields) throws JSONException{
		JSONArray retVal = new JSONArray();
		if (listFields != null) {
			Set<String> keys = listFields.keySet();
			for (String key : keys) {
				String value = listFields.get(key);
				// Values that Element.hasExtraValues accepts are parsed as complete JSON records,
				// and new JSONObject throws JSONException if the text is not a valid object. Any
				// other value is wrapped by createHistoryRecord with an empty first argument and
				// the map key.
				if (Element.hasExtraValues(value)) {
					JSONObject jsonObject = new JSONObject(value);
					retVal.put(jsonObject);
				} else {
					JSONObject historyRecord = FillrMappings.createHistoryRecord("", key, value);
					retVal.put(historyRecord);
				}
			}
		}
		return retVal;
	}
}
