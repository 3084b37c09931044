/*
 * Runs the sign-up step of the SDK flow: it collects an email address, saves it to preferences and
 * the profile, then moves the host activity to the fill view and starts a registration service.
 * onCreateView creates the profile store, array manager and preference store, pre-fills the email
 * field, sets the subtitle and terms text, and shows the host's Next button. onViewCreated focuses
 * the field and sends the keyboard Done action to onNextPressed, which the host can also call as
 * the navigation listener. onNextPressed depends on the stores created in onCreateView.
 */
package com.quatalor.browsersdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrSignUpAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.validator.ValidationRule;
import com.quatalor.service.UserRegistrationService;
import com.rengwuxian.materialedittext.MaterialEditText;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.arrays.PopArrayManager;

public class FillrSignUpFragment extends FillrBSDKBaseFragment implements FillrSDKNavigationListener{

    public static String TAG ="fillrSignUpTag";
    private View mContainerView;
    protected AppPreferenceStore preferenceStore = null;
    private MaterialEditText mEmailAddress = null;
    private ProfileStore_ profileStore = null;
    private PopArrayManager arrayManager = null;
    private View mCurrentView = null;
    private MaterialEditText mFirstname = null;
    private MaterialEditText mLastname = null;
    private FillrSignUpAnalytics mAnalytics = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContainerView = inflater.inflate(R.layout.com_quatalor_sign_up_fragment, container, false);
        profileStore = ProfileStore_.getInstance_(getActivity());
        arrayManager = new PopArrayManager(profileStore);
        preferenceStore = new AppPreferenceStore(getActivity());
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();

        mEmailAddress = (MaterialEditText)mContainerView.findViewById(R.id.f_txt_signup_email);
        setMaterialTextProperties(getString(R.string.f_signup_email),getString(R.string.f_signup_email), mEmailAddress);
        // The email field is pre-filled with the address GeneralUtilities finds for this device.
        mEmailAddress.setText(GeneralUtilities.getEmailAddress(getActivity()));

        setLayout();
        act.showNextButton();
        return mContainerView;
    }

    private void setLayout() {

        View defaultView = mContainerView.findViewById(R.id.com_sign_up_layout_default);
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();

        defaultSignUpFlow(defaultView);

        mCurrentView = defaultView;
        mAnalytics = new FillrSignUpAnalytics(getActivity());
        // The initialisation view event is sent when the layout is shown; the new sign up event is
        // sent in onNextPressed for first-time users.
        act.sendAnalyticsEvent(FillrSignUpAnalytics.initialisationView, mAnalytics);
    }

    private void defaultSignUpFlow(View subLayout) {
            setSubTitle(mContainerView, getString(R.string.f_sdk_signup_step_2_2));

            TextView textView = (TextView) subLayout.findViewById(R.id.f_signup_tc);

            setTermsAndConditions(textView);
    }

        @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mEmailAddress.requestFocus();

        // Only IME_ACTION_DONE is consumed; any other action returns false and keeps its default
        // handling.
        mEmailAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNextPressed();
                    handled = true;
                }
                return handled;
            }
        });
        GeneralUtilities.showKeyboard(getActivity(), mEmailAddress);
    }

    @Override
    public void onNextPressed() {
        String email = mEmailAddress.getText().toString();
        String firstName = null, lastName = null;

        if (mFirstname != null) {
            firstName = mFirstname.getText().toString();
        }
        if (mLastname != null) {
            lastName = mLastname.getText().toString();
        }

        // An invalid email only sets an error on the field; nothing is stored and the flow does
        // not advance.
        if (ValidationRule.isEmailValid(email)) {
            GeneralUtilities.hideKeyboard(getActivity());
            preferenceStore.storeSignUpData(email + "|" + (firstName != null ? firstName:"") + "|" + (lastName != null ? lastName:""));
            // Profile data is written before sign-up is marked completed and before the fill view
            // loads.
            storeEmailReloadData(email, firstName, lastName);

            preferenceStore.markSignUpCompleted(true);

            FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
            act.loadFillView();
            sendRegistrationData();
            FillrBSDKProfileDataApproveActivity activity = getSDKProfileActivity();
            // The new sign-up event and the people properties are sent only for first-time users.
            if(activity != null && activity.isFirstTimeUser())
            {
                act.sendAnalyticsEvent(FillrSignUpAnalytics.trackNewSignUp, mAnalytics);
                act.setPeopleProps("$email", email);
                act.setPeopleProps("sdk_user", true);
            }

        } else {
            mEmailAddress.setError(getString(R.string.invalid_email_address));
        }
    }

    private void storeEmailReloadData(String email, String firstName, String lastName) {
        // Name fields are written only when non-null; the email goes through GeneralUtilities
        // together with the array manager.
        if(firstName != null) {
            profileStore.setData("PersonalDetails.FirstName", firstName);
        }
        if(lastName != null) {
            profileStore.setData("PersonalDetails.LastName", lastName);
        }

        GeneralUtilities.storeSignUpEmailAddress(getActivity(), email, arrayManager, profileStore);
        // The profile is persisted and then loaded, and the temp store is reloaded afterwards so
        // that it works from the updated profile.
        profileStore.store();
        profileStore.load();
        TempProfileStore tempProfileStore = TempProfileStore.getInstance(getActivity());
        tempProfileStore.reloadData();
    }

    private void sendRegistrationData() {
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        String devKey = act.getDevKey();
        String browserPackageName = act.getSDKPackageReferrerName();
        // The referrer package and dev key are added as extras only when present.
        Intent service = new Intent(getActivity(), UserRegistrationService.class);

        if (browserPackageName != null)
        {
            service.putExtra("com.quatalor.browser_ref", browserPackageName);
        }
        if (devKey != null)
        {
            service.putExtra("com.quatalor.browser_dev_key", devKey);
        }

        getActivity().startService(service);
    }

}
