/*
 * Resolves a state or region value to its Name in the states raw table, where states are grouped
 * under countries. Each state is compared case-insensitively by Name and then by each of its
 * Abbreviation entries. The first hit in table order wins across all countries, so a shared
 * abbreviation resolves to the earliest country's state.
 */
package net.nordedex.helper.matching;

import android.content.Context;

import com.quatalor.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POPMatchingState extends POPMatching {

    public POPMatchingState(String strProfileValue, String strFormValue) {
        super(strProfileValue, strFormValue);
    }

    @Override
    public String getGenericMatchedValue(Context ctx, String strElementValue) {
        JSONObject obj = getMatchingFile(ctx, R.raw.states);
        try {
            if (null != obj) {
                JSONArray countries = obj.getJSONArray("Countries");// outer object
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject country = countries.getJSONObject(i);// inner_object

                    JSONArray states = country.getJSONArray("States");// Entry
                    for (int j = 0; j < states.length(); j++) {
                        JSONObject state = states.getJSONObject(j);// inner object

                        String name = state.getString("Name");
                        // strText is reused for each abbreviation, so name keeps the canonical
                        // value to return.
                        String strText = name;
                        if (strText.equalsIgnoreCase(strElementValue)) {
                            return strText;
                        }
                        JSONArray abrs = state.getJSONArray("Abbreviation");
                        for (int k = 0; k < abrs.length(); k++) {
                            strText = abrs.getString(k);
                            if (strText.equalsIgnoreCase(strElementValue)) {
                                // A matched abbreviation returns the full name, never the
                                // abbreviation itself.
                                return name;
                            }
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
