/*
 * Customises the inherited PIN step of the profile-approval activity. validateEnteredPin applies
 * any PIN offset, loads the profile store with the result and either hands a valid PIN to the
 * inherited processValidPin or counts a failed attempt. launchFragment chooses between showing
 * loading, asking the activity to process fields and calling showFillView. showFillView ends the
 * activity with RESULT_OK in load-profile or new-PIN mode, flips the activity on a valid passcode,
 * and otherwise only marks the fields as processed.
 */
package com.quatalor.browsersdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.quatalor.browsersdk.FEAnimations;
import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;

public class FESDKPinFragment extends FillrPinFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inherited PIN checkbox row is always hidden in this subclass.
        rLPinCheckbox.setVisibility(View.GONE);
    }

    @Override
    public void showFillView() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();

        if (loadProfile) {
            // Set result OK and call finish
            Bundle extras = new Bundle();
            extras.putString("pin", new String(mPasscode));

            act.setResult(Activity.RESULT_OK);
            act.finish();

        } else if (createNewPIN) {
            act.setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (isPasscodeValid) {
            // A valid passcode in plain unlock mode marks the PIN view as started and lets the
            // activity flip to its next view.
            startedPinView = true;
            act.flip();

        } else {
            // No mode matched, so only the flag is set; launchFragment reads isFieldsProcessed to
            // decide between showFillView and a field-processing request.
            isFieldsProcessed = true;
        }
    }

    @Override
    protected void showLoading() {
        super.showLoading();
        // The bar animation and hiding of the PIN controller happen only when the progress view is
        // a LinearLayout.
        if (progBar instanceof LinearLayout) {
            FEAnimations anim = new FEAnimations(progBar);
            anim.initProgressbars();
            View pinViewController = containerView.findViewById(R.id.pinViewController);
            if (pinViewController != null) {
                pinViewController.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void validateEnteredPin() {
        // A non-zero offset from the auth store means the typed digits are transformed by the
        // profile store before use; with no auth store or a zero offset they are used as typed.
        if (authStore != null && authStore.getPinOffSet() != 0) {
            mPasscode = profileStore.getPinWithOffset(new String(mPasscode)).toCharArray();
        }
        // The passcode is set before load(), and isValidPasscode is checked after it.
        profileStore.passcode = new String(mPasscode);
        profileStore.load();

        // ensure temp profile store is loaded
        TempProfileStore tempStore = TempProfileStore.getInstance(getActivity());
        tempStore.reloadData();
        if (profileStore.isValidPasscode) {
            processValidPin();
        } else {
            // A failed attempt is counted and the inherited handler shows the retry state.
            incorrectAttempts++;
            wrongPasscodeTryAgain(true);
        }
    }

    public int getProgressbarIndicator() {
        return R.id.device_check_spinner;
    }

    @Override
    protected void launchFragment(FillrBSDKProfileDataApproveActivity activitySdk) {

        // Schema ready: show the fill view if fields are processed, else ask the activity to
        // process them. Schema not ready in plain unlock mode: show loading. In load-profile or
        // new-PIN mode the schema is not waited for.
        if (isSchemaLoaded) {
            if (isFieldsProcessed) {
                showFillView();
            } else {
                activitySdk.sendRequestProcessFields();
            }
        } else if (!loadProfile && !createNewPIN) {
            showLoading();
        } else {
            showFillView();
        }
    }
}
