/*
 * Picks a matcher subclass from a field type string and the schema element's type name. The tests
 * run in a fixed order and the first that holds wins, so a type containing both "CountryCode" and
 * "IssueState" gets a country matcher. Every test is a substring check. No hit, a null type or a
 * null form value returns null.
 */
package net.nordedex.helper.matching;

import net.nordedex.schema.Element;

public class POPMatchingFactory {
    public POPMatchingFactory() {

    }

    public POPMatching createMatchingObject(String strType, String strProfValue, String strFormValue, Element element) {
        // A null profile value is allowed, since looking up a form value alone passes none.
        if (strType == null || strFormValue == null) {
            return null;
        }

        // A country matcher can be chosen by the element type alone, but the type string still
        // goes in as its namespace. That matcher compares the namespace exactly, so only
        // "CountryCode" or "ISOCountryCodeEnumType" select a rule there.
        if (strType.contains("CountryCode") || ((null != element) && (null != element.getElementTypeName()) &&
                element.getElementTypeName().contains("ISOCountryCodeEnumType"))) {
            return new POPMatchingCountry(strProfValue, strFormValue, strType);
        } else if (strType.contains("IssueState") || strType.contains("BirthPlace") || strType.contains("AdministrativeArea") ||
                strType.contains("PropertyManagerState")) {
            return new POPMatchingState(strProfValue, strFormValue);
        } else if (null != element && null != element.getElementTypeName() && element.getElementTypeName().contains("HonorificType")) {
            return new POPMatchingHonorific(strProfValue, strFormValue);
        } else if (null != element && null != element.getElementTypeName() && element.getElementTypeName().contains("GenderEnumType")) {
            return new POPMatchingGender(strProfValue, strFormValue);
        } else if (strType.contains("StreetType")) {
            return new POPMatchingStreet(strProfValue, strFormValue);
        } else if (strType.contains("CreditCard.Type")) {
            return new POPMatchingCreditcard(strProfValue, strFormValue);
        }

        return null;
    }
}
