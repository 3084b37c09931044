/*
 * Reads and writes authentication values through the injected AuthPreferences_ field and encrypts
 * the PIN before storing it. The installation ID is created once, on first read, and is then
 * reused as the password from which storePin derives both keys. Those keys also need the two
 * Base64 salts, which must already have been saved with setEncryptionSalt and setEncryptionhmac.
 */
package net.nordedex.preferences;

import android.util.Base64;

import java.util.UUID;

import javax.crypto.SecretKey;

import net.nordedex.encryptionlib.AES256JNCryptor;
import net.nordedex.encryptionlib.CryptorException;
import net.nordedex.encryptionlib.JNCryptor;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class AuthenticationStore
{
    @Pref
    AuthPreferences_ authPrefs;
    
    public String xsdETag() {
    	return authPrefs.xsdETag().get();
    }
    
    public void setXsdETag(String eTag) {
    	authPrefs.edit().xsdETag().put(eTag).apply();
    }
    
    public void clear() {
    	authPrefs.clear();
    }

    /**
     * An empty or absent ID is replaced by a random UUID and saved, so later calls return the same
     * value until clear() runs.
     */
    public String getInstallationID() {
        String installID=authPrefs.installationID().get();
        if(installID==null||installID.length()==0) {
            installID=UUID.randomUUID().toString();
            authPrefs.edit().installationID().put(installID).apply();
        }
        return installID;
    }

    /**
     * Returns null rather than an empty string when no salt has been stored.
     */
    public String getEncryptionSalt() {
        return authPrefs.encryptionSalt().getOr(null);
    }

    public void setEncryptionSalt(String salt){
        authPrefs.edit().encryptionSalt().put(salt).apply();
    }

    public String getEncryptionhmac() {
        return authPrefs.encryptionhmac().getOr(null);
    }

    public void setEncryptionhmac(String salt){
        authPrefs.edit().encryptionhmac().put(salt).apply();
    }


    public void setStorePinOffSet(int offset) {
        authPrefs.edit().pinOffset().put(offset).apply();

    }

    public int getPinOffSet(){

        return authPrefs.pinOffset().get();
    }

    public void storePin(String pin) throws CryptorException {

        if (pin != null) {
            JNCryptor cryptor = new AES256JNCryptor();

            byte[] encryptionSalt = Base64.decode(getEncryptionSalt(), Base64.NO_WRAP);
            byte[] hmacSalt = Base64.decode(getEncryptionhmac(), Base64.NO_WRAP);
            // The encryption key and the HMAC key both use the installation ID as password, each
            // with its own stored salt.
            SecretKey encryptionKey = cryptor.keyForPassword(getInstallationID().toCharArray(), encryptionSalt);
            SecretKey hmacKey = cryptor.keyForPassword(getInstallationID().toCharArray(), hmacSalt);

            byte[] ciphertext = cryptor.encryptData(pin.getBytes(), encryptionKey, hmacKey);
            // The ciphertext is stored as single-line Base64 text, which is what getEncryptedPin
            // returns.
            authPrefs.encryptedPin().put(Base64.encodeToString(ciphertext, Base64.NO_WRAP));

        } else {
            // A null pin removes the stored one, so getEncryptedPin reads null again.
            authPrefs.encryptedPin().remove();
        }
    }

    public String getEncryptedPin(){
        return authPrefs.encryptedPin().getOr(null);
    }
}
