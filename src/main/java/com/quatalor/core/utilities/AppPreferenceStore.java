/*
 * Wraps the app's default SharedPreferences with typed getters and setters. They cover sign-up
 * state, the PIN, the profile image path, the schema language, prompt and feedback flags, and
 * per-form array selections. Each setter writes one key, some with commit and some with apply.
 * Every getter except getArrayIndex checks preferences for null and falls back to its default, and
 * every setter except setSelectedArrayIndex does the same check.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferenceStore {


	/**
	 * These constants are the stored key names; renaming one orphans any value already saved under
	 * the old key.
	 */
	private static final String F_HAS_COMPLETED_SIGNUP 		   = "F_HAS_COMPLETED_SIGNUP";
	private static final String F_HAS_PASSCODE 		   		   = "F_HAS_PASSCODE";
	private static final String F_PROFILE_IMAGE_PATH   		   = "F_PROF_IMAGE_PATH";
	private static final String F_PROFILE_INITIAL_DATA 		   = "F_INITIAL_DATA";
	/**
	 * Holds the schema language string; the stored key name keeps its old wording.
	 */
	private static final String F_SCHEMA_LANGUAGE 		   	   = "F_LANG_SPEC_SCHEMA_DOWNLOADED";
	private static final String F_PROFILE_CREDITCARD_PROMPT    = "F_HAS_CREDIT_CARD_SECURITY_PROMPT";
	private static final String F_EMPTY_FIELDS_NOTIFY          = "F_EMPTY_FIELDS_NOTIFY";
	/**
	 * Only a prefix: setSelectedArrayIndex and getArrayIndex append the domain and form namespace
	 * to it.
	 */
	private static final String F_ARRAY_PRESELECTION_INDEX     = "ArrayIndex_";
	private static final String F_SHOW_FEEDBACK_FORM           = "F_FEEDBACK_FORM";
	private static final String F_SHOWED_PIN_CREATE_DIALOG     = "F_CREATED_DEFAULT_PIN";
	private static final String F_SDK_SIGNUP_HELP_DIALOG       = "SDK_SIGNUP_HELP_DIALOG";

	SharedPreferences preferences;

	public AppPreferenceStore(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * commit writes to disk before returning. The apply-based setters update memory at once and
	 * persist in the background, so a crash right after them can lose the write.
	 */
	public void markSignUpCompleted(boolean shown) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(F_HAS_COMPLETED_SIGNUP, shown);
			editor.commit();
		}
	}

	/**
	 * Reads false until markSignUpCompleted has stored a value.
	 */
	public boolean isSignUpCompleted() {
		boolean retVal = false;
		if (preferences != null) {
			retVal = preferences.getBoolean(F_HAS_COMPLETED_SIGNUP, false);
		}
		return retVal;
	}

	public void storePasscodePrefs(boolean shown) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(F_HAS_PASSCODE, shown);
			editor.commit();
		}
	}

	/**
	 * Reads false until storePasscodePrefs has stored a value.
	 */
	public boolean hasPinSetup() {
		boolean retVal = false;
		if (preferences != null) {
			retVal = preferences.getBoolean(F_HAS_PASSCODE, false);
		}
		return retVal;
	}

	public void storeProfileImagePath(String imagePath) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(F_PROFILE_IMAGE_PATH, imagePath);
			// apply is asynchronous; a getProfileImagePath call on the same preferences still sees
			// the new path at once.
			editor.apply();
		}
	}

	public void storeSignUpData(String data) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(F_PROFILE_INITIAL_DATA, data);
			editor.commit();
		}
	}

	/**
	 * Returns null when storeSignUpData has never run.
	 */
	public String getSignedUpData() {
		String retVal = null;
		if (preferences != null) {
			retVal = preferences.getString(F_PROFILE_INITIAL_DATA, null);
		}
		return retVal;
	}

	/**
	 * Removing the key makes getProfileImagePath return null again.
	 */
	public void removeProfileImagePath() {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(F_PROFILE_IMAGE_PATH);
			editor.apply();
		}
	}

	public String getProfileImagePath() {
		String retVal = null;
		if (preferences != null) {
			retVal = preferences.getString(F_PROFILE_IMAGE_PATH, null);
		}
		return retVal;
	}

	public void storeSchemaLanguage(String lang) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(F_SCHEMA_LANGUAGE, lang);
			editor.apply();
		}
	}

	public String getSchemaLanguage() {
		String retVal = null;
		if (preferences != null) {
			retVal = preferences.getString(F_SCHEMA_LANGUAGE, null);
		}
		return retVal;
	}


	/**
	 * isCreditCardPromptOn defaults to true, so the prompt counts as on until false is stored
	 * here.
	 */
	public void creditcardSecurityPrompt(boolean show) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(F_PROFILE_CREDITCARD_PROMPT, show);
			editor.apply();
		}
	}

	public boolean isCreditCardPromptOn() {
		boolean retVal = true;
		if (preferences != null) {
			retVal = preferences.getBoolean(F_PROFILE_CREDITCARD_PROMPT, true);
		}
		return retVal;
	}

	/**
	 * Defaults to true, so notification is on until setEmptyFieldsNotify stores false.
	 */
	public boolean isEmptyFieldsNotify() {
		boolean retVal = true;
		if (preferences != null) {
			retVal = preferences.getBoolean(F_EMPTY_FIELDS_NOTIFY, true);
		}
		return retVal;
	}

	public void setEmptyFieldsNotify(boolean show) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(F_EMPTY_FIELDS_NOTIFY, show);
			editor.apply();
		}
	}

	public void setFeedbackFormShow(boolean show){
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(F_SHOW_FEEDBACK_FORM, show);
			editor.commit();
		}
	}

	/**
	 * Defaults to true when setFeedbackFormShow has never run.
	 */
	public boolean shouldShowFeedbackForm(){
		boolean retVal = true;
		if (preferences != null) {
			retVal = preferences.getBoolean(F_SHOW_FEEDBACK_FORM, true);
		}
		return retVal;
	}


	/**
	 * The key is prefix + domain + "_" + namespace; for example, domain example.com and namespace
	 * checkout give ArrayIndex_example.com_checkout.
	 */
	public void setSelectedArrayIndex(String domain, String formNamespace, int value) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(F_ARRAY_PRESELECTION_INDEX).append(domain).append("_").append(formNamespace);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(keyBuilder.toString(), value);
		edit.commit();
	}

	/**
	 * Builds the key the same way as setSelectedArrayIndex and returns -1 when nothing has been
	 * stored for that pair.
	 */
	public int getArrayIndex(String domain, String formNamespace) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(F_ARRAY_PRESELECTION_INDEX).append(domain).append("_").append(formNamespace);
		return preferences.getInt(keyBuilder.toString(), -1);
	}

	public void setSDKCreatedDefaultPIN(boolean show){
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(F_SHOWED_PIN_CREATE_DIALOG, show);
			editor.commit();
		}
	}

	/**
	 * Reads false when the flag was never stored; the initial true only applies when preferences
	 * is null.
	 */
	public boolean isDefaultPin(){
		boolean retVal = true;
		if (preferences != null) {
			retVal = preferences.getBoolean(F_SHOWED_PIN_CREATE_DIALOG, false);
		}
		return retVal;
	}


}
