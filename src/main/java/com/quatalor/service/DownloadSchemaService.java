/*
 * Runs on the IntentService worker thread. It gets the device language, downloads the schema file
 * from that language's endpoint, and then reloads the schema and records the language only if no
 * error was reported.
 */
package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

/**
 * Downloads the profile schema for the device's language when the server has a newer one, and
 * loads it.
 */
public class DownloadSchemaService extends IntentService {

    public DownloadSchemaService() {
        super(DownloadSchemaService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String language = SchemaDownloader.getLanguage(this);
        boolean errorHappened = SchemaDownloader.performDownload(this, AuthenticationStore_.getInstance_(this),
                FillrSchemaConfig.schema.getEndPoint(language), FillrSchemaConfig.schema.getFileName());
        // performDownload returns true on error, so the stored language changes only together with
        // a fresh schema.
        if (!errorHappened) {
            Schema_.getInstance_(this).forceLoadSchema(this);
            new AppPreferenceStore(this).storeSchemaLanguage(language);
        }
    }
}
