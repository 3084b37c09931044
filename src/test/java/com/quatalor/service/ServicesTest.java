package com.quatalor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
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

    @Test
    public void fillOutcomeReachesTheServer() {
        Intent intent = new Intent(context, PerformanceStatsService.class)
                .putExtra("PerformanceStatsServiceElapsedTime", 12.5)
                .putExtra("PerformanceStatsServiceFillID", "fill-1")
                .putExtra("PerformanceStatsServiceFilled", true);
        Robolectric.buildService(PerformanceStatsService.class, intent).create().get().onHandleIntent(intent);
        JsonObject report = standIn.server.filled.get(0);
        assertEquals("fill-1", report.get("fill_id").getAsString());
        assertTrue(report.get("filled").getAsBoolean());
        assertEquals(12.5, report.get("elapsed_time").getAsDouble(), 0);
    }

    @Test
    public void signedUpEmailIsSubscribedWithItsBrowser() {
        new AppPreferenceStore(context).storeSignUpData("jane@example.com||");
        Intent intent = new Intent(context, UserRegistrationService.class)
                .putExtra("com.quatalor.browser_ref", "org.example.browser");
        Robolectric.buildService(UserRegistrationService.class, intent).create().get().onHandleIntent(intent);
        JsonObject subscriber = standIn.server.subscribers.get(0);
        assertEquals("jane@example.com", subscriber.get("EmailAddress").getAsString());
        assertEquals("{\"Key\":\"browser_ref\",\"Value\":\"org.example.browser\"}",
                subscriber.getAsJsonArray("CustomFields").get(0).toString());
        assertEquals(1, subscriber.getAsJsonArray("CustomFields").size());
    }
}
