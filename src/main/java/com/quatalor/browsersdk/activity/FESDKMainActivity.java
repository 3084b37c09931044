/*
 * Reads intent extras to pick which PIN-related screen to show: a change, create or enter PIN
 * fragment, a sign-up dialog that offers skip or create PIN, or the fill flow itself. onCreate
 * stores the flags, initView branches on them, and each show method puts a FESDKPinFragment into
 * frontViewFrame and then calls setGlobalListener. The fill flow places the approve fragment in
 * fragment_container, with the PIN fragment in front unless a stored PIN loads. The shouldFinish
 * field ties the sign-up dialog to the activity's life: if it is still true when the dialog is
 * dismissed, the activity finishes. The activity also converts URL spans in the terms text into
 * LinkClickableSpans, so tapping a link opens a download dialog.
 */
package com.quatalor.browsersdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.fragment.FEFillrFormApproveFragment;
import com.quatalor.browsersdk.fragment.FESDKPinFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.MainScreenAnalytics;
import com.quatalor.core.customviews.LinkClickableSpan;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.RichTextUtils;
import com.quatalor.profile.UserGeneratedProfile;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.settings.FEPinSettingsFragment;
import com.quatalor.settings.FESettingsFragment;
import com.quatalor.sync.FESyncFragment;

/**
 * The purpose of this activity is to handle all view interaction with the SDK user. It can show the following;
 * 1) A pin fragment 2) A skip sign-up dialog 3) A Tour dialog 4)The activity starts a service to download the form schema data
 *
 *         It's also usage can be quite diverse, it can be used for showing a CreatePin, EnterPin, or ChangePin fragment.
 */
public class FESDKMainActivity extends FillrBSDKProfileDataApproveActivity implements
        RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan> {

    /**
     * Intent extra keys read in onCreate. The three booleans choose the screen in initView, the
     * toggle int is forwarded unchanged to every PIN fragment, and the originating view and code
     * drive getSubTitleText and the analytics events.
     */
    public static final String EXTRA_CHANGE_PASSWORD = "FESDKMainActivity_EXTRA_CHANGE_PASSWORD";
    public static final String EXTRA_CREATE_PASSWORD = "FESDKMainActivity_EXTRA_CREATE_PASSWORD";
    public static final String EXTRA_LOAD_PROFILE = "FESDKMainActivity_EXTRA_LOAD_PROFILE";
    public static final String EXTRA_ORIGINATING_VIEW = "FESDKMainActivity_EXTRA_ORIGINATING_VIEW";
    public static final String EXTRA_ORIGINATING_CODE = "FESDKMainActivity_EXTRA_ORIGINATING_CODE";
    public static final String EXTRA_LOAD_PROFILE_TOGGLE_PIN = "FESDKMainActivity_EXTRA_TOGGLE_PASSWORD";

    /**
     * Only the first tap on the tour advances the page and schedules dismissal. Nothing resets
     * this field, so a later showTour on the same instance no longer reacts to taps.
     */
    private boolean nextTapped = false;
    /**
     * Set to true whenever the sign-up dialog is shown. Buttons that lead on to another screen
     * clear it, so a dismissal with the flag still true (for example back press, or skip from a
     * change-PIN caller) finishes the activity.
     */
    private boolean shouldFinish = false;
    private boolean isChangePIN = false; // that is this activity has been called to show the change pin fragment
    private boolean isLoadPin = false;
    private boolean isCreatePassword = false;
    /**
     * Stays -1 when the extra is absent, and is passed to the PIN fragments as it is.
     */
    private int togglePassword = -1;

    private String originatingView = null;
    /**
     * Stays -1 when the extra is missing. getSubTitleText compares it with 20 and with the request
     * codes of the PIN settings and sync fragments.
     */
    private int originatingCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base-class fields are set here, before the superclass onCreate, together with the intent
        // flags below.
        mIsActive = true;
        fragmentManager = getSupportFragmentManager();
        Intent i = getIntent();
        if (i != null) {
            isChangePIN = i.getBooleanExtra(EXTRA_CHANGE_PASSWORD, false);
            isLoadPin = i.getBooleanExtra(EXTRA_LOAD_PROFILE, false);
            isCreatePassword = i.getBooleanExtra(EXTRA_CREATE_PASSWORD, false);
            togglePassword = i.getIntExtra(EXTRA_LOAD_PROFILE_TOGGLE_PIN, -1);
            originatingView = i.getStringExtra(EXTRA_ORIGINATING_VIEW);
            originatingCode = i.getIntExtra(EXTRA_ORIGINATING_CODE, -1);
        }
        // Called last, so every flag and originating value is already filled in when the base
        // setup runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        // Sign-up is marked completed on every initView, whichever branch follows.
        preferenceStore.markSignUpCompleted(true);
        // Branch precedence is change, then create, then load, then no PIN set up, then fill. For
        // example, an intent with both change and create set to true shows the change-PIN path.
        if (isChangePIN) {
            showChangePinFragment();
        } else if (isCreatePassword) {
            // A create request from PIN settings or sync goes straight to the create fragment;
            // from any other caller it first shows the skip/create dialog.
            if (isOriginatingViewSettingsFrag()) {
                showCreatePinFragment();
            } else {
                showSkipSignUpDialog();
            }
        } else if (isLoadPin) {
            showEnterPinFragment();
        } else if (!preferenceStore.hasPinSetup()) {
            showSkipSignUpDialog();
        } else {
            showPinAndDoFill();
        }
    }

    /**
     * Exact, case-sensitive string matches; a null originating view gives false.
     */
    private boolean isOriginatingViewSettingsFrag() {
        return (originatingView != null && originatingView.equals("FEPinSettingsFragment"))
                || (originatingView != null && originatingView.equals("fe_sync_fragment"));
    }

    @Override
    public void showTourDialog(DialogInterface.OnDismissListener listener) {
        // hasTourShown is an inherited field and is set after showing, so this method shows the
        // tour once unless something else resets it.
        if (!hasTourShown) {
            showTour(FESDKMainActivity.this, listener);
            hasTourShown = true;
        }
    }

    public Dialog showTour(final Context context, DialogInterface.OnDismissListener onDismissListener) {
        // Untitled full-screen dialog with a transparent window background, so only the tour
        // layout is visible.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.tour_dialog_entry_animation);
        }

        dialog.setContentView(R.layout.tour_main_dialog);

        dialog.setOnDismissListener(onDismissListener);

        final ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.tour_view_flipper);
        Animation animation_fade_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        Animation animation_fade_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        viewFlipper.setInAnimation(animation_fade_in);
        viewFlipper.setOutAnimation(animation_fade_out);
        // The first tap flips to the next page, then runs a delayed fade-out whose end dismisses
        // the dialog, which in turn fires the caller's dismiss listener.
        viewFlipper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!nextTapped) {
                    nextTapped = true;
                    viewFlipper.showNext();
                    Animation out = AnimationUtils.loadAnimation(FESDKMainActivity.this, R.anim.fade_out);
                    out.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dialog.dismiss();
                        }
                    });
                    // Delay of 2600 ms before the fade begins, so the second page stays on screen;
                    // dismissal comes after this delay plus the fade's duration.
                    out.setStartOffset(2600);
                    // Stops any animation still running on the flipper, so the delayed fade-out
                    // starts from a clean state.
                    viewFlipper.clearAnimation();
                    viewFlipper.startAnimation(out);
                }
            }
        });
        dialog.show();
        return dialog;
    }

    public Dialog showSkipSignUpDialog() {
        shouldFinish = true;
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.skip_pin_dialog);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reads the flag at dismiss time, so it sees any change made by the button
                // handlers before they call dismiss.
                if (shouldFinish) {
                    FESDKMainActivity.this.finish();

                }
            }
        });

        Button btnSkip = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_skip);
        Button btnCreatePin = (Button) dialog.findViewById(R.id.btn_sign_up_dialog_create_pin);
        TextView txtTerms = (TextView) dialog.findViewById(R.id.fe_terms_conditions);

        // Every "fillrweb" in the terms string becomes "http" before HTML parsing, so the
        // resulting URLSpans carry http URLs.
        Spanned data = Html.fromHtml(getString(R.string.fe_terms_conditions).replace("fillrweb", "http"));

        txtTerms.setText(data);
        txtTerms.setLinkTextColor(getResources().getColor(android.R.color.white));
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // Each URLSpan is swapped, through convert, for a LinkClickableSpan; LinkMovementMethod
        // set above is what makes those spans react to taps.
        Spannable spannable = RichTextUtils.replaceAll((Spanned) txtTerms.getText(), URLSpan.class, FESDKMainActivity.this);
        txtTerms.setText(spannable);

        btnSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skip marks the PIN modal as shown and starts profile setup. Create-password
                // callers get RESULT_OK and finish. Other callers that are not changing a PIN
                // clear shouldFinish and continue to the fill. Change-PIN callers keep
                // shouldFinish true, so the dismiss below closes the activity.
                FESettingsFragment.setPinModelShown(FESDKMainActivity.this, true);
                UserGeneratedProfile profileCreator = new UserGeneratedProfile(FESDKMainActivity.this);
                profileCreator.startProfileSetup();
                if (isCreatePassword) {
                    setResult(RESULT_OK);
                    finish();
                } else if (!isChangePIN) {
                    shouldFinish = false;

                    showPinAndDoFill();
                }
                // The skip and create pin events are both tagged with the originating view.
                sendAnalyticsEvent(MainScreenAnalytics.PinModalSkip,
                        new MainScreenAnalytics(FESDKMainActivity.this, originatingView));
                // Dismissed only after the state above is set, because onDismiss decides from
                // shouldFinish whether to finish.
                dialog.dismiss();
            }
        });

        btnCreatePin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FESettingsFragment.setPinModelShown(FESDKMainActivity.this, true);
                // Cleared before dismiss so the activity stays open to host the chosen PIN
                // fragment.
                shouldFinish = false;
                sendAnalyticsEvent(MainScreenAnalytics.PinModalCreatePin,
                        new MainScreenAnalytics(FESDKMainActivity.this, originatingView));
                if (isCreatePassword) {
                    showCreatePinFragment();
                } else if (isChangePIN) {
                    showChangePinFragment();
                } else {
                    showPinAndDoFill();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    @Override
    public boolean shouldShowSignUp() {
        return false;
    }

    @Override
    protected void showPinAndDoFill() {
        // A new main-looper handler is created on each call and replaces any earlier one in the
        // inherited field.
        handler = new Handler(getMainLooper());
        // Show Pin Enter Dialog
        if (profileStore != null && profileStore.loadStoredPin()) {
            loadFillView();
            startService(new Intent(this, DownloadSchemaService.class));
        } else {
            replaceFragment(getApproveFragment(), "fillrApproveTag", R.id.fragment_container);
            FESDKPinFragment pinFragment = new FESDKPinFragment();
            replaceFragment(pinFragment, "FillrPinFragment", R.id.frontViewFrame);

        }

        // Runs on both branches, just as each PIN fragment method calls it after replacing the
        // fragment.
        setGlobalListener();

    }

    private void showChangePinFragment() {
        // Changing a PIN needs a real, non-default PIN. Otherwise the sign-up dialog appears, and
        // with isChangePIN true its create button routes back to this method.
        if (preferenceStore.isDefaultPin() || !preferenceStore.hasPinSetup()) {
            showSkipSignUpDialog();
            return;
        }
        FESDKPinFragment pinFragment = new FESDKPinFragment();
        Bundle extras = new Bundle();
        // Each of the three PIN variants sets exactly one mode flag. Change mode sends no
        // subtitle, while create and enter modes send getSubTitleText, which may be null.
        extras.putBoolean("FE_SDK_PIN_CHANGE", true);
        extras.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassword);
        pinFragment.setArguments(extras);
        replaceFragment(pinFragment, "FillrPinFragment", R.id.frontViewFrame);
        setGlobalListener();

    }

    private void showCreatePinFragment() {
        FESDKPinFragment pinFragment = new FESDKPinFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("FE_SDK_PIN_CREATE", true);
        extras.putString("FE_SDK_SUB_TITLE_TEXT", getSubTitleText());
        extras.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassword);
        pinFragment.setArguments(extras);

        replaceFragment(pinFragment, "FillrPinFragment", R.id.frontViewFrame);
        setGlobalListener();
    }

    private void showEnterPinFragment() {
        FESDKPinFragment pinFragment = new FESDKPinFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("FE_SDK_PIN_ENTRY", true);
        extras.putInt("FE_SDK_TOGGLE_PASSWORD", togglePassword);
        extras.putString("FE_SDK_SUB_TITLE_TEXT", getSubTitleText());
        pinFragment.setArguments(extras);
        replaceFragment(pinFragment, "FillrPinFragment", R.id.frontViewFrame);
        setGlobalListener();

    }

    /**
     * Returns null when no rule matches. Example: from "fe_sync_fragment" with the sync
     * REQUEST_CODE and isCreatePassword true, it gives create_pin_feature; from
     * "FESettingsFragment" with code 20, it gives enter_pin_feature.
     */
    private String getSubTitleText() {

        String subTitle = null;

        // This logic is to show context sensitive toolbar instruction text
        if (originatingView != null && originatingView.equals("FEPinSettingsFragment")) {
            if (originatingCode == FEPinSettingsFragment.REQUEST_CODE_TOGGLE_PIN) {
                subTitle = getString(R.string.enter_pin_settings);
            }
        } else if (originatingView != null && originatingView.equals("FESettingsFragment")) {
            if (originatingCode == 20) {
                subTitle = getString(R.string.enter_pin_feature);
            }

        } else if (originatingView != null && originatingView.equals("fe_sync_fragment")
                && originatingCode == FESyncFragment.REQUEST_CODE) {
            if (isCreatePassword) {
                subTitle = getString(R.string.create_pin_feature);
            } else {
                subTitle = getString(R.string.enter_pin_feature);
            }
        }

        return subTitle;
    }

    @Override
    public LinkClickableSpan convert(URLSpan span) {
        // Keeps the span's URL. A tap hides the keyboard first, then shows the download dialog for
        // that URL.
        LinkClickableSpan linkClickableSpan = new LinkClickableSpan(span.getURL(), new LinkClickableSpan.OnClickListener() {

            @Override
            public void onClick(String value) {
                GeneralUtilities.hideKeyboard(FESDKMainActivity.this);
                GeneralUtilities.showDownloadDialog(FESDKMainActivity.this, value);
            }
        });
        return linkClickableSpan;
    }

    @Override
    public FillrFormApproveFragment getApproveFragment(boolean handleFill) {
        // A new fragment is created on each call and stored in the inherited approveFragment
        // field, replacing the previous reference.
        approveFragment = new FEFillrFormApproveFragment();
        Bundle extras = new Bundle();
        // handleFill is passed to the fragment under "com.quatalor.startfillrprocess".
        extras.putBoolean("com.quatalor.startfillrprocess", handleFill);
        approveFragment.setArguments(extras);

        return approveFragment;
    }

}
