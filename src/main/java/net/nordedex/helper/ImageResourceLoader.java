/*
 * Maps a card or payment type name to a drawable, either setting it on an ImageView or returning
 * its resource id. The full-size setter compares the whole name ignoring case. The two tiny
 * variants lowercase the name with the default locale and match by substring, so a longer name
 * such as "Visa Debit" still finds the Visa icon. All three methods test the names in a fixed
 * order and stop at the first hit, which is why the more specific "discover-network" is checked
 * before "discover". The tiny getter and tiny setter use the same names in the same order, so they
 * pick the same icon for the same input.
 */
package net.nordedex.helper;

import android.widget.ImageView;

import com.quatalor.core.R;

import java.util.Locale;

/**
 * Static utility class for mapping card types to their equivalent drawable assets.
 */
public class ImageResourceLoader {

    /**
     * Sets the full-size icon for a card type whose name equals one of the listed names, ignoring
     * case, and a null type clears the view. A name that matches nothing, including one with extra
     * words such as "Visa Debit", leaves whatever drawable the view already had. The French
     * spelling of Discover maps to the same icon.
     */
    public static void setImageResourceIdForCreditCardType(
            final ImageView imageView,
            final String creditCardType) {

        // A null view makes the whole call a no-op, so callers need not check it first.
        if (imageView == null) {
            // do nothing - we have no ImageView to work with
        } else {
            if (creditCardType == null) {
                // Passing null removes any icon set by an earlier call.
                imageView.setImageDrawable(null);
            } else if (creditCardType.equalsIgnoreCase("American Express")) {
                // Each branch compares the whole string, so leading or trailing spaces make it
                // miss.
                imageView.setImageResource(R.drawable.creditcard_american_express);
            } else if (creditCardType.equalsIgnoreCase("Cash")) {
                imageView.setImageResource(R.drawable.creditcard_cash);
            } else if (creditCardType.equalsIgnoreCase("Cirrus")) {
                imageView.setImageResource(R.drawable.creditcard_cirrus);
            } else if (creditCardType.equalsIgnoreCase("Delta")) {
                imageView.setImageResource(R.drawable.creditcard_delta);
            } else if (creditCardType.equalsIgnoreCase("Diners Club")) {
                imageView.setImageResource(R.drawable.creditcard_diners_club);
            } else if(creditCardType.equalsIgnoreCase("Discover-Network")) {
                // This is an exact match only, so "Discover-Network" reaches here and never falls
                // into the plain "Discover" branch below. "Discover Network" with a space matches
                // neither branch.
                imageView.setImageResource(R.drawable.creditcard_discover_network);
            } else if (creditCardType.equalsIgnoreCase("Discover")
                    || creditCardType.equalsIgnoreCase(
                    "Découvrir")) { // French name of the Discover card
                imageView.setImageResource(R.drawable.creditcard_discover);
            } else if (creditCardType.equalsIgnoreCase("Dollar")) {
                imageView.setImageResource(R.drawable.creditcard_dollar);
            } else if (creditCardType.equalsIgnoreCase("eCheck")) {
                imageView.setImageResource(R.drawable.creditcard_echeck);
            } else if (creditCardType.equalsIgnoreCase("Euro")) {
                imageView.setImageResource(R.drawable.creditcard_euro);
            } else if (creditCardType.equalsIgnoreCase("Gift Card")) {
                imageView.setImageResource(R.drawable.creditcard_gift_card);
            } else if (creditCardType.equalsIgnoreCase("JCB")) {
                imageView.setImageResource(R.drawable.creditcard_jcb);
            } else if (creditCardType.equalsIgnoreCase("Maestro")) {
                imageView.setImageResource(R.drawable.creditcard_maestro);
            } else if (creditCardType.equalsIgnoreCase("MasterCard")) {
                imageView.setImageResource(R.drawable.creditcard_mastercard);
            } else if (creditCardType.equalsIgnoreCase("PayPal")) {
                imageView.setImageResource(R.drawable.creditcard_paypal);
            } else if (creditCardType.equalsIgnoreCase("Pound")) {
                imageView.setImageResource(R.drawable.creditcard_pound);
            } else if (creditCardType.equalsIgnoreCase("Solo")) {
                imageView.setImageResource(R.drawable.creditcard_solo);
            } else if (creditCardType.equalsIgnoreCase("Switch")) {
                imageView.setImageResource(R.drawable.creditcard_switch);
            } else if (creditCardType.equalsIgnoreCase("Visa")) {
                // Only "Visa" itself matches. Because the comparison is whole-string, its place in
                // the chain does not matter here, unlike in the tiny methods.
                imageView.setImageResource(R.drawable.creditcard_visa);
            } else if (creditCardType.equalsIgnoreCase("Wirecard")) {
                imageView.setImageResource(R.drawable.creditcard_wirecard);
            }
        }
    }

    /**
     * This is the tiny-icon counterpart of the setter above, but it lowercases the type with the
     * default locale and tests each name as a substring, so surrounding words are ignored. Order
     * decides overlaps: "Visa Delta" contains "delta", which is tested before "visa", so it gets
     * the Delta icon. Null clears the view, a null view does nothing, and a name with no listed
     * substring leaves the view unchanged.
     */
    public static void setTinyImageResourceIdForCreditCardType(final ImageView imageView,
                                                               final String creditCardType) {
        if (imageView == null) {
            // do nothing - we have no ImageView to work with
        } else {
            if (creditCardType == null) {
                // Same clearing as the full-size setter: a null type removes any earlier icon.
                imageView.setImageDrawable(null);
            } else if (creditCardType.toLowerCase(Locale.getDefault())
                    .contains("american express")) {
                imageView.setImageResource(R.drawable.creditcard_american_express_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("cash")) {
                imageView.setImageResource(R.drawable.creditcard_cash_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("cirrus")) {
                imageView.setImageResource(R.drawable.creditcard_cirrus_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("delta")) {
                imageView.setImageResource(R.drawable.creditcard_delta_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("diners club")) {
                imageView.setImageResource(R.drawable.creditcard_diners_club_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains(
                    "discover-network")) {
                imageView.setImageResource(R.drawable.creditcard_discover_network_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("discover")
                       || creditCardType.toLowerCase(Locale.getDefault()).contains(
                    "découvrir")) { // French name of the Discover card
                // Either the English name or the French "découvrir" selects the Discover icon.
                // Both are compared after lowercasing, so "DÉCOUVRIR" also matches.
                imageView.setImageResource(R.drawable.creditcard_discover_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("dollar")) {
                imageView.setImageResource(R.drawable.creditcard_dollar_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("echeck")) {
                imageView.setImageResource(R.drawable.creditcard_echeck_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("euro")) {
                imageView.setImageResource(R.drawable.creditcard_euro_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("gift card")) {
                imageView.setImageResource(R.drawable.creditcard_gift_card_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("jcb")) {
                imageView.setImageResource(R.drawable.creditcard_jcb_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("maestro")) {
                imageView.setImageResource(R.drawable.creditcard_maestro_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("mastercard")) {
                // The type must contain "mastercard" as one word after lowercasing, so "Master
                // Card" with a space matches no branch.
                imageView.setImageResource(R.drawable.creditcard_mastercard_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("paypal")) {
                imageView.setImageResource(R.drawable.creditcard_paypal_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("pound")) {
                imageView.setImageResource(R.drawable.creditcard_pound_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("solo")) {
                imageView.setImageResource(R.drawable.creditcard_solo_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("switch")) {
                imageView.setImageResource(R.drawable.creditcard_switch_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("visa")) {
                imageView.setImageResource(R.drawable.creditcard_visa_tiny);
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("wirecard")) {
                imageView.setImageResource(R.drawable.creditcard_wirecard_tiny);
            }
        }
    }

    /**
     * Returns the tiny drawable id for a card type using the same substring rules and order as
     * setTinyImageResourceIdForCreditCardType. The two only agree while their name lists are
     * edited together. Returns 0 for null or unmatched input; Android never assigns 0 as a
     * resource id, so callers can test for it.
     */
    public static int getTinyImageResourceIdForCreditCardType(final String creditCardType) {
        // Stays 0 when the type is null or no branch below matches.
        int retVal = 0;
        if (creditCardType == null) {
            // do nothing - no card type to map
        } else {
            if (creditCardType.toLowerCase(Locale.getDefault())
                    .contains("american express")) {
                retVal = R.drawable.creditcard_american_express_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("cash")) {
                retVal = R.drawable.creditcard_cash_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("cirrus")) {
                retVal = R.drawable.creditcard_cirrus_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("delta")) {
                retVal = R.drawable.creditcard_delta_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("diners club")) {
                retVal = R.drawable.creditcard_diners_club_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains(
                    "discover-network")) {
                retVal = R.drawable.creditcard_discover_network_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("discover") ||
                       creditCardType.toLowerCase(Locale.getDefault()).contains(
                               "découvrir")) {
                // French name of the Discover card
                retVal = R.drawable.creditcard_discover_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("dollar")) {
                retVal = R.drawable.creditcard_dollar_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("echeck")) {
                retVal = R.drawable.creditcard_echeck_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("euro")) {
                retVal = R.drawable.creditcard_euro_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("gift card")) {
                retVal = R.drawable.creditcard_gift_card_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("jcb")) {
                retVal = R.drawable.creditcard_jcb_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("maestro")) {
                retVal = R.drawable.creditcard_maestro_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("mastercard")) {
                retVal = R.drawable.creditcard_mastercard_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("paypal")) {
                retVal = R.drawable.creditcard_paypal_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("pound")) {
                retVal = R.drawable.creditcard_pound_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("solo")) {
                retVal = R.drawable.creditcard_solo_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("switch")) {
                retVal = R.drawable.creditcard_switch_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("visa")) {
                retVal = R.drawable.creditcard_visa_tiny;
            } else if (creditCardType.toLowerCase(Locale.getDefault()).contains("wirecard")) {
                retVal = R.drawable.creditcard_wirecard_tiny;
            }
        }
        return retVal;
    }

}
