/*
 * Declares the keys of the app's authentication preferences; each method names one stored value
 * and its type.
 */
package net.nordedex.preferences;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface AuthPreferences {

	String email();
	
	String password();
	
	boolean pinSetup();
	
	String installationID();
	
	boolean tour();
	
	String xsdETag();
	
	String encryptionSalt();

	String encryptionhmac();

	int pinOffset();

	String encryptedPin();

}
