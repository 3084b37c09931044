/*
 * Reads the sign-up record kept in the app preferences and splits it into an email and a name. It
 * adds the browser reference and developer key from the intent as custom fields, then posts the
 * body to a mailing list API with Basic authorization. Nothing is sent when there is no record,
 * and a failed request is only logged.
 */
package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.apiclient.FillrCampaignMonitorService;
import com.quatalor.core.apiclient.FillrConsumerAPIClient;
import com.quatalor.core.utilities.AppPreferenceStore;

import retrofit.RetrofitError;

/**
 * Subscribes the e-mail address the user signed up with to the mailing list, with the browser
 * that brought them.
 */
public class UserRegistrationService extends IntentService {

    public UserRegistrationService() {
        super(UserRegistrationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String signedUp = new AppPreferenceStore(this).getSignedUpData();
        if (signedUp == null || signedUp.length() == 0) {
            return;
        }
        // Stored as "email|first name|last name".
        String[] parts = signedUp.split("\\|", -1);
        JsonObject body = new JsonObject();
        body.addProperty("EmailAddress", parts[0]);
        body.addProperty("Name", parts.length > 2 ? (parts[1] + " " + parts[2]).trim() : "");
        JsonArray customFields = new JsonArray();
        addField(customFields, "browser_ref", intent.getStringExtra("com.quatalor.browser_ref"));
        addField(customFields, "dev_key", intent.getStringExtra("com.quatalor.browser_dev_key"));
        body.add("CustomFields", customFields);
        body.addProperty("Resubscribe", true);
        // The API key is the Basic user name and "x" is the password, and NO_WRAP keeps the
        // encoded value on one line, as a header value needs.
        String authorization = "Basic " + Base64.encodeToString(
                (FillrEnv.env.getMailingListApiKey() + ":x").getBytes(), Base64.NO_WRAP);
        try {
            FillrConsumerAPIClient.createMailingListService(FillrCampaignMonitorService.class)
                    .userRegistrationCampaignMonitor(authorization, body);
        } catch (RetrofitError e) {
            Log.w(UserRegistrationService.class.getSimpleName(), "Not subscribed", e);
        }
    }

    /**
     * An absent extra is left out rather than sent as null, so CustomFields can be an empty array.
     */
    private static void addField(JsonArray fields, String key, String value) {
        if (value != null) {
            JsonObject field = new JsonObject();
            field.addProperty("Key", key);
            field.addProperty("Value", value);
            fields.add(field);
        }
    }
}
