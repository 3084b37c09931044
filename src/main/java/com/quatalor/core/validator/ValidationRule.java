/*
 * Checks an email address by trimming it and matching it against Android's built-in email pattern,
 * so null, empty or all-blank input yields false without reaching the matcher.
 */
package com.quatalor.core.validator;

import android.util.Patterns;

public abstract class ValidationRule {

	public static boolean isEmailValid(String email) {
		boolean retVal = false;
		if (email != null && email.trim().length() > 0) {
			String s = email.trim();
			retVal =  Patterns.EMAIL_ADDRESS.matcher(s).matches();
		}
		return retVal;
	}

}
