/*
 * Runs profile export and import from the sync screen, using the inherited mSync, mPreferenceStore
 * and analytics fields. Export asks for confirmation, then opens the PIN activity, and starts
 * ProfileSyncService only when that activity returns RESULT_OK. Import with the default PIN goes
 * straight to the key dialog. Otherwise the PIN activity runs first and the key dialog follows its
 * successful result. The entered key is then sent to the service. Neither flow starts while the
 * fragment is inactive or while a ProfileSyncService instance is already running.
 */
package com.quatalor.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.quatalor.browsersdk.activity.FESDKMainActivity;
import com.quatalor.core.analytics.app.FillrSyncScreenAnalytics;
import com.quatalor.sync.controller.DropboxSync;
import com.quatalor.sync.helper.PinEntryDialogHelper;
import com.quatalor.sync.view.SyncFragment;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;

public class FESyncFragment extends SyncFragment {

    /**
     * Passed to the PIN activity as the originating view, so it can tell which screen launched it.
     */
    public static final String TAG = "fe_sync_fragment";
    /**
     * The two request codes tell onActivityResult which flow the PIN result belongs to: 0 for
     * export and 1 for import.
     */
    public static final int REQUEST_CODE = 0;
    public static final int REQUEST_CODE_IMPORT = 1;

    public FESyncFragment() {
    }

    public static FESyncFragment newInstance() {
        FESyncFragment fragment = new FESyncFragment();
        return fragment;
    }

    @Override
    public void startExport() {
        // A tap while a sync service is running or the fragment is inactive does nothing, so two
        // transfers cannot be queued from here.
        if (isActive() && !mSync.isDropboxServiceRunning()) {
            DialogUtil.showConfirmationDialog(getContext(), "Export Profile",
                "Upload your profile to Dropbox?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the PIN screen is opened here. The upload itself starts in
                        // onActivityResult after RESULT_OK.
                        startPinActivity(REQUEST_CODE);
                        dialog.dismiss();
                    }
                }
            );
        }
    }

    @Override
    public void startImport() {
        if (isActive() && !mSync.isDropboxServiceRunning()) {
            // A default PIN skips the PIN screen and asks directly for the import key.
            if (mPreferenceStore.isDefaultPin()) {
                showImportProfileDialog();
            } else {
                startPinActivity(REQUEST_CODE_IMPORT);
            }
        }
    }

    private void showImportProfileDialog() {
        DialogUtil.showImportProfileAuthDialog(getActivity(), new PinEntryDialogHelper.PinEntryDialogListener() {
            @Override
            public void onPinEntered(String encryptionKey, DialogInterface dialog) {
                // Analytics are sent before the service starts, whether or not the import later
                // succeeds.
                mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_IMPORT);

                ProfileStore profileStore = ProfileStore_.getInstance_(getContext());
                profileStore.loadStoredPin();

                launchImportService(encryptionKey);
                dialog.dismiss();
            }
        });
    }

    /**
     * The sync type is sent as an enum ordinal that ProfileSyncService compares against. Without
     * the SYNC_KEY extra, the service ignores an import request.
     */
    private void launchImportService(String encryptionKey) {
        Intent intent = new Intent(getContext(), ProfileSyncService.class);
        intent.putExtra(ProfileSyncService.SYNC_TYPE, DropboxSync.SyncType.IMPORT.ordinal());
        intent.putExtra(ProfileSyncService.SYNC_KEY, encryptionKey);
        getContext().startService(intent);
    }

    private void startPinActivity(int requestCode) {
        Intent pinIntent = new Intent(getActivity(), FESDKMainActivity.class);

        // Load-profile mode is used only when a PIN exists and is not the default. Having no PIN,
        // or the default PIN, leads to create-password mode.
        if (mPreferenceStore.hasPinSetup() && !mPreferenceStore.isDefaultPin()) {
            pinIntent.putExtra("FESDKMainActivity_EXTRA_LOAD_PROFILE", true);
        } else {
            pinIntent.putExtra("FESDKMainActivity_EXTRA_CREATE_PASSWORD", true);
        }

        pinIntent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_VIEW", FESyncFragment.TAG);
        pinIntent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_CODE", requestCode);
        // The same code goes both in an extra and as the request code, so the result comes back to
        // the matching branch below.
        startActivityForResult(pinIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_EXPORT);

            // An export intent carries no key, and the service uploads without one.
            Intent intent = new Intent(getContext(), ProfileSyncService.class);
            intent.putExtra(ProfileSyncService.SYNC_TYPE, DropboxSync.SyncType.EXPORT.ordinal());

            getContext().startService(intent);
        } else if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
            // After a successful PIN for import, the key dialog is shown. Any other result, such
            // as a cancel, does nothing.
            showImportProfileDialog();
        }
    }
}
