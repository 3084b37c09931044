/*
 * Drives FEMainActivity through Driver under Robolectric with the StandIn rule, covering the home
 * dashboard, the feedback card, section editing, array entries, search and the PIN settings. setUp
 * starts the activity and skips the first screen, so every test begins at home. Tests that seed
 * data write it with setData and store before the screen that reads it is started or used. Targets
 * are given either as quoted visible text or as bare names such as f_search. Saved values are
 * checked by reloading the encrypted profile with load.
 */
package com.quatalor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quatalor.Driver;
import com.quatalor.StandIn;
import com.quatalor.browsersdk.model.DAOUtility;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Each job of the profile manager, run from FEMainActivity as the runner runs it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Driver driver = new Driver();
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        driver.start(FEMainActivity.class, new Intent());
        driver.click("\"Skip\"");
        driver.waitFor(500);
    }

    private String text(String target) {
        return ((TextView) driver.find(target)).getText().toString();
    }

    /**
     * Passes only when find throws IllegalArgumentException; the AssertionError thrown when the
     * view is found is not caught, so it fails the test.
     */
    private void assertHidden(String target) {
        try {
            driver.find(target);
            throw new AssertionError(target + " shows");
        } catch (IllegalArgumentException expected) {
        }
    }

    private ProfileStore store() {
        return ProfileStore_.getInstance_(context);
    }

    @Test
    public void homeShowsTheSectionsAndTheDashboard() throws Exception {
        store().setData("PersonalDetails.FirstName", "Jane");
        store().store();
        // Started again so the home screen is built with the stored first name.
        driver.start(FEMainActivity.class, new Intent());
        driver.waitFor(1500);
        driver.find("\"Personal details\"");
        driver.find("\"Passwords\"");
        String progress = String.valueOf(driver.find("arc_progress1").getContentDescription());
        // The pattern accepts 1% upward with no leading zero, so any filled field must show
        // progress above zero.
        assertTrue(progress, progress.matches("[1-9][0-9]*%"));
        // Nothing has been filled in this test, so the forms-filled count reads "0".
        assertEquals("0", text("f_forms_filled"));
    }

    @Test
    public void theFeedbackCardShowsAfterThreeFillsAndAnAnswerHidesItForGood() throws Exception {
        // Three history records stored before the activity starts bring up the feedback card.
        for (int i = 0; i < 3; i++) {
            DAOUtility.storeHistoryObject(context, Collections.singletonMap("domain", "shop.example"));
        }
        driver.start(FEMainActivity.class, new Intent());
        driver.click("\"Not really\"");
        driver.click("\"Maybe later\"");
        assertHidden("\"Enjoying the app?\"");

        // Setting the flag again brings the card back on the next start, so the positive answer
        // can be tested.
        new AppPreferenceStore(context).setFeedbackFormShow(true);
        driver.start(FEMainActivity.class, new Intent());
        driver.click("\"Yes!\"");
        driver.click("\"Rate us\"");
        // driver.outside holds intents sent out of the app; the first is the store page for the
        // app package.
        assertEquals("market://details?id=com.quatalor", driver.outside.get(0).getDataString());
        assertHidden("\"Enjoying the app?\"");
        driver.start(FEMainActivity.class, new Intent());
        // After "Rate us", a restart still keeps the card hidden.
        assertHidden("\"Enjoying the app?\"");
    }

    @Test
    public void aSectionIsEditedInlineAndThroughThePickerAndGetsEntries() throws Exception {
        driver.click("\"Personal details\"");
        driver.type("\"First name\"", "Jane");
        driver.click("\"Gender\"");
        driver.click("\"Female\"");
        // Clicking another field takes focus away, which is when values are saved; hence the
        // reload before reading.
        driver.click("\"Last name\"");
        // Saved as the fields lose focus, in the encrypted profile.
        store().load();
        assertEquals("Jane", store().getData("PersonalDetails.FirstName"));
        assertEquals("Female", store().getData("PersonalDetails.Gender"));

        driver.back();
        driver.click("\"Credit cards\"");
        driver.click("\"Add Credit card\"");
        driver.click("\"Add Credit card\"");
        driver.find("\"Credit card 2\"");
        store().load();
        assertEquals("0,1", store().getData("CreditCards.All"));
        // A new entry carries the first name with a trailing space, so trim is needed before
        // comparing.
        assertEquals("Jane", store().getData("CreditCards.CreditCard[1].NameOnCard").trim());

        // A card number shows masked once left, and focusing and leaving it keeps the number.
        driver.click("\"Credit card 1\"");
        driver.type("\"Card number\"", "4111111111111111");
        driver.click("\"Name on card\"");
        // Only the last four digits show; the other twelve characters are X.
        assertEquals("XXXXXXXXXXXX1111", text("\"Card number\""));
        driver.click("\"Card number\"");
        driver.click("\"Name on card\"");
        store().load();
        // Focusing and leaving the masked field keeps the full number stored, not the masked text.
        assertEquals("4111111111111111", store().getData("CreditCards.CreditCard[0].Number"));
    }

    @Test
    public void anEntryAddedToAnImportedArrayWithOnlyItsCountKeepsTheOthers() throws Exception {
        // Only Count is set, with no All list; adding an entry must still list the existing index
        // 0 together with the new 1.
        store().setData("CreditCards.Count", "1");
        store().setData("CreditCards.CreditCard[0].NameOnCard", "Jane Doe");
        store().store();
        driver.click("\"Credit cards\"");
        driver.click("\"Add Credit card\"");
        driver.find("\"Credit card 2\"");
        store().load();
        assertEquals("0,1", store().getData("CreditCards.All"));
    }

    @Test
    public void searchFindsFieldsAddsToArraysAndShowsNothingForNoHits() throws Exception {
        store().setData("PersonalDetails.FirstName", "Jane");
        store().store();
        // ime sends the editor action that runs the search.
        driver.type("f_search", "zzz");
        driver.ime("f_search");
        assertHidden("\"First name\"");

        driver.type("f_search", "jane");
        driver.ime("f_search");
        assertEquals("Jane", text("\"First name\""));

        // Part of a date, and a field after a group's nested part, are found too.
        store().setData("PersonalDetails.BirthDate", "1990-05-17");
        store().store();
        driver.type("f_search", "1990");
        driver.ime("f_search");
        driver.find("\"Date of birth\"");
        driver.type("f_search", "security");
        driver.ime("f_search");
        driver.find("\"Add Credit cards\"");

        // One group is open at a time.
        driver.type("f_search", "address");
        driver.ime("f_search");
        driver.click("\"Postal address\"");
        driver.click("\"Home address\"");
        ExpandableListView results = (ExpandableListView) driver.find("f_listview");
        // After Postal address then Home address are clicked, only group 1 stays expanded.
        assertTrue(results.isGroupExpanded(1));
        assertFalse(results.isGroupExpanded(2));

        driver.type("f_search", "card");
        driver.ime("f_search");
        driver.click("\"Add Credit cards\"");
        // Adding from the search results creates one entry, so Count becomes "1".
        assertEquals("1", store().getData("CreditCards.Count"));
    }

    @Test
    public void pinIsCreatedChangedAskedForAndForgotten() throws Exception {
        driver.click("f_menu_button");
        driver.click("\"Settings\"");
        driver.click("\"Autofill PIN\"");
        driver.click("\"Create PIN\"");
        // Entered twice, to create and then confirm.
        driver.pin("1234");
        driver.pin("1234");
        assertTrue(((android.widget.Checkable) driver.find("switchPin")).isChecked());

        driver.click("\"Change Autofill PIN\"");
        // The old PIN, then the new PIN twice.
        driver.pin("1234");
        driver.pin("5678");
        driver.pin("5678");
        // passcode stays the value the profile was opened under; getNewPin derives the current PIN
        // 5678 from it.
        assertEquals("5678", store().getNewPin(store().passcode));

        driver.click("\"Request PIN every time I fill a form\"");
        // Turning off the prompt asks for the PIN once, then the switch is off and the PIN is
        // remembered.
        driver.pin("5678");
        assertFalse(((android.widget.Checkable) driver.find("switchPin")).isChecked());
        // The remembered PIN opens the profile.
        store().softClear();
        // After softClear, loadStoredPin restores the passcode from the remembered PIN, and load
        // succeeds under it.
        assertTrue(store().loadStoredPin());
        store().load();
        assertTrue(store().isValidPasscode);

        driver.click("\"Forgot Autofill PIN\"");
        driver.click("btnClearProfile");
        driver.click("\"Clear Profile\"");
        driver.find("\"Your profile has been cleared\"");
        // Clearing the profile removes the encrypted PIN and the profile.dat file.
        assertNull(AuthenticationStore_.getInstance_(context).getEncryptedPin());
        assertFalse(context.getFileStreamPath("profile.dat").exists());
    }
}
