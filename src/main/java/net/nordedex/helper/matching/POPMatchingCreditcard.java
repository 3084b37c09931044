/*
 * Resolves a credit card type to the canonical Name in the creditcard raw table. It compares the
 * value case-insensitively against each entry's Name and then its Variants. Entries are scanned in
 * table order, and the first hit wins. No hit, a failed load or an entry missing a key gives null.
 */
package net.nordedex.helper.matching;

import android.content.Context;

import com.quatalor.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POPMatchingCreditcard extends POPMatching {

    public POPMatchingCreditcard(String strProfileValue, String strFormValue) {
        super(strProfileValue, strFormValue);
    }

    @Override
    public String getGenericMatchedValue(Context ctx, String strElementValue) {
        JSONObject obj = getMatchingFile(ctx, R.raw.creditcard);
        try {
            // Null means the load failed, which has already marked this matcher invalid.
            if (null != obj) {
                JSONArray cards = obj.getJSONArray("Names");
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject cardEntry = cards.getJSONObject(i);
                    String card = cardEntry.getString("Name");
                    // Name is checked first, so an exact name returns without reading the variant
                    // list.
                    if (card.equalsIgnoreCase(strElementValue)) {
                        return card;
                    }
                    JSONArray variants = cardEntry.getJSONArray("Variants");
                    for (int j = 0; j < variants.length(); j++) {
                        String strVal = variants.getString(j);
                        if (strVal.equalsIgnoreCase(strElementValue)) {
                            return card;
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
