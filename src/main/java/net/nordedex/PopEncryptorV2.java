/*
 * Singleton that derives an encryption key and an HMAC key from a user password, using salts kept
 * in the authentication store. init must run before the getters return keys. On first use it
 * creates the salts and stores them Base64-encoded; later runs decode them, so the same password
 * yields the same keys. A failure leaves both keys null and is reported to Bugsnag.
 */
package net.nordedex;

import android.util.Base64;

import com.bugsnag.android.Bugsnag;

import javax.crypto.SecretKey;

import net.nordedex.encryptionlib.AES256JNCryptor;
import net.nordedex.preferences.AuthenticationStore;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class PopEncryptorV2 {

    @Bean
    AuthenticationStore authStore;
    SecretKey encryptionKey = null;
    SecretKey hmacKey = null;
    AES256JNCryptor cryptor = null;
    private boolean isInit = false;

    public void init(char[] password){
        try {

            cryptor = new AES256JNCryptor();
            // Two separate 8-byte salts make the two keys derived from one password differ.
            byte[] salt = null, hmac = null;
            // Nothing is stored yet, so new salts are generated and saved; NO_WRAP keeps each
            // Base64 value on one line.
            if(authStore.getEncryptionSalt() == null && authStore.getEncryptionhmac() == null) {
                salt = AES256JNCryptor.getSecureRandomData(8);
                hmac = AES256JNCryptor.getSecureRandomData(8);
                authStore.setEncryptionSalt(Base64.encodeToString(salt, Base64.NO_WRAP));
                authStore.setEncryptionhmac(Base64.encodeToString(hmac, Base64.NO_WRAP));
            }else{
                salt = Base64.decode(authStore.getEncryptionSalt(), Base64.NO_WRAP);
                hmac = Base64.decode(authStore.getEncryptionhmac(), Base64.NO_WRAP);
            }

            encryptionKey = cryptor.keyForPassword(password, salt);
            hmacKey = cryptor.keyForPassword(password, hmac);
            // isInit stays false if derivation throws, and the catch clears any key that was set
            // before the failure.
            isInit = true;
        } catch (Exception e) {
            encryptionKey = null;
            hmacKey = null;
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    public SecretKey getEncryptionKey(){
        return encryptionKey;
    }

    public SecretKey getHmacKey(){
        return hmacKey;
    }

    public boolean isInit(){
        return isInit;
    }

    /**
     * Changes only the flag; keys derived earlier are left in place.
     */
    public void setInit(boolean isInit){
        this.isInit = isInit;
    }

}
