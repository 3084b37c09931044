/*
 * Resolves an honorific to its canonical form in the honourifics raw table. Each entry is tried by
 * its Title and then by each of its Variants, case-insensitively, and the first hit in table order
 * is returned. A failed load, no hit or an entry missing a key gives null.
 */
package net.nordedex.helper.matching;

import android.content.Context;

import com.quatalor.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for honorific related data matching utility
 */
public class POPMatchingHonorific extends POPMatching {
    public POPMatchingHonorific(String strProfileValue, String strFormValue) {
        super(strProfileValue, strFormValue);
    }

    @Override
    public String getGenericMatchedValue(Context ctx, String strElementValue) {
        JSONObject obj = getMatchingFile(ctx, R.raw.honourifics);
        try {
            if (null != obj) {
                JSONArray titles = obj.getJSONArray("Titles");
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject title = titles.getJSONObject(i);
                    // The canonical form comes from the "Title" key, not "Name" as in the other
                    // tables.
                    String pref = title.getString("Title");
                    if (pref.equalsIgnoreCase(strElementValue)) {
                        return pref;
                    }
                    JSONArray prefarray = title.getJSONArray("Variants");
                    for (int j = 0; j < prefarray.length(); j++) {
                        String strVal = prefarray.getString(j);
                        // A variant returns the entry's Title, not the variant text, so both sides
                        // of a comparison resolve to the same string.
                        if (strVal.equalsIgnoreCase(strElementValue)) {
                            return pref;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
