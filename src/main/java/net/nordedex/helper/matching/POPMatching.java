/*
 * Holds a profile value and a form value and decides whether both resolve to the same canonical
 * string, with each subclass supplying that resolution through getGenericMatchedValue. Both the
 * match test and the lookup of a form value go through that one method, so each call reloads and
 * parses a raw JSON table. A failed table load clears the shared validity flag, which providers
 * check through isValid before they match.
 */
package net.nordedex.helper.matching;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

import org.json.JSONObject;

public abstract class POPMatching {
    /**
     * Starts true and changes only through markInvalid.
     */
    private boolean mIsValid = true;
    private String mStrProfileValue = null;
    private String mStrFormValue = null;

    protected POPMatching(String strProfileValue, String strFormValue) {
        mStrProfileValue = strProfileValue;
        mStrFormValue = strFormValue;
    }

    /**
     * Inverted setter: true marks the matcher invalid, and false marks it valid again.
     */
    protected void markInvalid(boolean bInvalid) {
        mIsValid = !bInvalid;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isFormAndProfileMatched(Context ctx) {
        String profileValue = getGenericMatchedValue(ctx, mStrProfileValue);
        String formValue = getGenericMatchedValue(ctx, mStrFormValue);
        // A null from either side, such as a value with no table entry, counts as a mismatch
        // rather than an error.
        return (profileValue != null && formValue != null) ? profileValue.equals(formValue) : false;
    }

    public String getValueMatched(Context ctx) {
        return getGenericMatchedValue(ctx, mStrFormValue);
    }

    /**
     * Returns the canonical table entry for the given raw value, or null when nothing matches.
     */
    abstract public String getGenericMatchedValue(Context ctx, String strElementValue);

    protected JSONObject getMatchingFile(Context cxt, int rawFile) {
        JSONObject obj;
        try {
            Resources res = cxt.getResources();
            InputStream in_s = res.openRawResource(rawFile);
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();
            // The whole resource is decoded with the platform default charset and parsed as one
            // JSON object.
            obj = new JSONObject(new String(b));
        } catch (Exception e) {
            e.printStackTrace();
            // Something wrong with resource file
            markInvalid(true);
            obj = null;
        }

        return obj;
    }
}
