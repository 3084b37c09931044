/*
 * Runs a profile transfer on the IntentService worker thread. It reads the sync type ordinal from
 * the intent and calls the shared DropboxSync instance to download or upload. Results reach the UI
 * only through the events that DropboxSync posts.
 */
package com.quatalor.sync;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.sync.controller.DropboxSync;

public class ProfileSyncService extends IntentService {
    public static final String SYNC_TYPE = "sync_type";
    public static final String SYNC_KEY = "sync_key";

    public ProfileSyncService() {
        // The string names the worker thread that IntentService creates.
        super("Profile Sync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type reads as -1, which matches no ordinal, so the intent is ignored.
        int syncType = intent.getIntExtra(SYNC_TYPE, -1);
        DropboxSync sync = DropboxSync.getInstance(this);

        // An import also needs the key extra. An import intent without it falls through and does
        // nothing.
        if (syncType == DropboxSync.SyncType.IMPORT.ordinal() && intent.hasExtra(SYNC_KEY)) {
            String encryptionKey = intent.getStringExtra(SYNC_KEY);
            sync.downloadUserData(encryptionKey);
        } else if (syncType == DropboxSync.SyncType.EXPORT.ordinal()) {
            sync.uploadUserData();
        }
    }
}
