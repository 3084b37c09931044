package net.nordedex.helper.matching;

import net.nordedex.schema.Element;

/**
 * Makes the matcher for a form field and compares or converts values through it.
 */
public interface POPMatchingProvider {

	boolean matchFormValue(POPMatching matching);

	String getMatchedFormValue(POPMatching matching);

	/**
	 * Builds the matching object for one field; the other two methods take what it returns.
	 */
	POPMatching createMatchingObjectType(String type, String profValue, String formValue, Element element);
}
