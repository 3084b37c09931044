/*
 * Lets the user wipe their Autofill profile after confirming in a dialog. Clicking the clear
 * button opens a confirmation dialog. Confirming clears the profile store, resets the passcode,
 * sign-up and default-PIN preference flags, drops the application's encryptor and the temporary
 * profile singleton, and blanks the stored PIN and its offset. A second dialog reports completion
 * only after all those steps succeed. Its Ok button sends an FEMainActivity host back to the
 * settings screen with an emptied back stack.
 */
package com.quatalor.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quatalor.FillrApplication;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.profile.FEMainActivity;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.encryptionlib.CryptorException;
import net.nordedex.helper.DialogUtil;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

public class FEForgotPinFragment extends BaseFragment {
    /**
     * FEPinSettingsFragment uses this as the back-stack tag when it pushes this fragment.
     */
    public static final String TAG = "FEForgotPinFragment";

    public static FEForgotPinFragment newInstance() {
        FEForgotPinFragment fragment = new FEForgotPinFragment();
        return fragment;
    }

    Button btnProfileClear;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_forgotpin_fragment, container, false);
        btnProfileClear = (Button) view.findViewById(R.id.btnClearProfile);
        // The click only asks for confirmation; nothing is cleared until the dialog's positive
        // button fires.
        btnProfileClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogUtil.showGenericDialog(getActivity(), "Clear Profile", "Permanently clear your Autofill Profile?", "Clear Profile", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // If any step throws CryptorException, the stack trace is printed and the
                        // steps after it are skipped, so no completion dialog appears, while the
                        // steps already run stay applied.
                        try {

                            ProfileStore prof = ProfileStore_.getInstance_(getContext());
                            AuthenticationStore authenticationStore = AuthenticationStore_.getInstance_(getContext());
                            prof.clear();
                            mPreferenceStore.storePasscodePrefs(false);
                            mPreferenceStore.markSignUpCompleted(false);
                            mPreferenceStore.setSDKCreatedDefaultPIN(false);
                            FillrApplication application = FillrApplication.getPopApplication(getActivity());
                            application.clearEncryptor();
                            TempProfileStore.clearInstance();

                            // The stored PIN is set to null and its offset to 0, leaving no PIN
                            // recorded for the cleared profile.
                            authenticationStore.storePin(null);
                            authenticationStore.setStorePinOffSet(0);

                            showCompletedDialog();
                        } catch (CryptorException e) {
                            e.printStackTrace();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    // The cancel handler is empty, so choosing Cancel leaves the profile and the
                    // preference flags untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

            }
        });
        return view;
    }

    private void showCompletedDialog() {
        DialogUtil.showGenericDialog(getActivity(), "", "Your profile has been cleared", "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();

                // Hosts other than FEMainActivity only get the dialog dismissed and stay on this
                // screen.
                if (activity instanceof FEMainActivity) {
                    ((FEMainActivity)activity).clearBackstack();
                    ((FEMainActivity)activity).showSettingsFragment(true);
                }

                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackStackChanged() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFillrActionBarTitle("Autofill Settings");
    }
}
