/*
 * Tests ProfileStore directly: opening under a passcode, PIN offsets, encryption round trips and
 * credit card array entries through PopArrayManager. setUp resets the singletons so each test gets
 * a new store. open clears loaded data with softClear, sets the passcode and loads, in the order
 * needed before any read or write.
 */
package net.nordedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        store = ProfileStore_.getInstance_(context);
    }

    private void open(String passcode) {
        // softClear runs first so data from the last open does not carry over into one under
        // another passcode.
        store.softClear();
        store.passcode = passcode;
        store.load();
    }

    @Test
    public void rightPinOpensTheProfileAndAWrongOneNeitherOpensNorOverwritesIt() {
        open("1234");
        store.setData("PersonalDetails.FirstName", "Jane");
        store.store();

        open("1234");
        assertTrue(store.isValidPasscode);
        assertEquals("Jane", store.getData("PersonalDetails.FirstName"));

        open("9999");
        // A wrong PIN leaves isValidPasscode false and exposes no data.
        assertFalse(store.isValidPasscode);
        assertNull(store.getData("PersonalDetails.FirstName"));
        store.setData("PersonalDetails.FirstName", "Mallory");
        // Storing under the wrong passcode must not replace the profile, as the reopen under 1234
        // shows.
        store.store();

        open("1234");
        assertTrue(store.isValidPasscode);
        assertEquals("Jane", store.getData("PersonalDetails.FirstName"));
    }

    @Test
    public void afterAPinChangeTheNewPinAndTheRememberedPinOpenTheSameProfile() throws Exception {
        open("2345");
        store.setData("PersonalDetails.LastName", "Doe");
        store.store();

        // The PIN change keeps 2345 as the passcode and stores the offset of the new PIN 1000.
        AuthenticationStore auth = AuthenticationStore_.getInstance_(context);
        // Offset 2345 - 1000 = 1345: getPinWithOffset("1000") gives 1000 + 1345 = 2345, and
        // getNewPin("2345") gives 2345 - 1345 = 1000.
        auth.setStorePinOffSet(2345 - 1000);
        // Remembers the passcode so that loadStoredPin can restore it after softClear.
        auth.storePin(store.passcode);

        assertEquals("2345", store.getPinWithOffset("1000"));
        assertEquals("1000", store.getNewPin("2345"));
        store.softClear();
        assertTrue(store.loadStoredPin());
        store.load();
        assertTrue(store.isValidPasscode);
        assertEquals("Doe", store.getData("PersonalDetails.LastName"));
    }

    @Test
    public void encryptKeepsTheRuntimeType() {
        open("1234");
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("a", "1");
        // A round trip gives an equal map and keeps its LinkedHashMap type; text not made by
        // encrypt decrypts to null.
        assertEquals(fields, store.decrypt(store.encrypt(fields)));
        assertTrue(store.decrypt(store.encrypt(fields)) instanceof LinkedHashMap);
        assertNull(store.decrypt("not encrypted"));
    }

    @Test
    public void arrayEntriesKeepTheirCountAllAndPaths() {
        open("1234");
        store.setData("PersonalDetails.FirstName", "Jane");
        PopArrayManager manager = new PopArrayManager(store);
        Element cards = Schema_.getInstance_(context).getElement("CreditCards");

        // Each call returns the new count, 1, 2 and then 3, and All lists the indexes added.
        assertEquals(1, manager.addNamespaceToProfile(cards, true));
        assertEquals(2, manager.addNamespaceToProfile(cards, true));
        assertEquals(3, manager.addNamespaceToProfile(cards, true));
        assertEquals("0,1,2", store.getData("CreditCards.All"));
        // A new entry copies the first name with a trailing space.
        assertEquals("Jane ", store.getData("CreditCards.CreditCard[2].NameOnCard"));

        ArrayList<Element> entries = manager.readAllArrayElementsForNameSpace(cards.getFirstChildElement());
        assertEquals("CreditCards.CreditCard[1]", entries.get(1).getPathKey());
        // Removing index 1 returns 2, the entries left; All drops 1 but Count stays 3, so Count is
        // the next index, not the number of entries.
        assertEquals(2, manager.removeProfileData(cards, entries.get(1), true, context));
        assertEquals("0,2", store.getData("CreditCards.All"));
        assertEquals("3", store.getData("CreditCards.Count"));

        entries = manager.readAllArrayElementsForNameSpace(cards.getFirstChildElement());
        assertEquals(2, entries.size());
        assertEquals("CreditCards.CreditCard[2].NameOnCard", entries.get(1).getFirstChildElement().getPathKey());
        // The position is the place in the list, 1, while the path keeps index 2.
        assertEquals(1, entries.get(1).getPosition());
        // A new entry takes the next index, not the freed one.
        assertEquals(4, manager.addNamespaceToProfile(cards, true));
        assertEquals("0,2,3", store.getData("CreditCards.All"));
    }
}
