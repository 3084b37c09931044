/*
 * Static helpers shared by the screens. They hide and show the soft keyboard through
 * InputMethodManager, show a linked page in a dialog through DisplayTermsAndConditions, check the
 * network through ConnectionUtil, pick an e-mail address from the device's accounts, and add an
 * e-mail entry to the profile at the schema paths held in the two constants.
 */
package com.quatalor.core.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatalor.core.R;

import net.nordedex.ProfileStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.arrays.PopArrayManager;

/**
 * Keyboard, network, e-mail and link helpers shared by the screens.
 */
public class GeneralUtilities {

	/**
	 * EMAILS is the array element in the schema; EMAIL_ADDRESS is the leaf inside each entry that
	 * holds the address.
	 */
	private static final String EMAILS = "ContactDetails.Emails";
	private static final String EMAIL_ADDRESS = "ContactDetails.Emails.Email.Address";

	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		// With nothing focused, the decor view's window token is used instead; it still identifies
		// this window to the input method.
		if (focus == null) {
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		// Focus is requested first so that the input method has a focused view to attach to.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Shows the linked page in a dialog; a link back to the app closes it. */
	public static void showDownloadDialog(Activity activity, String url) {
		if (activity == null) {
			return;
		}
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_NoActionBar);
		dialog.setContentView(R.layout.f_webview_dialog);
		// The page is shown in the dialog's main_container, and its onClose callback dismisses the
		// dialog.
		DisplayTermsAndConditions page = new DisplayTermsAndConditions(activity, dialog.findViewById(R.id.main_container),
				new DisplayTermsAndConditions.DisplayTermsAndConditionsListener() {
					@Override
					public void onClose() {
						dialog.dismiss();
					}
				});
		page.loadURL(url);
		dialog.show();
	}

	public static boolean isNetworkAvailable(Context context) {
		return ConnectionUtil.isConnected(context);
	}

	/** The first e-mail address among the device's accounts, or null. */
	public static String getEmailAddress(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			// Returns the first account name, in AccountManager's order, that matches the e-mail
			// pattern; names of other forms are skipped.
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return null;
	}

	/** Adds an e-mail entry to the profile holding the address; the caller stores the profile. */
	public static void storeSignUpEmailAddress(Context context, String email, PopArrayManager arrayManager, ProfileStore profileStore) {
		Element emails = profileStore.getSchema().getElement(EMAILS);
		// The new entry's index is one less than what addNamespaceToProfile returns, so a return
		// of 3 puts the address at index 2.
		int index = arrayManager.addNamespaceToProfile(emails, false) - 1;
		// The first child element is used as the template for the new entry, and
		// alterPathForArrays gives its paths the index.
		Element entry = emails.getFirstChildElement().clone();
		entry.alterPathForArrays(entry, index);
		// Only the address leaf is set, under the indexed path key of the entry built above.
		profileStore.setData(Element.findLeafElement(entry, EMAIL_ADDRESS).getPathKey(), email);
	}
}
