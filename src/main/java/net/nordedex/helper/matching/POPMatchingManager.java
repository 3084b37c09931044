/*
 * Hands matching requests to whichever provider was set last. It returns false or null when no
 * provider or namespace is set, or when the provider builds no matcher for the namespace.
 * matchElement compares the profile and form values. getMatchedFormValue builds a matcher with no
 * profile value and returns only the form value's canonical form.
 */
package net.nordedex.helper.matching;

import net.nordedex.schema.Element;

public class POPMatchingManager {
    private POPMatchingProvider currentProvider = null;

    public POPMatchingManager() {

    }

    /**
     * Must be called before the match methods do anything, and passing null turns them off again.
     */
    public void setProvider(POPMatchingProvider provider) {
        currentProvider = provider;
    }

    public boolean matchElement(String formnamespace, String profValue, String formValue, Element element) {
        if (null != currentProvider && formnamespace != null) {
            POPMatching matching = currentProvider.createMatchingObjectType(formnamespace, profValue, formValue, element);
            if (null != matching) {
                return currentProvider.matchFormValue(matching);
            }
        }

        return false;
    }

    public String getMatchedFormValue(String formnamespace, String formValue, Element element) {
        if (null != currentProvider && formnamespace != null) {
            // A null profile value is fine here because only the form side is resolved.
            POPMatching matching = currentProvider.createMatchingObjectType(formnamespace, null, formValue, element);
            if (null != matching) {
                return currentProvider.getMatchedFormValue(matching);
            }
        }
        return null;
    }
}
