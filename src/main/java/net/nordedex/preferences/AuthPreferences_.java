/*
 * Gives typed access to the private "AuthPreferences" preferences file, with one field object for
 * each key declared in AuthPreferences. Reads go through the outer class, whose methods return
 * field wrappers bound to a key and a default. Writes go through edit(), which returns an editor
 * whose methods return editor fields that are chained and ended with apply(). The key strings must
 * match in both halves, or reads and writes would reach different entries.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AuthPreferences_
    extends SharedPreferencesHelper
{


    /**
     * Opens the file in private mode; the name is fixed, so every instance sees the same stored
     * values.
     */
    public AuthPreferences_(Context context) {
        super(context.getSharedPreferences("AuthPreferences", Context.MODE_PRIVATE));
    }

    /**
     * Each call makes a new editor over the same preferences; nothing is written until apply is
     * called on it.
     */
    public AuthPreferences_.AuthPreferencesEditor_ edit() {
        return new AuthPreferences_.AuthPreferencesEditor_(getSharedPreferences());
    }

    /**
     * A missing string key reads as the empty string through get, so callers that want null use
     * getOr(null) instead.
     */
    public StringPrefField email() {
        return stringField("email", "");
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public BooleanPrefField pinSetup() {
        return booleanField("pinSetup", false);
    }

    public StringPrefField installationID() {
        return stringField("installationID", "");
    }

    public BooleanPrefField tour() {
        return booleanField("tour", false);
    }

    public StringPrefField xsdETag() {
        return stringField("xsdETag", "");
    }
    
    public StringPrefField encryptionSalt() {
        return stringField("encryptionSalt", "");
    }
    
    public StringPrefField encryptionhmac() {
        return stringField("encryptionhmac", "");
    }
    
    /**
     * Reads as 0 when no offset has been stored.
     */
    public IntPrefField pinOffset() {
        return intField("pinOffset", 0);
    }

    public StringPrefField encryptedPin() {
        return stringField("encryptedPin", "");
    }

    /**
     * Queues edits on one SharedPreferences editor; each field method returns this editor again,
     * so several puts can chain before apply.
     */
    public static final class AuthPreferencesEditor_
        extends EditorHelper<AuthPreferencesEditor_>
    {

        AuthPreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<AuthPreferencesEditor_> email() {
            return stringField("email");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> password() {
            return stringField("password");
        }

        public BooleanPrefEditorField<AuthPreferencesEditor_> pinSetup() {
            return booleanField("pinSetup");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> installationID() {
            return stringField("installationID");
        }

        public BooleanPrefEditorField<AuthPreferencesEditor_> tour() {
            return booleanField("tour");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> xsdETag() {
            return stringField("xsdETag");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> encryptionSalt() {
            return stringField("encryptionSalt");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> encryptionhmac() {
            return stringField("encryptionhmac");
        }
        
        public IntPrefEditorField<AuthPreferencesEditor_> pinOffset() {
            return intField("pinOffset");
        }

        public StringPrefEditorField<AuthPreferencesEditor_> encryptedPin() {
            return stringField("encryptedPin");
        }
    }

}
