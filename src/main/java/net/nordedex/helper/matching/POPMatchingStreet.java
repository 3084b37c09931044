/*
 * Resolves a street type to its full Name in the streettypes raw table. It accepts either the Name
 * or the entry's single Abbreviation string, case-insensitively. The first entry in table order
 * that matches wins.
 */
package net.nordedex.helper.matching;

import android.content.Context;

import com.quatalor.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for Street related data matching utility
 */
public class POPMatchingStreet extends POPMatching {
    public POPMatchingStreet(String strProfileValue, String strFormValue) {
        super(strProfileValue, strFormValue);
    }

    @Override
    public String getGenericMatchedValue(Context ctx, String strElementValue) {
        JSONObject obj = getMatchingFile(ctx, R.raw.streettypes);
        if (null != obj) {
            try {
                JSONArray streetTypes = obj.getJSONArray("StreetTypes");
                for (int i = 0; i < streetTypes.length(); i++) {
                    JSONObject streetType = streetTypes.getJSONObject(i);
                    String abbreviation = streetType.getString("Abbreviation");
                    String name = streetType.getString("Name");
                    // For an entry with Name "Street" and Abbreviation "St", both "st" and
                    // "STREET" return "Street".
                    if (strElementValue.equalsIgnoreCase(name) || strElementValue.equalsIgnoreCase(abbreviation)) {
                        return name;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // No match and a parse failure both end here as null. A failed load skips this block
            // and returns null below.
            return null;
        }
        return null;
    }
}
