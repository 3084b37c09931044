/*
 * Builds matchers through POPMatchingFactory and runs them with the context given at construction,
 * which they need to load their raw tables. Matchers already marked invalid are skipped:
 * matchFormValue returns false and getMatchedFormValue returns null.
 */
package net.nordedex.helper.matching;

import android.content.Context;

import net.nordedex.schema.Element;

public class POPMatchingProviderFields implements POPMatchingProvider {
    private Context mCtx = null;
    private POPMatchingFactory mCreator = null;

    public POPMatchingProviderFields(Context context) {
        this.mCtx = context;
        this.mCreator = new POPMatchingFactory();
    }

    @Override
    public boolean matchFormValue(POPMatching matching) {
        // isValid reflects only earlier loads. A table that fails during this call marks the
        // matcher only afterwards.
        if (matching != null && matching.isValid()) {
            return matching.isFormAndProfileMatched(mCtx);
        }
        return false;
    }

    @Override
    public String getMatchedFormValue(POPMatching matching) {
        if (matching != null && matching.isValid()) {
            return matching.getValueMatched(mCtx);
        }
        return null;
    }

    @Override
    public POPMatching createMatchingObjectType(String type, String strProfValue, String strFormValue, Element element) {
        // The factory returns null for unsupported types.
        return (mCreator != null) ? mCreator.createMatchingObject(type, strProfValue, strFormValue, element) : null;
    }
}
