package net.nordedex;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.google.gson.JsonObject;

import net.nordedex.db.FormPopHelper;
import net.nordedex.encryptionlib.AES256JNCryptor;
import net.nordedex.encryptionlib.CryptorException;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.arrays.PopArrayManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The user's profile: key/value pairs kept encrypted in the app's files. The keys are derived by
 * PopEncryptorV2 from the passcode, which stays the same when the PIN changes: a new PIN maps
 * onto it through the stored PIN offset.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ProfileStore extends BaseProfileStore {

    private static final String TAG = ProfileStore.class.getSimpleName();
    private static final String PROFILE_FILE = "profile.dat";

    /**
     * Callers set this before load() or store(). getPinWithOffset formats it as four digits.
     */
    public String passcode;
    /**
     * This is only meaningful after load(). It is reset at the start of every load().
     */
    public boolean isValidPasscode;

    @RootContext
    Context context;
    @Bean
    AuthenticationStore authStore;
    @Bean
    PopEncryptorV2 encryptor;
    @Bean
    Schema schema;

    /**
     * Properties is a Hashtable, so single gets and sets are synchronized. Whole-map copies and
     * reloads also lock on it so they see one consistent state.
     */
    private final Properties properties = new Properties();
    /** The passcode the encryptor's keys were derived from. */
    private String keysPasscode;
    /** The passcode that last opened, or first wrote, the stored profile. */
    private String verifiedPasscode;

    /**
     * Keys are derived again only when the passcode differs from the one they came from. This
     * returns false without a passcode or when derivation fails.
     */
    private boolean initKeys() {
        if (passcode == null) {
            return false;
        }
        if (!encryptor.isInit() || !passcode.equals(keysPasscode)) {
            // isInit is cleared before deriving, so the check below reports the new passcode's
            // keys.
            encryptor.setInit(false);
            encryptor.init(passcode.toCharArray());
            keysPasscode = passcode;
        }
        return encryptor.isInit();
    }

    private File profileFile() {
        return context.getFileStreamPath(PROFILE_FILE);
    }

    /** The stored profile decrypted with the current keys, or null when it cannot be. */
    @SuppressWarnings("unchecked")
    private HashMap<String, String> readProfile() {
        try {
            File file = profileFile();
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                // A single read may return fewer bytes than asked for, so reading continues until
                // the buffer is full or the stream ends.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            // Null here means the file could not be read or the current keys do not open it. The
            // two cases are not told apart.
            return (HashMap<String, String>) decrypt(new String(data, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stored profile with the passcode's keys; isValidPasscode tells whether they open it.
     * With no passcode the data in memory stays as it is.
     */
    public void load() {
        // Set false first so the early returns below leave it false.
        isValidPasscode = false;
        if (!initKeys()) {
            return;
        }
        // With no stored profile, any passcode is accepted and becomes the one the first store()
        // writes with.
        if (!profileFile().exists()) {
            isValidPasscode = true;
            verifiedPasscode = passcode;
            return;
        }
        HashMap<String, String> data = readProfile();
        synchronized (properties) {
            // Memory is cleared even when the file cannot be opened, so a wrong passcode leaves an
            // empty profile in memory.
            properties.clear();
            if (data != null) {
                properties.putAll(data);
            }
        }
        isValidPasscode = data != null;
        verifiedPasscode = isValidPasscode ? passcode : null;
    }

    /** Writes the profile; nothing is written without a passcode that opens the stored profile. */
    @Override
    public void store() {
        if (!initKeys()) {
            return;
        }
        // Before overwriting a profile under a passcode not yet seen to open it, the file is
        // checked with the new keys. This stops the data from being re-encrypted under another
        // passcode. The check is skipped once the passcode is verified.
        if (profileFile().exists() && !passcode.equals(verifiedPasscode)) {
            if (readProfile() == null) {
                Log.w(TAG, "Not stored: the passcode does not open the stored profile");
                return;
            }
            verifiedPasscode = passcode;
        }
        // A snapshot is encrypted, so later setData calls do not change what is written.
        String sealed = encrypt(getCopyProperties());
        if (sealed == null) {
            return;
        }
        try {
            // MODE_PRIVATE replaces the whole file.
            FileOutputStream out = context.openFileOutput(PROFILE_FILE, Context.MODE_PRIVATE);
            try {
                out.write(sealed.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Updated only after the write succeeds.
            verifiedPasscode = passcode;
        } catch (IOException e) {
            Log.e(TAG, "Profile not stored", e);
        }
    }

    @Override
    public String getData(String key) {
        // Hashtable rejects null keys. A null key reads as absent instead of throwing.
        return key == null ? null : properties.getProperty(key);
    }

    @Override
    public void setData(String key, String data) {
        if (key == null) {
            return;
        }
        // Properties cannot hold null values, so a null value removes the key. Nothing is written
        // until store().
        if (data == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, data);
        }
    }

    public void setData(Map<String, String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Entries with a null key or value are skipped. Nothing is written until store().
            if (entry.getKey() != null && entry.getValue() != null) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public void deleteData(String key) {
        if (key != null) {
            properties.remove(key);
        }
    }

    /** Reads back the PIN that was remembered with AuthenticationStore.storePin into passcode. */
    public boolean loadStoredPin() {
        String stored = authStore.getEncryptedPin();
        // All three stored values are needed. If any is missing, passcode is left as it is.
        if (stored == null || authStore.getEncryptionSalt() == null || authStore.getEncryptionhmac() == null) {
            return false;
        }
        try {
            AES256JNCryptor cryptor = new AES256JNCryptor();
            // The installation ID is the password for both keys. The two keys differ only by their
            // stored salts.
            char[] id = authStore.getInstallationID().toCharArray();
            byte[] pin = cryptor.decryptData(Base64.decode(stored, Base64.NO_WRAP),
                    cryptor.keyForPassword(id, Base64.decode(authStore.getEncryptionSalt(), Base64.NO_WRAP)),
                    cryptor.keyForPassword(id, Base64.decode(authStore.getEncryptionhmac(), Base64.NO_WRAP)));
            // Only passcode is set. load() has to be called to read the profile with it.
            passcode = new String(pin, "UTF-8");
            return true;
        } catch (CryptorException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /** Forgets the data in memory and the passcode; the stored profile stays. */
    public void softClear() {
        // The file stays. A later load() with the right passcode brings the data back.
        properties.clear();
        passcode = null;
        isValidPasscode = false;
        verifiedPasscode = null;
    }

    /** Deletes the stored profile and the fill history as well. */
    public void clear() {
        softClear();
        context.deleteFile(PROFILE_FILE);
        // Every getHelper has to be paired with releaseHelper.
        OpenHelperManager.getHelper(context, FormPopHelper.class).clearAllInfo();
        OpenHelperManager.releaseHelper();
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    /** The passcode for a typed PIN: the PIN plus the stored offset. */
    public String getPinWithOffset(String typedPin) {
        // With offset 50, "1234" gives "1284". Sums above 9999 are not wrapped: "9990" gives
        // "10040". A PIN that is not a number throws NumberFormatException.
        return String.format("%04d", Integer.parseInt(typedPin) + authStore.getPinOffSet());
    }

    /** The PIN the user types for a passcode: the passcode less the stored offset. */
    public String getNewPin(String passcode) {
        // This is the inverse of getPinWithOffset: with offset 50, "1284" gives "1234".
        return String.format("%04d", Integer.parseInt(passcode) - authStore.getPinOffSet());
    }

    public HashMap<String, String> getCopyProperties() {
        HashMap<String, String> copy = new HashMap<String, String>();
        synchronized (properties) {
            for (String key : properties.stringPropertyNames()) {
                copy.put(key, properties.getProperty(key));
            }
        }
        return copy;
    }

    public Properties getAllProperties() {
        // This is the live object, not a copy. Changes made through it are written by the next
        // store().
        return properties;
    }

    /** Keys of schema elements and the .Count and .All keys of arrays. */
    public boolean isValidProfileElement(String key) {
        if (key == null) {
            return false;
        }
        // For these suffixes, the key with its last dot-separated part removed must be a schema
        // element.
        if (key.endsWith(PopArrayManager.COUNT) || key.endsWith(PopArrayManager.ALL)) {
            return schema.getElement(key.substring(0, key.lastIndexOf('.'))) != null;
        }
        return schema.getElement(key) != null;
    }

    public void writeDataToProfile(JSONObject profile) throws JSONException {
        Iterator<String> keys = profile.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            setData(key, profile.getString(key));
        }
        // One write after all keys are set. A key whose value is missing throws JSONException
        // before anything is written.
        store();
    }

    public void writeDataToProfile(JsonElement profile) {
        if (profile == null || !profile.isJsonObject()) {
            return;
        }
        JsonObject object = profile.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Only primitive values are taken. Nested objects, arrays and JSON null are skipped.
            if (entry.getValue().isJsonPrimitive()) {
                setData(entry.getKey(), entry.getValue().getAsString());
            }
        }
        store();
    }

    /** The number of stored values that count towards the profile's completeness. */
    public int getProfileDataCount(Schema schema) {
        int count = 0;
        for (Map.Entry<String, String> entry : getCopyProperties().entrySet()) {
            Element element = schema.getElement(entry.getKey());
            // Empty values do not count. Elements with children count only when they are of a
            // non-recursive type.
            if (element != null && element.isDashboardStat() && entry.getValue().length() > 0
                    && (!element.hasChildElements() || element.isNonRecursiveType())) {
                count++;
            }
        }
        return count;
    }

    /** The first stored email address. */
    public String getEmail() {
        // HashMap order is unspecified, so when several email values are stored, any of them may
        // be returned.
        for (Map.Entry<String, String> entry : getCopyProperties().entrySet()) {
            Element element = schema.getElement(entry.getKey());
            if (element != null && element.isEmail()) {
                return entry.getValue();
            }
        }
        return null;
    }

    public Schema getSchema() {
        return schema;
    }

    /** The object serialised, encrypted with the profile's keys and Base64 encoded; null without keys. */
    public String encrypt(Serializable obj) {
        if (!initKeys()) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Java serialization. What is decrypted must deserialize to the same class.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            byte[] sealed = new AES256JNCryptor().encryptData(bytes.toByteArray(),
                    encryptor.getEncryptionKey(), encryptor.getHmacKey());
            // NO_WRAP keeps the result on one line, as it is written to and read back from the
            // profile file.
            return Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "encrypt", e);
        } catch (CryptorException e) {
            Log.e(TAG, "encrypt", e);
        }
        return null;
    }

    /** The inverse of encrypt; null when the data cannot be opened with the profile's keys. */
    public Object decrypt(String data) {
        if (data == null || !initKeys()) {
            return null;
        }
        try {
            byte[] plain = new AES256JNCryptor().decryptData(Base64.decode(data, Base64.NO_WRAP),
                    encryptor.getEncryptionKey(), encryptor.getHmacKey());
            // Wrong keys, corrupt Base64 and unreadable objects all come back as null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (CryptorException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
