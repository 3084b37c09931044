/*
 * Tests form-fill history storage under Robolectric against a freshly loaded encrypted profile.
 * Each test opens the profile through openStore, writes values and stores them, then passes
 * DAOUtility.storeHistoryObject a map with a "domain" key plus one history record per profile
 * path. It then reads the resulting FormPop and FormField rows back through the ORMLite helper.
 * The first test also runs the publisher check after a profile value changes, then clears the
 * profile. Each test ends with releaseHelper, which pairs with its own getHelper call.
 */
package com.quatalor.browsersdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.Singletons;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.PublisherDBManager;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DAOUtilityTest {

    /**
     * Profile paths serve both as store keys and as keys of the history map; index [0] is the
     * first credit card entry the first test adds.
     */
    private static final String NAME = "CreditCards.CreditCard[0].NameOnCard";
    private static final String NUMBER = "CreditCards.CreditCard[0].Number";
    private static final String FIRST = "PersonalDetails.FirstName";
    private static final String PASSWORD = "Passwords.Password[0].Password";

    @Test
    public void fillHistoryReadsBackGoesOutOfDateAndIsClearedWithTheProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProfileStore store = openStore(context);
        PopArrayManager manager = new PopArrayManager(store);
        // The credit card array needs an entry in the profile before NAME and NUMBER can be set
        // under index 0.
        manager.addNamespaceToProfile(Schema_.getInstance_(context).getElement("CreditCards"), true);
        store.setData(NAME, "Jane Doe");
        store.setData(NUMBER, "4111111111111111");
        store.store();

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("domain", "shop.example");
        // Each history value is the string form of a record built from a form field name, the
        // profile path and the filled value.
        fields.put(NAME, FillrMappings.createHistoryRecord("card.name", NAME, "Jane Doe").toString());
        fields.put(NUMBER, FillrMappings.createHistoryRecord("card.number", NUMBER, "4111111111111111").toString());
        DAOUtility.storeHistoryObject(context, fields);

        FormPopHelper helper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        List<FormPop> pops = helper.getDao(FormPop.class).queryForAll();
        // One storeHistoryObject call gives one FormPop, even though the map carries two fields.
        assertEquals(1, pops.size());
        assertEquals("Jane Doe", Element.extractFieldValue(pops.get(0).getFields(context).get(NAME)));
        // Right after filling, the recorded value still equals the profile value, so the field is
        // not out of date.
        assertFalse(outOfDate(helper, NAME));

        store.setData(NAME, "Jane Smith");
        store.store();
        // The schema element is cloned before its path is given array index 0, so the publisher
        // check looks at the same NAME entry the history recorded.
        Element name = Schema_.getInstance_(context).getElement(NAME).clone();
        name.alterPathForArrays(name, 0);
        PublisherDBManager.checkPublisherDataInBackground(context, Schema_.getInstance_(context),
                Collections.singletonList(name), manager);
        // The history still holds "Jane Doe" while the profile now holds "Jane Smith", so the
        // check marks the field out of date.
        assertTrue(outOfDate(helper, NAME));

        // Clearing the profile empties the history with it.
        store.clear();
        assertEquals(0, helper.getDao(FormPop.class).countOf());
        assertEquals(0, helper.getDao(FormField.class).countOf());
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void aFilledPasswordIsRecordedWithTheRestOfTheForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProfileStore store = openStore(context);
        store.setData(FIRST, "Jane");
        store.setData(PASSWORD, "secret");
        store.store();

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("domain", "shop.example");
        fields.put(FIRST, FillrMappings.createHistoryRecord("fname", FIRST, "Jane").toString());
        fields.put(PASSWORD, FillrMappings.createHistoryRecord("pass", PASSWORD, "secret").toString());
        DAOUtility.storeHistoryObject(context, fields);

        FormPopHelper helper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        // Both fields, the password included, become FormField rows: two, not one.
        assertEquals(2, helper.getDao(FormField.class).countOf());
        OpenHelperManager.releaseHelper();
    }

    /** The profile, afresh, open under the PIN 1234. */
    private static ProfileStore openStore(Context context) throws Exception {
        Singletons.reset();
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.passcode = "1234";
        store.load();
        return store;
    }

    /**
     * Returns the flag of the first FormField whose pathNameSpace equals formKey; throwing instead
     * of returning false keeps a missing row from passing as up to date.
     */
    private static boolean outOfDate(FormPopHelper helper, String formKey) throws Exception {
        for (FormField field : helper.getDao(FormField.class).queryForAll()) {
            if (formKey.equals(field.pathNameSpace)) {
                return field.outOfDate;
            }
        }
        throw new AssertionError("no publisher field " + formKey);
    }
}
