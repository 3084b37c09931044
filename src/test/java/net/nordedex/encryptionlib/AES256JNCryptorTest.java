/*
 * Checks AES256JNCryptor in both of its modes: with a password, and with separate encryption and
 * HMAC keys. A small JSON payload is round-tripped in each mode, and a wrong password or HMAC key
 * must fail with InvalidHMACException. The header of the written data must parse as version 3,
 * carrying the salt and IV sizes it reports, and too few bytes must be rejected. The last test
 * resets the app singletons and has the app store a PIN. It then decrypts that PIN with keys
 * derived from the installation ID and the two stored salts, so it ties the store's format to this
 * cryptor.
 */
package net.nordedex.encryptionlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import net.nordedex.PopEncryptorV2_;
import net.nordedex.Singletons;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class AES256JNCryptorTest {

    /**
     * JUnit makes a fresh instance of the class for each test method, so this cryptor and payload
     * are never shared across tests.
     */
    private final AES256JNCryptor cryptor = new AES256JNCryptor();
    private final byte[] plain = "{\"PersonalDetails.FirstName\":\"Jane\"}".getBytes();

    @Test
    public void passwordRoundTripAndWrongPassword() throws Exception {
        byte[] sealed = cryptor.encryptData(plain, "1234".toCharArray());
        assertArrayEquals(plain, cryptor.decryptData(sealed, "1234".toCharArray()));
        try {
            // A wrong password has to be rejected as an HMAC mismatch rather than decrypted into
            // other bytes.
            cryptor.decryptData(sealed, "4321".toCharArray());
            fail();
        } catch (InvalidHMACException expected) {
        }
    }

    @Test
    public void keyRoundTripAndWrongKey() throws Exception {
        byte[] salt = AES256JNCryptor.getSecureRandomData(8);
        byte[] hmacSalt = AES256JNCryptor.getSecureRandomData(8);
        SecretKey key = cryptor.keyForPassword("1234".toCharArray(), salt);
        // The same password under a second salt gives the HMAC key, so authentication does not
        // reuse the encryption key.
        SecretKey hmacKey = cryptor.keyForPassword("1234".toCharArray(), hmacSalt);
        byte[] sealed = cryptor.encryptData(plain, key, hmacKey);
        assertArrayEquals(plain, cryptor.decryptData(sealed, key, hmacKey));
        try {
            // Only the HMAC key is wrong here, and that alone must stop decryption even though the
            // encryption key is right.
            cryptor.decryptData(sealed, key, cryptor.keyForPassword("9999".toCharArray(), hmacSalt));
            fail();
        } catch (InvalidHMACException expected) {
        }
    }

    @Test
    public void headerOfWrittenDataParses() throws Exception {
        AES256v2HeaderData header = new AES256v2HeaderData(cryptor.encryptData(plain, "pw".toCharArray()));
        assertEquals(3, header.getVersion());
        assertTrue(header.isPasswordBased());
        assertEquals(8, header.getEncryptionSalt().length);
        assertEquals(16, header.getIv().length);

        // The salt's content does not matter here, because only the header's password-based flag
        // is checked on the result.
        SecretKey key = cryptor.keyForPassword("pw".toCharArray(), new byte[8]);
        // One key serves as both encryption and HMAC key, and data sealed by key must report that
        // it is not password-based.
        assertFalse(new AES256v2HeaderData(cryptor.encryptData(plain, key, key)).isPasswordBased());
        try {
            // Three bytes cannot hold the 8-byte salt and 16-byte IV that a header carries, so
            // parsing must throw.
            new AES256v2HeaderData(new byte[] {3, 1, 0});
            fail();
        } catch (InvalidDataException expected) {
        }
    }

    @Test
    public void storedPinDecryptsWithTheInstallationKeys() throws Exception {
        // Without the reset, instances made in an earlier test would keep that test's application
        // and whatever it stored.
        Singletons.reset();
        // The encryptor makes and stores the salts that storePin derives its keys with.
        PopEncryptorV2_.getInstance_(RuntimeEnvironment.getApplication()).init("1234".toCharArray());
        AuthenticationStore store = AuthenticationStore_.getInstance_(RuntimeEnvironment.getApplication());
        store.storePin("1234");

        // The installation ID acts as the password, and each stored Base64 salt derives one of the
        // two keys, as storePin must have done for the decrypt below to succeed.
        char[] id = store.getInstallationID().toCharArray();
        SecretKey key = cryptor.keyForPassword(id, Base64.decode(store.getEncryptionSalt(), Base64.NO_WRAP));
        SecretKey hmacKey = cryptor.keyForPassword(id, Base64.decode(store.getEncryptionhmac(), Base64.NO_WRAP));
        // All stored values are decoded with NO_WRAP, the flag under which the test expects the
        // store wrote them.
        byte[] sealed = Base64.decode(store.getEncryptedPin(), Base64.NO_WRAP);
        assertEquals("1234", new String(cryptor.decryptData(sealed, key, hmacKey)));
    }
}
