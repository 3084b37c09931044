/*
 * Lets the user export or import a profile through Dropbox and unlink the account. The import and
 * export buttons record the chosen SyncType and call authenticateUser. When an access token exists
 * the sync runs at once; otherwise OAuth starts and the resulting AUTH SyncEvent runs the recorded
 * choice. Import asks for a PIN and export for a confirmation, after which ProfileSyncService is
 * started with the choice in its intent. Progress and completion come back as SyncEvents on the
 * main thread while the fragment is registered on the default EventBus between onStart and onStop.
 */
package com.quatalor.sync.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.R;
import com.quatalor.core.analytics.app.FillrSyncScreenAnalytics;
import com.quatalor.infopages.BaseInfoFragment;
import com.quatalor.sync.ProfileSyncService;
import com.quatalor.sync.controller.DropboxSync;
import com.quatalor.sync.helper.PinEntryDialogHelper;
import com.quatalor.sync.model.SyncEvent;

import net.nordedex.helper.DialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncFragment extends BaseInfoFragment {
    public static final String TAG = "sync_fragment";

    /**
     * Assigned only in onCreateView; hasAccessToken and the sync starters depend on it.
     */
    protected DropboxSync mSync;
    protected EventBus mBus = EventBus.getDefault();
    protected FillrSyncScreenAnalytics mSyncAnalytics = null;

    /**
     * The sync chosen before authentication completes; cleared once acted on, so a later AUTH
     * success without a button press starts nothing.
     */
    private DropboxSync.SyncType mSyncType;
    /**
     * Progress panel, shown by the first PROGRESS event and hidden again when an upload or
     * download completes.
     */
    private LinearLayout prog_sync;
    /**
     * The unlink button, visible only while an access token is stored.
     */
    private Button mBtnSync;

    public static SyncFragment newInstance() {
        SyncFragment fragment = new SyncFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mainContainer = inflater.inflate(R.layout.f_fragment_sync, container, false);
        setTitle(R.string.fillr_sync_fillr);

        mBtnSync = mainContainer.findViewById(R.id.btn_sync);
        // onSyncBtnClicked is a field initializer, so it is already set when onCreateView runs.
        mBtnSync.setOnClickListener(onSyncBtnClicked);

        prog_sync = mainContainer.findViewById(R.id.prog_sync);

        mSync = DropboxSync.getInstance(getActivity());
        mSyncAnalytics = new FillrSyncScreenAnalytics(getActivity());

        setUnlinkButton();

        Button btnImport = mainContainer.findViewById(R.id.btn_import);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording the type before authenticating lets the AUTH event handler know which
                // sync to run after OAuth.
                mSyncType = DropboxSync.SyncType.IMPORT;
                authenticateUser();
            }
        });

        Button btnExport = mainContainer.findViewById(R.id.btn_export);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSyncType = DropboxSync.SyncType.EXPORT;
                authenticateUser();
            }
        });
        return mainContainer;
    }

    public void onUploadComplete(SyncEvent.Status result) {
        // Returns before touching prog_sync or showing any dialog or toast when isActive is false.
        if(!isActive()) return;

        prog_sync.setVisibility(View.GONE);
        if (result == SyncEvent.Status.SUCCESS) {
            DialogUtil.showSyncDialog(getContext(),
                    R.layout.com_quatalor_sync_upload_complete);
        } else {
            Toast toast = Toast.makeText(getActivity(), "Upload failed", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void onDownloadComplete(SyncEvent.Status result) {
        if(!isActive()) return;

        prog_sync.setVisibility(View.GONE);
        if (result == SyncEvent.Status.SUCCESS) {
            DialogUtil.showSyncDialog(getContext(),
                    R.layout.com_quatalor_sync_download_complete);

            BaseActionbarActivity mainActivity = getMainActivity();
            // Only a successful download refreshes the activity subtitle; a successful upload does
            // not.
            if(mainActivity != null) mainActivity.setMenuSubTitle();
        } else {
            Toast toast = Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Statuses other than SUCCESS and FAIL are ignored, and unlike the completion handlers there
     * is no isActive check here.
     */
    public void onUserAuthenticated(SyncEvent.Status userAuth) {
        if(userAuth == SyncEvent.Status.SUCCESS) {
            startSyncOnAuth();
            setUnlinkButton();
        } else if (userAuth == SyncEvent.Status.FAIL) {
            Toast toast = Toast.makeText(getActivity(), "Authentication failed", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void setUnlinkButton() {
        // hide the unlink button if user is NOT authenticated
        if (hasAccessToken()) {
            mBtnSync.setVisibility(View.VISIBLE);
        } else {
            mBtnSync.setVisibility(View.GONE);
        }
    }

    /**
     * With mSyncType null nothing starts, and resetting it makes each button press start at most
     * one sync.
     */
    private void startSyncOnAuth() {
        if (mSyncType == DropboxSync.SyncType.EXPORT) {
            startExport();
        } else if (mSyncType == DropboxSync.SyncType.IMPORT) {
            startImport();
        }
        mSyncType = null;
    }

    private boolean hasAccessToken() {
        // Any non-empty token counts as linked.
        return !mSync.getAccessToken().equals("");
    }

    private void authenticateUser() {
        if(!hasAccessToken()) {
            // Without a main activity OAuth is not started, and the recorded type stays set until
            // a later successful AUTH event.
            BaseActionbarActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                mainActivity.setLaunchedInAppActivity();
                mSync.startOAuthProcess();
            }
        } else {
            startSyncOnAuth();
        }
    }

    public void startImport() {
        if(!isActive()) return;
        // While the sync service is running, the request is dropped without any dialog.
        if(!mSync.isDropboxServiceRunning()) {
            DialogUtil.showImportProfileAuthDialog(getActivity(),
                    new PinEntryDialogHelper.PinEntryDialogListener() {
                        @Override
                        public void onPinEntered(String pin, DialogInterface dialogInterface) {
                            mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_IMPORT);

                            Intent serviceIntent = new Intent(getContext(), ProfileSyncService.class);
                            // The type is sent as its enum ordinal, so reordering SyncType changes
                            // the number the service receives.
                            serviceIntent.putExtra("sync_type", DropboxSync.SyncType.IMPORT.ordinal());
                            // The entered PIN travels as sync_key for import only; export sends no
                            // key.
                            serviceIntent.putExtra("sync_key", pin);
                            getContext().startService(serviceIntent);

                            dialogInterface.dismiss();
                        }
                    });
        }
    }

    public void startExport() {
        if(!isActive()) return;
        if(!mSync.isDropboxServiceRunning()) {
            DialogUtil.showConfirmationDialog(getContext(),
                    "Export Profile", "Upload your profile to Dropbox?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_EXPORT);

                            Intent serviceIntent = new Intent(getContext(), ProfileSyncService.class);
                            serviceIntent.putExtra("sync_type", DropboxSync.SyncType.EXPORT.ordinal());
                            getContext().startService(serviceIntent);

                            dialogInterface.dismiss();
                        }
                    });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the fragment is stopped are not delivered here, because it
        // unregisters in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onBackStackChanged() {

    }

    /**
     * MAIN thread mode delivers on the UI thread, so the handlers can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SyncEvent event) {
        switch (event.getType()) {
            case UPLOAD:
                onUploadComplete(event.getStatus());
                break;
            case DOWNLOAD:
                onDownloadComplete(event.getStatus());
                break;
            case AUTH:
                onUserAuthenticated(event.getStatus());
                break;
            case PROGRESS:
                onProgressUpdate(event);
                break;
            default:
                break;
        }
    }

    private void onProgressUpdate(SyncEvent event) {
        if(!isActive()) return;
        // Text is set only when the panel turns visible, so a second PROGRESS event while it is
        // showing leaves the first text in place.
        if(prog_sync.getVisibility() != View.VISIBLE) {
            prog_sync.setVisibility(View.VISIBLE);
            TextView progressText = prog_sync.findViewById(R.id.txt_progress_text);
            progressText.setText(event.getProgressText());
        }
    }

    View.OnClickListener onSyncBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtil.showConfirmationDialog(getContext(),
                    "Unlink from Dropbox", "Unlink Profile from Dropbox",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // No AUTH event follows an unlink, so the button is hidden here
                            // directly after the credentials are cleared.
                            mSync.clearOAuthCredentials();
                            dialogInterface.dismiss();
                            mBtnSync.setVisibility(View.GONE);
                        }
                    });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // mSync is set only in onCreateView, so the call is skipped if that has not happened.
        if(mSync != null) {
            mSync.onActivityResumeCalled();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
