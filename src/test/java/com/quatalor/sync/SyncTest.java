/*
 * Drives backup and restore of the encrypted profile, profile link import and the settings
 * information pages through FEMainActivity. A TemporaryFolder is the backup location, handed to
 * the app through the "dropbox.dir" property in setUp. openBackup creates PIN 1234 and a first
 * name, then opens the backup screen; backUp and restore drive the dialogs. The tests change the
 * first name between them, so a successful restore shows as the name returning to "Jane".
 */
package com.quatalor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quatalor.Driver;
import com.quatalor.StandIn;
import com.quatalor.profile.FEMainActivity;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Backup to Dropbox and restore, profile links and the information pages, run from FEMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Driver driver = new Driver();
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Set before each test so backups land in the folder the rule creates and deletes for that
        // test.
        System.setProperty("dropbox.dir", dropbox.getRoot().getPath());
    }

    private ProfileStore store() {
        return ProfileStore_.getInstance_(context);
    }

    /** The app with the PIN 1234 and Jane as first name, on the backup screen. */
    private void openBackup() throws Exception {
        driver.start(FEMainActivity.class, new Intent());
        driver.click("\"Skip\"");
        store().setData("PersonalDetails.FirstName", "Jane");
        store().store();
        driver.click("f_menu_button");
        driver.click("\"Settings\"");
        driver.click("\"Autofill PIN\"");
        driver.click("\"Create PIN\"");
        driver.pin("1234");
        driver.pin("1234");
        driver.back();
        driver.click("\"Backup and restore\"");
    }

    private void backUp(String pin) throws Exception {
        driver.click("\"Back up to Dropbox\"");
        driver.click("\"Yes\"");
        // The profile PIN confirms the backup; the wait lets it finish before the confirmation
        // message is looked for.
        driver.pin(pin);
        driver.waitFor(2000);
        driver.find("\"Your profile has been backed up.\"");
        driver.click("btn_sync_ok");
    }

    /**
     * Takes two PINs: the current profile PIN, then the PIN the backup was made under as its key.
     */
    private void restore(String pin, String key) throws Exception {
        driver.click("\"Restore from Dropbox\"");
        driver.pin(pin);
        driver.pin(key);
        driver.waitFor(2000);
    }

    @Test
    public void aBackupRestoresTheProfileAndAWrongPinLeavesItAlone() throws Exception {
        openBackup();
        backUp("1234");
        assertTrue(new File(dropbox.getRoot(), "profile.fillr").length() > 0);

        store().setData("PersonalDetails.FirstName", "Bob");
        store().store();
        // Key 9999 does not match the backup's PIN, so the profile keeps "Bob".
        restore("1234", "9999");
        store().load();
        assertEquals("Bob", store().getData("PersonalDetails.FirstName"));

        restore("1234", "1234");
        driver.find("\"Your profile has been restored.\"");
        store().load();
        assertEquals("Jane", store().getData("PersonalDetails.FirstName"));

        driver.click("btn_sync_ok");
        driver.click("\"Unlink Dropbox\"");
        driver.click("\"Yes\"");
        // After unlinking, the sync button is no longer shown; its root view is reached through
        // btn_import.
        assertFalse(driver.find("btn_import").getRootView().findViewById(com.quatalor.core.R.id.btn_sync).isShown());
    }

    @Test
    public void aBackupRestoresAfterAPinChangeWithThePinItWasMadeUnder() throws Exception {
        openBackup();
        backUp("1234");
        driver.back();
        driver.click("\"Autofill PIN\"");
        driver.click("\"Change Autofill PIN\"");
        driver.pin("1234");
        driver.pin("5678");
        driver.pin("5678");
        driver.back();
        driver.click("\"Backup and restore\"");

        store().setData("PersonalDetails.FirstName", "Bob");
        store().store();
        // The current PIN 5678 unlocks the app, while the key is still 1234, the PIN at backup
        // time.
        restore("5678", "1234");
        driver.find("\"Your profile has been restored.\"");
        store().load();
        assertEquals("Jane", store().getData("PersonalDetails.FirstName"));
    }

    @Test
    public void aProfileLinkIsImported() throws Exception {
        driver.start(FEMainActivity.class,
                new Intent().setData(Uri.parse("fillr-profile://" + standIn.server.getHttpsHost() + "/profiles/jane")));
        driver.click("\"Skip\"");
        driver.waitFor(1500);
        store().load();
        assertEquals("Citizen", store().getData("PersonalDetails.LastName"));
    }

    @Test
    public void theSettingsShowTheInformationPages() throws Exception {
        driver.start(FEMainActivity.class, new Intent());
        driver.click("\"Skip\"");
        driver.click("f_menu_button");
        driver.click("\"Settings\"");
        // Each page title must appear in Settings.
        for (String page : new String[] {"About", "Privacy", "Terms", "Security"}) {
            driver.find("\"" + page + "\"");
        }
        driver.find("\"http://www.formfiller.example/privacy\"");
    }
}
