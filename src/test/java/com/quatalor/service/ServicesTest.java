/*
 * Runs DownloadSchemaService's onHandleIntent twice against the StandIn rule, on a service built
 * by Robolectric. The first run must write the schema file, set the schema language to "en" and
 * keep an ETag. The second run asks again with that ETag and must leave both the file and the ETag
 * as they were.
 */
package com.quatalor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quatalor.StandIn;
import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.preferences.AuthenticationStore_;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void schemaDownloadStoresTheFileAndAsksAgainWithItsETag() {
        Intent intent = new Intent(context, DownloadSchemaService.class);
        // onHandleIntent is called directly on the test thread, so the download has finished
        // before the assertions run.
        Robolectric.buildService(DownloadSchemaService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(context.getFileStreamPath(FillrSchemaConfig.schema.getFileName()).length() > 0);
        assertEquals("en", new AppPreferenceStore(context).getSchemaLanguage());
        String etag = AuthenticationStore_.getInstance_(context).xsdETag();
        assertTrue(etag.length() > 2);

        // Unchanged on the server: the 304 leaves the file and the ETag as they are.
        context.getFileStreamPath(FillrSchemaConfig.schema.getFileName()).setLastModified(0);
        Robolectric.buildService(DownloadSchemaService.class, intent).create().get().onHandleIntent(intent);
        assertEquals(0, context.getFileStreamPath(FillrSchemaConfig.schema.getFileName()).lastModified());
        assertEquals(etag, AuthenticationStore_.getInstance_(context).xsdETag());
    }
}
