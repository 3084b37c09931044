package com.quatalor.browsersdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quatalor.Driver;
import com.quatalor.Runner;
import com.quatalor.StandIn;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;

import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each job of the autofill screen, run as the runner runs it, with the stand-in server answering. */
@RunWith(RobolectricTestRunner.class)
public class AutofillFlowTest {

    /**
     * A page of four labelled fields. Tests address the fields by their labels in quotes, as in
     * "\"First name\"". Only the e-mail field has a type.
     */
    private static final String PERSON = "{\"location\":{\"domain\":\"shop.example\"},\"fields\":["
            + "{\"id\":\"f1\",\"name\":\"fname\",\"label\":\"First name\"},"
            + "{\"id\":\"f2\",\"name\":\"lname\",\"label\":\"Last name\"},"
            + "{\"id\":\"f3\",\"name\":\"email\",\"label\":\"Email\",\"type\":\"email\"},"
            + "{\"id\":\"f4\",\"name\":\"dob\",\"label\":\"Date of birth\"}]}";
    /**
     * A card page: name on card and card number.
     */
    private static final String CARD = "{\"location\":{\"domain\":\"pay.example\"},\"fields\":["
            + "{\"id\":\"c1\",\"name\":\"ccname\",\"label\":\"Name on card\"},"
            + "{\"id\":\"c2\",\"name\":\"ccnumber\",\"label\":\"Card number\"}]}";
    /**
     * An address page with street and postcode fields.
     */
    private static final String ADDRESS = "{\"location\":{\"domain\":\"ship.example\"},\"fields\":["
            + "{\"id\":\"a1\",\"name\":\"street\",\"label\":\"Street name\"},"
            + "{\"id\":\"a2\",\"name\":\"postcode\",\"label\":\"Postcode\"}]}";

    private final Driver driver = new Driver();
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Placed before every test, so "Use my location" has a fix to resolve.
        Runner.placeDevice(RuntimeEnvironment.getApplication());
    }

    private Activity start(String page, String secret) throws Exception {
        return start(page, "demo-dev-key", secret);
    }

    /**
     * Each key goes in as its own extra. The errors test passes a wrong secret or an unknown
     * developer key here.
     */
    private Activity start(String page, String devKey, String secret) throws Exception {
        Intent intent = new Intent()
                .putExtra("com.quatalor.jsonfields", page)
                .putExtra("com.quatalor.devkey", devKey)
                .putExtra("com.quatalor.secretkey", secret)
                .putExtra("com.quatalor.sdkpackage", "org.example.browser")
                .putExtra("com.quatalor.sdkversion", "3.0");
        Activity activity = driver.start(FillrBSDKProfileDataApproveActivity.class, intent);
        // 500 ms lets the activity's start-up work run before the first step.
        driver.waitFor(500);
        return activity;
    }

    /**
     * The target must resolve to a TextView; any other view throws ClassCastException.
     */
    private String text(String target) {
        return ((TextView) driver.find(target)).getText().toString();
    }

    /** First use as far as the approve screen: PIN 1234 and the e-mail address jane@example.com. */
    private Activity firstUse(String page) throws Exception {
        Activity activity = start(page, "demo-secret");
        // The first PIN creates it and the second confirms it.
        driver.pin("1234");
        driver.pin("1234");
        driver.type("f_txt_signup_email", "jane@example.com");
        // The editor action on the e-mail field submits the sign-up, and the 2000 ms wait lets it
        // finish.
        driver.ime("f_txt_signup_email");
        driver.waitFor(2000);
        return activity;
    }

    /**
     * Asserts that the activity closed with RESULT_OK and returns the result intent, which carries
     * the payload and mappings extras.
     */
    private Intent filled(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private void assertCancelled(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void firstUseCreatesThePinAndSignsUp() throws Exception {
        start(PERSON, "demo-secret");
        driver.pin("1234");
        assertEquals("Confirm your PIN", text("keystroke_title"));
        // A different confirmation gives the mismatch message. After the wait, one correct entry
        // of 1234 reaches sign-up, so only the confirmation is asked again.
        driver.pin("9999");
        assertEquals("The PINs did not match. Try again.", text("keystroke_title"));
        driver.waitFor(1500);
        driver.pin("1234");
        // "jane@" stays on the form with an error on the field; the full address is sent, and the
        // server records it as its first subscriber.
        driver.type("f_txt_signup_email", "jane@");
        driver.ime("f_txt_signup_email");
        assertEquals("Enter a valid email address", String.valueOf(((TextView) driver.find("f_txt_signup_email")).getError()));
        driver.type("f_txt_signup_email", "jane@example.com");
        driver.ime("f_txt_signup_email");
        driver.waitFor(2000);
        assertEquals("jane@example.com", text("final_txtField2"));
        assertEquals("jane@example.com", standIn.server.subscribers.get(0).get("EmailAddress").getAsString());
    }

    @Test
    public void returningUseAsksForThePinUnlessItIsRemembered() throws Exception {
        firstUse(PERSON);
        driver.click("f_cancel_button");

        start(PERSON, "demo-secret");
        // The second start asks for the PIN and rejects a wrong one. After the Switch click and
        // the right PIN, the third start reaches the approve screen with no PIN entered.
        driver.pin("4321");
        assertEquals("The PINs did not match. Try again.", text("keystroke_title"));
        driver.waitFor(1500);
        driver.click("Switch");
        driver.pin("1234");
        driver.waitFor(1000);
        assertEquals("jane@example.com", text("final_txtField2"));
        driver.click("f_cancel_button");

        start(PERSON, "demo-secret");
        driver.waitFor(1500);
        assertEquals("jane@example.com", text("final_txtField2"));
    }

    @Test
    public void approvedValuesFillTheFormAndAreRecorded() throws Exception {
        Activity activity = firstUse(PERSON);
        // Masking keeps only the input class bits, so other flags set on the field do not affect
        // the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) driver.find("\"First name\"")).getInputType() & InputType.TYPE_MASK_CLASS);
        driver.type("\"First name\"", "Jane");
        driver.type("\"Last name\"", "Doe");
        // The date is taken as the picker offers it, so only the year's length is checked, not its
        // value.
        driver.click("\"Date of birth\"");
        driver.click("\"OK\"");
        driver.click("\"Fill\"");
        driver.waitFor(1000);

        Intent result = filled(activity);
        JSONObject payload = new JSONObject(result.getStringExtra("com.quatalor.payload"));
        assertEquals("Jane", payload.getString("PersonalDetails.FirstName"));
        assertEquals("Doe", payload.getString("PersonalDetails.LastName"));
        assertEquals("jane@example.com", payload.getString("ContactDetails.Emails.Email.Address"));
        assertEquals(4, payload.getString("PersonalDetails.BirthDate.Year").length());
        String fillId = new JSONObject(result.getStringExtra("com.quatalor.mappings")).getString("fill_id");
        // The fill_id in the mappings extra must match the server's first fill record, and that
        // record must be marked filled.
        assertEquals(fillId, standIn.server.filled.get(0).get("fill_id").getAsString());
        assertTrue(standIn.server.filled.get(0).get("filled").getAsBoolean());
        // One FormPop row is stored for this fill; releaseHelper() balances the getHelper() call.
        assertEquals(1, OpenHelperManager.getHelper(activity, FormPopHelper.class).getDao(FormPop.class).countOf());
        OpenHelperManager.releaseHelper();
        // The values typed on the approve screen are kept in the profile.
        assertEquals("Doe", ProfileStore_.getInstance_(activity).getData("PersonalDetails.LastName"));
    }

    @Test
    public void emptyFieldsAreCompletedOnTheirOwnScreenOrFilledAnyway() throws Exception {
        Activity activity = firstUse(PERSON);
        driver.type("\"First name\"", "Jane");
        driver.click("\"Fill\"");
        // The fill dialog lists each empty field as its section and label. After Last name is
        // completed, Date of birth is still empty, so the dialog shows again, and "Fill anyway"
        // fills with the gap.
        assertTrue(text("f_dialog_fill_body").contains("Personal details > Last name"));
        driver.click("\"Complete them\"");
        assertEquals("Complete the missing information", text("titleTextView"));
        driver.type("\"Last name\"", "Doe");
        driver.click("\"Done\"");
        driver.click("\"Fill\"");
        assertFalse(text("f_dialog_fill_body").contains("Last name"));
        driver.click("\"Fill anyway\"");
        driver.waitFor(1000);
        JSONObject payload = new JSONObject(filled(activity).getStringExtra("com.quatalor.payload"));
        assertEquals("Doe", payload.getString("PersonalDetails.LastName"));
    }

    @Test
    public void aCardIsAddedChosenAndDeleted() throws Exception {
        Activity activity = firstUse(CARD);
        // The card number is 16 digits, so after focus leaves it the field shows twelve X
        // characters and the last four digits.
        driver.click("final_txtField2");
        driver.waitFor(1000);
        driver.type("\"Name on card\"", "Jane Doe");
        driver.type("\"Card number\"", "4111111111111111");
        // Left, the number shows masked.
        driver.click("\"Name on card\"");
        assertEquals("XXXXXXXXXXXX1111", text("\"Card number\""));
        driver.click("\"Done\"");
        driver.click("final_txtField2");
        // Adding a second card makes the list show "Use your Credit card 2" and an entry with the
        // name and masked number.
        driver.click("btnAddArray");
        driver.waitFor(1000);
        driver.type("\"Name on card\"", "John Roe");
        driver.type("\"Card number\"", "5500000000000004");
        driver.click("\"Use your Credit card 1\"");
        driver.click("final_txtField2");
        driver.find("\"Use your Credit card 2\"");
        driver.find("\"John Roe XXXXXXXXXXXX0004\"");

        // A long click and "Yes" delete the first card. The remaining card then takes the first
        // place, and filling gives its values; the profile holds "1" under CreditCards.All.
        driver.longClick("\"Use your Credit card 1\"");
        driver.click("\"Yes\"");
        driver.click("\"Use your Credit card 1\"");
        driver.click("\"Fill\"");
        driver.waitFor(1000);
        JSONObject payload = new JSONObject(filled(activity).getStringExtra("com.quatalor.payload"));
        assertEquals("John Roe", payload.getString("CreditCards.CreditCard.NameOnCard"));
        assertEquals("5500000000000004", payload.getString("CreditCards.CreditCard.Number"));
        assertEquals("1", ProfileStore_.getInstance_(activity).getData("CreditCards.All"));
    }

    @Test
    public void anAddressComesFromTheDeviceLocationOrIsEnteredByHand() throws Exception {
        firstUse(ADDRESS);
        driver.click("final_txtField2");
        driver.click("\"Home address\"");
        driver.click("\"Use my location\"");
        driver.waitFor(2000);
        assertEquals("George Street", TempProfileStore.getInstance(RuntimeEnvironment.getApplication())
                .getData("AddressDetails.HomeAddress.StreetName"));
        // Without the place service the user is told, and the choice closes.
        standIn.server.stop();
        // With the server stopped, the toast shows address_error and the "Use my location" choice
        // closes. Reopening the address lets it be entered by hand.
        driver.click("\"Postal address\"");
        driver.click("\"Use my location\"");
        driver.waitFor(2000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.address_error), ShadowToast.getTextOfLatestToast());
        assertFalse(driver.visible().toString().contains("Use my location"));
        driver.click("\"Postal address\"");
        driver.click("\"Enter it myself\"");
        driver.find("\"Street name\"");
    }

    @Test
    public void errorsAndCancelCloseWithoutAResult() throws Exception {
        Activity activity = firstUse(PERSON);
        driver.click("f_cancel_button");
        assertCancelled(activity);

        // A wrong secret, and a developer key that the server does not know.
        for (String[] key : new String[][] {{"demo-dev-key", "wrong-secret"}, {"unknown-key", "demo-secret"}}) {
            activity = start(PERSON, key[0], key[1]);
            driver.pin("1234");
            driver.waitFor(1000);
            driver.find("\"Not authorised\"");
            driver.click("\"OK\"");
            assertCancelled(activity);
        }

        // A page with one unlabelled field named "qqq" gives the no-form message and a cancelled
        // result.
        activity = start("{\"location\":{\"domain\":\"a.example\"},\"fields\":[{\"id\":\"q\",\"name\":\"qqq\"}]}", "demo-secret");
        driver.pin("1234");
        driver.waitFor(1000);
        driver.find("\"No form was detected on this page.\"");
        driver.click("\"OK\"");
        assertCancelled(activity);

        // The fields are sent for mapping behind the PIN screen: a failure shows at once.
        standIn.server.stop();
        // No PIN is entered, yet the failure dialog shows.
        activity = start(PERSON, "demo-secret");
        driver.waitFor(1000);
        driver.find("\"Autofill failed\"");
        driver.click("\"OK\"");
        assertCancelled(activity);
    }

    @Test
    public void theTermsLinkOpensTheTermsPage() throws Exception {
        start(PERSON, "demo-secret");
        // Creating and confirming the PIN leads to the sign-up screen, whose f_signup_tc text
        // holds the terms link; following it loads the terms URL in f_webview.
        driver.pin("1234");
        driver.pin("1234");
        driver.link("f_signup_tc", "terms and conditions");
        assertEquals("http://www.formfiller.example/terms",
                shadowOf((android.webkit.WebView) driver.find("f_webview")).getLastLoadedUrl());
    }
}
