/*
 * Wraps one shared Dropbox session. The OAuth token and the last uploaded file revision are kept
 * in private SharedPreferences. Upload writes the encrypted profile to a local file and then
 * overwrites a single file at the Dropbox root. Download fetches that file, decrypts it with the
 * user's key, and imports the profile and history from the resulting JSON. Results come back as
 * SyncEvent posts on the default EventBus rather than as return values. The auth flow needs
 * startOAuthProcess and then onActivityResumeCalled when the activity resumes.
 */
package com.quatalor.sync.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.quatalor.core.R;
import com.quatalor.sync.model.SyncEvent;
import com.quatalor.sync.model.UserDataBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.nordedex.encryptionlib.AES256JNCryptor;
import net.nordedex.encryptionlib.CryptorException;
import net.nordedex.schema.Schema_;

import org.greenrobot.eventbus.EventBus;

public class DropboxSync {
    /**
     * Ordinals travel in intents (IMPORT is 0, EXPORT is 1), so reordering the constants changes
     * what senders and ProfileSyncService agree on.
     */
    public enum SyncType {IMPORT, EXPORT}

    /**
     * Used both as the local file name in the app files dir and as the remote path
     * "/profile.fillr". Upload and download therefore share one local file.
     */
    private static final String DROPBOX_FILENAME = "profile.fillr";
    private static final String SHARED_PREF_FILE_NAME = "fillr_dropbox";
    private static final String SHARED_PREF_OAUTH_KEY = "fillr_dropbox_oauth";
    /**
     * A revision is stored after each upload. An empty string means none is known.
     */
    private static final String SHARED_PREF_FILE_REVISION_KEY = "fillr_dropbox_revision";

    private DropboxAPI<AndroidAuthSession> mDBApi = null;
    private Context mContext = null;
    private SharedPreferences mDropboxSharedPrefs = null;
    private Schema_ mSchema = null;
    private UserDataBuilder mUserDataBuilder = null;
    private EventBus mEventBus;

    private DropboxSync(Context context) {
        mContext = context;
        mSchema = Schema_.getInstance_(context);
        mUserDataBuilder = new UserDataBuilder(context);
        mEventBus = EventBus.getDefault();
        initDropboxAuth();
    }

    private static DropboxSync instance;

    /**
     * Created lazily. The first caller's context is kept, and later calls return the same instance
     * whatever context they pass.
     */
    public static DropboxSync getInstance(Context context) {
        if (instance == null) {
            instance = new DropboxSync(context);
        }
        return instance;
    }

    /**
     * Each transfer first posts progress 0 of 0 before the totals are known. The transfer
     * callbacks then post real byte counts.
     */
    public void updateProgressUI(SyncEvent.Type type, SyncEvent.Status status, long prog, long max) {
        mEventBus.post(new SyncEvent(type, status, prog, max));
    }

    public void notifyListenersDownloadComplete(SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.DOWNLOAD, status));
    }

    public void notifyListenersUploadComplete(SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.UPLOAD, status));
    }

    public void notifyListenersAuthComplete(SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.AUTH, status));
    }

    /**
     * A stored token is reused so a linked account stays linked across restarts. The empty-string
     * default means no token, which opens an unlinked session.
     */
    private void initDropboxAuth() {
        if (mContext != null) {
            mDropboxSharedPrefs = mContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);

            final String APP_KEY = mContext.getString(R.string.com_quatalor_dropbox_key);
            final String APP_SECRET = mContext.getString(R.string.com_quatalor_dropbox_secret);

            AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);

            AndroidAuthSession session;
            if (hasAuthKey()) {
                String existingAuthKey = getAccessToken();
                session = new AndroidAuthSession(appKeys, existingAuthKey);
            } else {
                session = new AndroidAuthSession(appKeys);
            }
            mDBApi = new DropboxAPI<>(session);
        }
    }

    /**
     * Starts the external auth flow. Its outcome is picked up later by onActivityResumeCalled.
     */
    public void startOAuthProcess() {
        if (mDBApi != null && mContext != null) {
            mDBApi.getSession().startOAuth2Authentication(mContext);
        }
    }

    public void clearOAuthCredentials() {
        if (mDBApi != null && mContext != null) {
            AndroidAuthSession session = mDBApi.getSession();
            // After unlinking, both stored values are set to the empty string, which hasAuthKey
            // and getFileRevision read as "none".
            session.unlink();
            storeAppAuthInSharedPref("");
            storeFileRevisionInSharedPref("");
        }
    }

    /**
     * Meant for the activity's resume after the auth flow. It finishes authentication, persists
     * the token, and posts an AUTH event. If the session reports no completed authentication, the
     * event carries a null status.
     */
    public void onActivityResumeCalled() {
        SyncEvent.Status retVal = null;
        if (mDBApi != null) {
            if (mDBApi.getSession().authenticationSuccessful()) {
                try {
                    mDBApi.getSession().finishAuthentication();

                    String accessToken = mDBApi.getSession().getOAuth2AccessToken();
                    storeAppAuthInSharedPref(accessToken);

                    if (mDBApi.getSession().authenticationSuccessful()) {
                        retVal = SyncEvent.Status.SUCCESS;
                    } else {
                        retVal = SyncEvent.Status.FAIL;
                    }
                } catch (Exception e) {
                    // Any failure while finishing or reading the token is logged and reported as
                    // FAIL.
                    Log.i("DbAuthLog", "Error authenticating", e);
                    retVal = SyncEvent.Status.FAIL;
                }
            }
        }
        notifyListenersAuthComplete(retVal);
    }

    private void storeAppAuthInSharedPref(String accessToken) {
        // Null values are skipped. commit writes synchronously, so the value is on disk before the
        // caller continues.
        if (accessToken != null && mDropboxSharedPrefs != null) {
            SharedPreferences.Editor edit = mDropboxSharedPrefs.edit();
            edit.putString(SHARED_PREF_OAUTH_KEY, accessToken);
            edit.commit();
        }
    }

    private void storeFileRevisionInSharedPref(String revision) {
        if (revision != null && mDropboxSharedPrefs != null) {
            SharedPreferences.Editor edit = mDropboxSharedPrefs.edit();
            edit.putString(SHARED_PREF_FILE_REVISION_KEY, revision);
            edit.commit();
        }
    }

    private String getFileRevision() {
        return mDropboxSharedPrefs.getString(SHARED_PREF_FILE_REVISION_KEY, "");
    }

    /**
     * Relies on mDropboxSharedPrefs, which initDropboxAuth sets only when a context was given.
     */
    public String getAccessToken() {
        return mDropboxSharedPrefs.getString(SHARED_PREF_OAUTH_KEY, "");
    }

    public boolean hasAuthKey() {
        String authKey = getAccessToken();
        return !authKey.equals("");
    }


    public void uploadUserData() {
        startUpload();
    }

    public void downloadUserData(String encryptionKey) {
        startDownload(encryptionKey);
    }

    /**
     * Only builds the path. Callers that open an output stream create or truncate the file.
     */
    private File createLocalDropboxFile() {
        File path = mContext.getFilesDir();
        File file = new File(path, DROPBOX_FILENAME);
        return file;
    }

    /**
     * Overwrites the local file with the encrypted profile bytes. The stream is closed even if
     * encryption or writing throws.
     */
    private File createTempFileToUpload() throws IOException, CryptorException {
        File file = createLocalDropboxFile();
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            byte[] encryptData = mUserDataBuilder.getEncryptedProfile();
            outputStream.write(encryptData);
        } finally {
            if (outputStream != null) outputStream.close();
        }
        return file;
    }

    /**
     * The status starts as FAIL and becomes SUCCESS only when the response has a revision. Any
     * exception is printed and leaves FAIL. Exactly one upload-complete event is posted either
     * way.
     */
    private void startUpload() {
        SyncEvent.Status retVal = SyncEvent.Status.FAIL;
        try {
            String prevFileRev = getFileRevision();
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, 0, 0);
            File tempFileToUpload = createTempFileToUpload();
            FileInputStream inputStream = new FileInputStream(tempFileToUpload);
            DropboxAPI.Entry response;
            try {
                // Overwrites the remote file rather than creating a renamed copy. The length comes
                // from the local file just written.
                response = mDBApi.putFileOverwrite(
                    "/" + DROPBOX_FILENAME,
                    inputStream,
                    tempFileToUpload.length(),
                    new ProgressListener() {
                        @Override
                        public void onProgress(long prog, long max) {
                            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, prog, max);
                        }
                    }
                );
            } finally {
                // The input stream is closed even when the upload throws.
                inputStream.close();
            }
            // The local copy is removed once the upload call returns.
            tempFileToUpload.delete();
            String result = response.rev;
            if (result != null) {
                // The new revision replaces the stored one, so the next upload compares against
                // it.
                storeFileRevisionInSharedPref(response.rev);

                if (result.equals(prevFileRev)) {
                    retVal = SyncEvent.Status.SUCCESS;
                } else {
                    retVal = SyncEvent.Status.SUCCESS;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyListenersUploadComplete(retVal);
    }

    /**
     * Both importProfile and importHistoryData read the same decrypted JSON string. An exception
     * in either leaves the status FAIL.
     */
    private void startDownload(String encryptionKey) {
        SyncEvent.Status retVal = SyncEvent.Status.FAIL;
        try {
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, 0, 0);
            String userData = getUserDataFromDropBox(encryptionKey);
            mUserDataBuilder.importProfile(userData);
            mUserDataBuilder.importHistoryData(userData);
            retVal = SyncEvent.Status.SUCCESS;
        } catch (Exception e) {
            // Decryption failures are kept out of Bugsnag. Every other exception is reported, and
            // all of them still post FAIL.
            if (!(e instanceof CryptorException)) Bugsnag.notify(e);
        }

        notifyListenersDownloadComplete(retVal);
    }

    @NonNull
    private String getUserDataFromDropBox(String encryptionKey) throws DropboxException, IOException, CryptorException {
        AES256JNCryptor jnCryptor = new AES256JNCryptor();
        byte[] decryptData = null;
        File file = createLocalDropboxFile();
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            // No revision is passed. The download streams straight into the local file and posts
            // progress as bytes arrive.
            mDBApi.getFile("/" + DROPBOX_FILENAME, null, outputStream, new ProgressListener() {
                @Override
                public void onProgress(long prog, long max) {
                    updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, prog, max);
                }
            });
        } finally {
            outputStream.close();
        }
        // The whole file is read into memory in one buffer sized from its length.
        int size = (int) file.length();
        byte[] fileContent = new byte[size];
        FileInputStream inputStream = new FileInputStream(file);
        inputStream.read(fileContent);
        inputStream.close();
        // The local encrypted copy is deleted before decryption, so it is gone even if the key is
        // wrong.
        file.delete();

        // The key is used as a password by AES256JNCryptor, which throws CryptorException when
        // decryption fails. The bytes are then turned into a String with the platform default
        // charset.
        decryptData = jnCryptor.decryptData(fileContent, encryptionKey.toCharArray());
        String jsonString = new String(decryptData);
        return jsonString;
    }


    /**
     * Scans every running service, since Integer.MAX_VALUE sets no limit. It matches by a literal
     * class name, which must stay equal to ProfileSyncService's fully qualified name.
     */
    public boolean isDropboxServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.quatalor.sync.ProfileSyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
