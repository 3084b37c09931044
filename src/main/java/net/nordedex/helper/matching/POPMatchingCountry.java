/*
 * Resolves country values to the entry's Name in the countries raw table, with the match rule
 * chosen by the form namespace given at construction. "CountryCode" fields also match on the
 * entry's CountryCode field, or on a template holding that code beside a "%@" placeholder.
 * "ISOCountryCodeEnumType" fields match only on name and ISO codes. Any other namespace resolves
 * every value to null, so that matcher never reports a match.
 */
package net.nordedex.helper.matching;

import android.content.Context;

import com.quatalor.core.R;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POPMatchingCountry extends POPMatching {
    /**
     * Compared by exact equality here, while the factory picks this class with a looser substring
     * test.
     */
    private String mStrFormNamespace = null;
    public POPMatchingCountry(String strProfileValue, String strFormValue, String strFormNamespace) {
        super(strProfileValue, strFormValue);
        mStrFormNamespace = strFormNamespace;
    }

    @Override
    public String getGenericMatchedValue(Context ctx, String strElementValue) {
        // The table is loaded again from resources on every call.
        JSONObject obj = getMatchingFile(ctx, R.raw.countries);
        String countryValue = null;
        if (mStrFormNamespace.equals("CountryCode")) {
            countryValue = matchCountryCode(strElementValue, obj);
        } else if (mStrFormNamespace.equals("ISOCountryCodeEnumType")) {
            countryValue = matchCountryName(strElementValue, obj);
        }

        return countryValue;
    }

    private String matchCountryName(String strElementValue, JSONObject obj) {
        try {
            JSONArray countries = obj.getJSONArray("Countries");
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                String strCountryName = country.getString("Name");
                String strISO2 = country.getString("ISO2");
                String strISO3 = country.getString("ISO3");
                // Case-insensitive match on the full name or either ISO code, and the first entry
                // in table order wins.
                if (strElementValue.equalsIgnoreCase(strCountryName) || strElementValue.equalsIgnoreCase(strISO2) || strElementValue.equalsIgnoreCase(strISO3)) {
                    return strCountryName;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String matchCountryCode(String strElementValue, JSONObject obj) {
        try {
            JSONArray countries = obj.getJSONArray("Countries");
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                String strCountryName = country.getString("Name");
                String strISO2 = country.getString("ISO2");
                String strISO3 = country.getString("ISO3");
                // Unlike the other fields, the code is compared case-sensitively. For example,
                // with code "44", the value "+44 %@" loses every "44" and leaves "+ %@". That has
                // no digits and contains the placeholder, so it matches. The value "+441 %@"
                // leaves "+1 %@", and the stray digit rejects it.
                String strCountryCode = country.getString("CountryCode");
                // Besides direct matches, accept a value containing the country code next to a "%@" placeholder
                if (strElementValue.equalsIgnoreCase(strCountryName) || strElementValue.equalsIgnoreCase(strISO2) || strElementValue.equalsIgnoreCase(strISO3) || strElementValue.equals(strCountryCode)
                        || (strElementValue.contains(strCountryCode) && Pattern.matches("[^0-9]*%@[^0-9]*", strElementValue.replace(strCountryCode, "")))) {
                    return strCountryName;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
