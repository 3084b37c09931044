/*
 * Contract for stored models that turn themselves into JSON, given a Context for values that need
 * one.
 */
package net.nordedex.db;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public interface FillrFormData {
	public JSONObject toJSONObject(Context context) throws JSONException, UnsupportedEncodingException;
}
