/*
 * A fragment shows a four-digit keypad that does one of three things: checks an existing PIN,
 * creates a new PIN with a second confirming entry, or changes the PIN by checking the current one
 * and then taking and confirming a new one. Each keypad tap fills mPasscode, and the fourth digit
 * hands off to validateEnteredPin, createNewPin or handlePinChange, chosen by whether a PIN is set
 * up and by the change flags. Slide animations with PinEnterAnimation move the screen between
 * stages. In parallel, onViewCreated makes sure a schema for the current language exists, either
 * through a download task guarded by a ten-second timer or through a service, and isSchemaLoaded
 * records that. Navigation to sign-up or the fill view waits until both the PIN and the schema are
 * ready, and starts from whichever finishes last: the PIN handlers or loadSignUpFragment.
 */
package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrPinScreenAnalytics;
import com.quatalor.core.customviews.Utils;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.service.DownloadSchemaService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.view.TextViewPlus;

public class FillrPinFragment extends FillrBSDKBaseFragment implements View.OnClickListener {

    /**
     * Holds the digits typed so far. A slot holding '\0' (the array default) or ' ' counts as
     * empty, because both trim to an empty string in updatePasscodeView.
     */
    protected char[] mPasscode = new char[4];

    /**
     * Set once the PIN has been checked or newly stored; showFillView only flips to the fill view
     * while this is true.
     */
    protected boolean isPasscodeValid = false;

    /**
     * True when the fill view can be shown as soon as the PIN is accepted, instead of first asking
     * the activity to process fields.
     */
    protected boolean isFieldsProcessed = false;

    protected boolean loadProfile;

    protected boolean createNewPIN;

    protected boolean pinChange;

    protected ProfileStore profileStore;

    protected AppPreferenceStore preferenceStore = null;

    /**
     * Counts rejected entries in validateEnteredPin and in the first stage of handlePinChange.
     */
    protected int incorrectAttempts = 0;

    protected LinearLayout rLPinCheckbox = null;

    /**
     * Once true, both the digit keys and the back key ignore taps, so no more input reaches the
     * buffer after a PIN is accepted.
     */
    protected boolean isPinEntered = false;

    /**
     * False while the language schema download is running; set by downloadLanguageSpecificSchema
     * when the stored language already matches, or by loadSignUpFragment when the download ends or
     * times out.
     */
    protected boolean isSchemaLoaded = false;

    /**
     * Slot the next digit goes into, from 0 to 3. It is not advanced past 3, so after the fourth
     * digit it stays at 3 until a handler resets it.
     */
    private int mPasscodeIndex = 0;

    private ImageView mLockImage;

    private TextView txtHeader = null;

    private TextView txtSubHeader = null;

    private TextView passcodeKey1 = null;

    private TextView passcodeKey2 = null;

    private TextView passcodeKey3 = null;

    private TextView passcodeKey4 = null;

    private LinearLayout mPasscode_container_view;

    /**
     * First of the two entries in the create and change flows; it stays empty until the first
     * entry is complete. A length of 4 means the next full entry is the confirming one.
     */
    private String mFirstPasscode = "";

    private LangSchemaDownloader mSchemaDownloader;

    protected AuthenticationStore_ authStore;

    protected View progBar;

    /**
     * Keeps checkIfNetworkAvailableDownload from starting a second download while one is running;
     * loadSignUpFragment clears it.
     */
    protected boolean hasSchemaDownloadStarted = false;

    protected View containerView;

    private View keyboard;

    /**
     * Guards processValidPin so that its analytics event and navigation run at most once.
     */
    protected boolean startedPinView;

    private FillrPinScreenAnalytics mTrackEvent = null;

    public static final String TAG = "FillrPinFragment";

    /**
     * The CONTEXT_KEY values tell PinEnterAnimation which subtitle to show once the pin row slides
     * back in.
     */
    public static final int CONTEXT_KEY_PIN_ENTRY_RETRY = 11;

    public static final int CONTEXT_KEY_PIN_ENTRY_RECONFIRM = 13;

    public static final int CONTEXT_KEY_PIN_ENTRY_NEW = 14;

    /**
     * The FE_SDK keys name the argument bundle entries that onCreate reads.
     */
    public static final String FE_SDK_PIN_ENTRY = "FE_SDK_PIN_ENTRY";

    public static final String FE_SDK_PIN_CHANGE = "FE_SDK_PIN_CHANGE";

    public static final String FE_SDK_PIN_CREATE = "FE_SDK_PIN_CREATE";

    public static final String FE_SDK_PIN_TOGGLE = "FE_SDK_TOGGLE_PASSWORD";

    public static final String FE_SDK_SUB_TITLE_TEXT = "FE_SDK_SUB_TITLE_TEXT";

    private String subTitleText;

    private CompoundButton checkBox;

    /**
     * Reads the mode flags from the arguments. With no arguments, every flag stays false and
     * togglePin stays -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            loadProfile = bundle.getBoolean(FE_SDK_PIN_ENTRY);
            pinChange = bundle.getBoolean(FE_SDK_PIN_CHANGE);
            createNewPIN = bundle.getBoolean(FE_SDK_PIN_CREATE);
            togglePin = bundle.getInt(FE_SDK_PIN_TOGGLE, -1);
            subTitleText = bundle.getString(FE_SDK_SUB_TITLE_TEXT);

            // In PIN entry and PIN creation modes the fields count as already processed, so a
            // valid PIN leads straight to the fill view.
            if (loadProfile || createNewPIN) {
                isFieldsProcessed = true;
            }
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is
     * optional, and non-graphical fragments can return null (which is the
     * default implementation). This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     * 
     * @param inflater
     *            The LayoutInflater object that can be used to inflate any
     *            views in the fragment,
     * @param container
     *            If non-null, this is the parent view that the fragment's UI
     *            should be attached to. The fragment should not add the view
     *            itself, but this can be used to generate the LayoutParams of
     *            the view.
     * @param savedInstanceState
     *            If non-null, this fragment is being re-constructed from a
     *            previous saved state as given here.
     * 
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // authStore and preferenceStore have to be assigned before initViews, because the subtitle
        // logic, the analytics choice and initCheckBoxView all read them.
        setRetainInstance(false);
        authStore = AuthenticationStore_.getInstance_(getActivity());
        preferenceStore = new AppPreferenceStore(getActivity());
        containerView = inflater.inflate(R.layout.com_quatalor_activity_passcode, container, false);
        initViews();

        return containerView;
    }

    /**
     * Finds the views and sets the subtitle and analytics event according to whether a PIN exists.
     * It then handles the default-PIN shortcut, and last applies the togglePin argument to the
     * checkbox, which initCheckBoxView must have created first.
     */
    protected void initViews() {
        mLockImage = (ImageView) containerView.findViewById(R.id.sign_up_lock_img);
        keyboard = containerView.findViewById(R.id.txt_keyboard);
        progBar = containerView.findViewById(R.id.device_check_spinner);
        rLPinCheckbox = (LinearLayout) containerView.findViewById(R.id.rl_store_pin_checkbox);
        txtSubHeader = (TextView) containerView.findViewById(R.id.txtSubheader);
        txtHeader = (TextView) containerView.findViewById(R.id.txtHeader);
        mPasscode_container_view = (LinearLayout) containerView.findViewById(R.id.passcode_container_view);
        profileStore = ProfileStore_.getInstance_(getActivity());
        profileStore.softClear();
        initPinHolderView();
        setPinClickListeners();
        initCheckBoxView();

        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();

        // With a PIN already set up, the subtitle text is chosen in this order: a caller-supplied
        // text, the change prompt, the plain entry prompt.
        if (preferenceStore != null && preferenceStore.hasPinSetup()) {
            if (subTitleText != null) {
                setSubTitle(containerView, subTitleText);
            } else if (pinChange) {
                setSubTitle(containerView, "Enter your current PIN");
            } else {
                setSubTitle(containerView, getString(R.string.f_enter_pin));
            }
            txtSubHeader.setVisibility(View.GONE);
        } else {
            // Without a PIN the user counts as first-time, and the store-PIN checkbox row is
            // hidden because there is nothing to remember yet.
            if (act != null) {
                act.setFirstTimeUser(true);
            }
            rLPinCheckbox.setVisibility(View.GONE);
            if (subTitleText != null) {
                setSubTitle(containerView, subTitleText);
            } else {
                setSubTitle(containerView, getString(R.string.f_sdk_signup_create_pin_1));
            }
        }

        // A returning user's init event goes out directly through the tracker; a first-time user's
        // goes out through the activity, which receives the tracker as an argument.
        mTrackEvent = new FillrPinScreenAnalytics(getActivity(), authStore);
        if (preferenceStore != null && preferenceStore.hasPinSetup()) {
            mTrackEvent.sendEvent(FillrPinScreenAnalytics.pinScreenInit);
        } else {
            if (act != null) {
                act.sendAnalyticsEvent(FillrPinScreenAnalytics.pinScreenInitSDK, mTrackEvent);
            }
        }

        // If the existing session was the default PIN one,
        // go straight into changing the PIN
        if (createNewPIN && mPreferences.isDefaultPin()) {
            // Load the stored default PIN and switch change mode on
            pinChange = true;
            // The loaded PIN takes the same offset conversion that handlePinChange applies to
            // typed digits. handlePinChange then runs its first stage on this buffer without any
            // key being pressed.
            profileStore.loadStoredPin();
            mPasscode = profileStore.passcode.toCharArray();
            if (authStore != null && authStore.getPinOffSet() != 0) {
                // parseInt drops leading zeros, and %04d puts them back. For example, 0012 with an
                // offset of 30 becomes 42, which formats as 0042.
                int enteredPin = Integer.parseInt(new String(mPasscode));
                int pin = enteredPin + authStore.getPinOffSet();
                String sPin = String.format("%04d", pin);
                if (sPin != null) {
                    mPasscode = sPin.toCharArray();
                }
            }
            handlePinChange();
        }
        // togglePin is 1 to force the checkbox on and 0 to force it off. The default -1 keeps the
        // state that initCheckBoxView derived from the stored PIN.
        if (togglePin == 1) {
            checkBox.setChecked(true);
        } else {
            if (togglePin == 0) {
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Init the check box view
     */
    private void initCheckBoxView() {

        // For android lollipop and higher
        // we are using native switch,
        // else a checkbox
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Switch and CheckBox both extend CompoundButton, which lets the checkBox field hold
            // either one.
            checkBox = new Switch(getActivity());
        } else {

            // Add native checkbox to pin checkbox
            // for android version below lollipop
            checkBox = new CheckBox(getActivity());
            ((CheckBox) checkBox).setButtonDrawable(R.drawable.f_checkbox_native);
        }
        LinearLayout.LayoutParams checkboxLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins of 10, 2.5, 0 and 5 dp are converted to pixels and truncated to int.
        checkboxLp.setMargins((int) Utils.dp2px(getResources(), 10), (int) Utils.dp2px(getResources(), 2.5f), 0,
                (int) Utils.dp2px(getResources(), 5));

        checkBox.setLayoutParams(checkboxLp);
        rLPinCheckbox.addView(checkBox);

        // Checked by default when no encrypted PIN is stored. In storePasscodeIfNecessary a
        // checked box stores null and an unchecked one stores the PIN.
        checkBox.setChecked(authStore != null && authStore.getEncryptedPin() == null);
    }

    /**
     * Initialize the pin holder view
     */
    private void initPinHolderView() {
        // Get the layouts
        View pinview1 = containerView.findViewById(R.id.pin_glyph1);
        // Each of the four glyph layouts contains a txtPinEntry text view for the dot and a
        // placeholder view behind it.
        View pinview2 = containerView.findViewById(R.id.pin_glyph2);
        View pinview3 = containerView.findViewById(R.id.pin_glyph3);
        View pinview4 = containerView.findViewById(R.id.pin_glyph4);

        // Set Pin Key char textview
        passcodeKey1 = (TextView) pinview1.findViewById(R.id.txtPinEntry);
        passcodeKey2 = (TextView) pinview2.findViewById(R.id.txtPinEntry);
        passcodeKey3 = (TextView) pinview3.findViewById(R.id.txtPinEntry);
        passcodeKey4 = (TextView) pinview4.findViewById(R.id.txtPinEntry);

        // Set PinKey holder view
        View pinHolderView1 = pinview1.findViewById(R.id.txtPinEntryPlaceHolder);
        View pinHolderView2 = pinview2.findViewById(R.id.txtPinEntryPlaceHolder);
        View pinHolderView3 = pinview3.findViewById(R.id.txtPinEntryPlaceHolder);
        View pinHolderView4 = pinview4.findViewById(R.id.txtPinEntryPlaceHolder);

        // Set initial colours
        setPinPlaceHolderColor(passcodeKey1, pinHolderView1);
        setPinPlaceHolderColor(passcodeKey2, pinHolderView2);
        setPinPlaceHolderColor(passcodeKey3, pinHolderView3);
        setPinPlaceHolderColor(passcodeKey4, pinHolderView4);

    }

    /**
     * Set the on click listeners for the Pin buttons
     */
    private void setPinClickListeners() {
        containerView.findViewById(R.id.keypadButton1).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton2).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton3).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton4).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton5).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton6).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton7).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton8).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton9).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButton0).setOnClickListener(this);
        containerView.findViewById(R.id.keypadButtonBack).setOnClickListener(onKeypadBackButton);
    }

    /**
     * Download language-specific schema
     */
    private void downloadLanguageSpecificSchema() {
        String language = getResources().getString(R.string.schema_language);
        String schemaLanguage = preferenceStore.getSchemaLanguage();
        if (schemaLanguage == null || !schemaLanguage.equals(language)) {
            checkIfNetworkAvailableDownload();
        } else {
            updateSchema();
            isSchemaLoaded = true;
        }
    }

    /**
     * Check if network is available to download schema.
     */
    private void checkIfNetworkAvailableDownload() {
        if (!hasSchemaDownloadStarted) {
            Activity act = getActivity();
            if (act != null) {
                boolean isNetworkAvailable = GeneralUtilities.isNetworkAvailable(act);
                if (isNetworkAvailable) {
                    // Reset all values ready to re-load schema
                    isSchemaLoaded = false;
                    mSchemaDownloader = new LangSchemaDownloader();
                    mSchemaDownloader.execute();
                } else {
                    if (getActivity() != null && isVisible()) {
                        DialogUtil.showConfirmationDialog(getActivity(), getString(R.string.f_error),
                                getString(R.string.f_active_internet_connection), onRetrySchema);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
        animation.setDuration(600);
        if (keyboard != null)
            keyboard.startAnimation(animation);

        // Read Schema
        downloadLanguageSpecificSchema();
    }

    /**
     * Set Pin holder place color (set to initial colour)
     * @param txtView
     * @param pinHolderView
     */
    private void setPinPlaceHolderColor(TextView txtView, View pinHolderView) {
        // The dot text and the placeholder are both painted in the background colour, so an empty
        // slot looks blank.
        txtView.setTextColor(getResources().getColor(R.color.com_quatalor_browsersdk_bg_color));
        pinHolderView.setBackgroundResource(R.color.com_quatalor_browsersdk_bg_color);
    }

    /**
     * Rejects an entry. With setup true, the pin row slides out to the right and back in from the
     * left with the retry subtitle. Otherwise the header text changes. In both cases the buffer
     * and the index are cleared one second later.
     */
    protected void wrongPasscodeTryAgain(boolean setup) {
        final Runnable postDelayedError = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper through a Handler created on the UI thread, so touching
                // the views here is allowed.
                mPasscode = new char[4];
                mPasscodeIndex = 0;
                updatePasscodeView();
            }
        };

        if (setup) {
            Animation out_to_right = AnimationUtils.loadAnimation(getActivity(), R.anim.com_quatalor_out_to_right);
            out_to_right.setAnimationListener(new PinEnterAnimation(R.anim.com_quatalor_in_from_left,
                    CONTEXT_KEY_PIN_ENTRY_RETRY));
            mPasscode_container_view.clearAnimation();
            mPasscode_container_view.setAnimation(null);
            mPasscode_container_view.startAnimation(out_to_right);
        } else {
            txtHeader.setText(getString(R.string.login_info_pin_not_set));
        }
        new Handler().postDelayed(postDelayedError, 1000);
    }

    /**
     * Update the pin input area using the current code
     */
    public void updatePasscodeView() {
        // Each slot shows a bullet once it holds a digit and a blank space otherwise; the digits
        // themselves are never displayed.
        String char1 = String.valueOf(mPasscode[0]);
        String char2 = String.valueOf(mPasscode[1]);
        String char3 = String.valueOf(mPasscode[2]);
        String char4 = String.valueOf(mPasscode[3]);
        passcodeKey1.setText((char1.trim().length() == 0) ? " " : "\u2022");
        passcodeKey2.setText((char2.trim().length() == 0) ? " " : "\u2022");
        passcodeKey3.setText((char3.trim().length() == 0) ? " " : "\u2022");
        passcodeKey4.setText((char4.trim().length() == 0) ? " " : "\u2022");
    }

    @Override
    public void onClick(View v) {

        // Pin entry finished so don't allow any more clicks
        if (isPinEntered) {
            return;
        }
        // Only LinearLayout keys are handled. The digit comes from the first character of the
        // key's first child text, so a key labelled "7" puts '7' into the buffer.
        LinearLayout layout = null;
        if (v instanceof LinearLayout) {
            layout = (LinearLayout) v;
        }

        if (layout != null) {
            TextViewPlus button = (TextViewPlus) layout.getChildAt(0);
            // The index check keeps the write inside the four-slot array.
            if (button != null && mPasscodeIndex >= 0 && mPasscodeIndex < mPasscode.length) {
                char key = button.getText().toString().toCharArray()[0];
                mPasscode[mPasscodeIndex] = key;
                updatePasscodeView();

                // When the fourth slot (index 3) is filled, the entry goes to a handler instead of
                // advancing the index.
                if (mPasscodeIndex >= 3) {
                    // Without a PIN set up, every full entry goes to createNewPin. With one, it
                    // goes to handlePinChange during a change and to validateEnteredPin otherwise.
                    if (preferenceStore.hasPinSetup()) {
                        if (mChangePinModeConfirmed || pinChange) {
                            handlePinChange();
                        } else {
                            validateEnteredPin();
                        }
                    } else {
                        createNewPin();
                    }
                } else {
                    ++mPasscodeIndex;
                }
            }
        }
    }

    /**
     * Creates a new pin
     */
    private void createNewPin() {
        // Two passes. The first full entry finds mFirstPasscode empty and goes to
        // resetPinEntryView, which saves it; the second is compared with it. For example, 1234
        // then 1234 is accepted, while 1234 then 1243 runs the retry animation with mFirstPasscode
        // kept, so the next entry is compared with 1234 again.
        if (mFirstPasscode.length() == 4) {
            String confirmedPasscode = new String(mPasscode);

            if (mFirstPasscode.equals(confirmedPasscode)) {

                // Pin confirmed, block further entry
                isPinEntered = true;
                // The confirmed PIN becomes profileStore's passcode before storeNewPinInFile
                // stores and reloads with it.
                profileStore.passcode = mFirstPasscode;
                FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
                sendCreatePINAnalytics(act);

                storeNewPinInFile();

                Activity a = getActivity();
                // Resizes the window for the soft keyboard before the next screen is shown.
                a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                // Start looking for data
                launchFragment(act);

            } else {
                wrongPasscodeTryAgain(true);
            }
        } else {

            resetPinEntryView();
        }
    }

    /**
     * Only first-time users send the confirm-PIN analytics event.
     */
    private void sendCreatePINAnalytics(FillrBSDKProfileDataApproveActivity act) {
        if (act != null && act.isFirstTimeUser()) {
            FillrBSDKProfileDataApproveActivity baseActivity = FillrPinFragment.this.getSDKProfileActivity();
            baseActivity.sendAnalyticsEvent(FillrPinScreenAnalytics.createConfirmPin, mTrackEvent);
        }
    }

    /**
     * Clears the default-PIN flag, marks the passcode as stored, then stores and reloads the
     * profile. Setting isPasscodeValid lets a later showFillView flip.
     */
    private void storeNewPinInFile() {
        mPreferences.setSDKCreatedDefaultPIN(false);
        preferenceStore.storePasscodePrefs(true);
        profileStore.store();
        profileStore.load();
        isPasscodeValid = true;
    }

    /**
     * When the schema is not ready yet, this only shows the spinner. loadSignUpFragment then calls
     * back here once the download finishes, because isPinEntered is set and startedPinView is not.
     */
    protected void launchFragment(FillrBSDKProfileDataApproveActivity act) {

        // If the schema has loaded then launch that as appropriate, otherwise
        // show the progress bar and wait
        if (isSchemaLoaded) {
            if (act.shouldShowSignUp()) {
                FillrBSDKProfileDataApproveActivity baseAct = getSDKProfileActivity();
                baseAct.replaceFragment(new FillrSignUpFragment(), FillrSignUpFragment.TAG, R.id.frontViewFrame, true);
            } else if (!act.shouldShowSignUp()) {
                // When the fields are not processed yet, this asks the activity to process them
                // instead of flipping.
                if (isFieldsProcessed) {
                    showFillView();
                } else {
                    act.sendRequestProcessFields();
                }
            }
        } else {
            showLoading();
        }
    }

    /**
     *
     * Reset the pin entry view
     */
    private void resetPinEntryView() {
        // Only first-time users send the first-PIN analytics event.
        FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
        if (act != null && act.isFirstTimeUser()) {
            FillrBSDKProfileDataApproveActivity baseActivity = FillrPinFragment.this.getSDKProfileActivity();
            baseActivity.sendAnalyticsEvent(FillrPinScreenAnalytics.create1stPin, mTrackEvent);
        }

        // Saves the completed first entry, empties the buffer, then slides the row out to the left
        // and back in from the right with the confirm subtitle.
        mFirstPasscode = new String(mPasscode);
        mPasscode = new char[4];
        mPasscodeIndex = 0;
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_left);
        animation.setAnimationListener(new PinEnterAnimation(R.anim.in_from_right, CONTEXT_KEY_PIN_ENTRY_RECONFIRM));
        mPasscode_container_view.clearAnimation();
        mPasscode_container_view.setAnimation(null);
        mPasscode_container_view.startAnimation(animation);
    }

    // Validate the entered pin.
    protected void validateEnteredPin() {
        // A non-zero offset means the PIN was changed earlier, so the typed digits are converted
        // by profileStore into the key the profile is stored under before the check.
        if (authStore != null && authStore.getPinOffSet() != 0) {
            String finalPin = profileStore.getPinWithOffset(new String(mPasscode));
            mPasscode = finalPin.toCharArray();
        }
        // After load, isValidPasscode tells whether this passcode opened the stored profile.
        profileStore.passcode = new String(mPasscode);
        profileStore.load();

        // The temporary profile store is reloaded after the main profile has loaded with the new
        // passcode.
        TempProfileStore tempProfileStore = TempProfileStore.getInstance(getActivity());

        tempProfileStore.reloadData();

        if (profileStore.isValidPasscode) {
            processValidPin();
        } else {
            incorrectAttempts++;
            wrongPasscodeTryAgain(true);
        }
    }

    /**
     * Stores or forgets the PIN according to the checkbox. The first time only, it also sends the
     * auth event, blocks the keypad, shows the spinner and moves on.
     */
    protected void processValidPin() {
        isPasscodeValid = true;
        // The passcode is the buffer after any offset conversion in validateEnteredPin.
        storePasscodeIfNecessary(new String(mPasscode));

        // If we have not started the pin view yet
        if (!startedPinView) {
            FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
            act.sendAnalyticsEvent(FillrPinScreenAnalytics.pinScreenAuth, mTrackEvent);
            isPinEntered = true;
            startedPinView = true;
            showLoading();
            // Load respective next views based on schema loading
            loadNextView(act);
        }
    }

    /**
     * Sign-up only comes up when the schema is loaded, sign-up is not yet completed, the profile
     * is empty and the activity asks for it. Otherwise sign-up is marked complete, and the fill
     * view is shown or queued.
     */
    private void loadNextView(FillrBSDKProfileDataApproveActivity act) {
        if (isSchemaLoaded && !preferenceStore.isSignUpCompleted()) {
            if (profileStore.isEmpty() && act.shouldShowSignUp()) {
                FillrBSDKProfileDataApproveActivity baseAct = getSDKProfileActivity();
                baseAct.replaceFragment(new FillrSignUpFragment(), FillrSignUpFragment.TAG, R.id.frontViewFrame, true);
            } else {
                preferenceStore.markSignUpCompleted(true);
                if (isFieldsProcessed) {
                    showFillView();
                } else {
                    if (act != null) {
                        getSDKProfileActivity().loadFillViewOntoStack();

                    }
                }
            }
        } else {
            // When the schema is still loading or sign-up was already completed, this only shows
            // the fill view or asks for field processing.
            if (isFieldsProcessed) {
                showFillView();
            } else {
                if (act != null) {
                    getSDKProfileActivity().sendRequestProcessFields();
                }
            }
        }
    }

    /**
     * When called before the PIN is validated, it only records that the fields are ready. The PIN
     * handlers then see isFieldsProcessed and flip when validation succeeds.
     */
    public void showFillView() {
        if (isPasscodeValid) {
            // We have already seen the view now and this should just load
            // normally.
            startedPinView = true;
            FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
            act.flip();
        } else {
            // Pin not validated yet, remember that the fields are processed
            isFieldsProcessed = true;
        }
    }

    /**
     * Private helper method to store the pin
     * 
     * @param passcode
     */
    private void storePasscodeIfNecessary(String passcode) {
        // Exceptions from storing are reported to Bugsnag and otherwise ignored, so PIN entry goes
        // on even when storing fails.
        try {
            if (!checkBox.isChecked()) {
                authStore.storePin(passcode);
            } else {
                authStore.storePin(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    /**
     * Click listener for back button
     */
    private View.OnClickListener onKeypadBackButton = new View.OnClickListener() {
        // Steps the index back one slot when it is past slot 0 and blanks that slot. At index 0 it
        // blanks slot 0 in place.
        @Override
        public void onClick(View view) {

            // Check edit allowed
            if (!isPinEntered) {

                // Clear the previous digit
                if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length) {
                    if (mPasscodeIndex > 0) {
                        --mPasscodeIndex;
                    }
                    mPasscode[mPasscodeIndex] = ' ';
                }

                // Update the pin display
                updatePasscodeView();
            }

        }
    };

    /**
     * Start the schema download service
     */
    private void updateSchema() {
        // Starts the background service when the schema language already matches, instead of
        // running the in-fragment download task.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, DownloadSchemaService.class);
            activity.startService(intent);
        }
    }

    /*
     * Retries the schema download from the no-network dialog
     */
    DialogInterface.OnClickListener onRetrySchema = new DialogInterface.OnClickListener() {
        // The no-network dialog's confirm action runs the network check again; if there is still
        // no network, the dialog comes back.
        @Override
        public void onClick(DialogInterface dialog, int which) {

            checkIfNetworkAvailableDownload();

        }
    };
    // schema download time out task.
    TimerTask schemaDownloaderTimerTask = new TimerTask() {
        // Runs on the Timer's own thread once the ten seconds pass. Cancelling a running AsyncTask
        // means onPostExecute is not called, so loadSignUpFragment is called here in its place.
        @Override
        public void run() {
            /*
             * If schema download is not finished within given timeout.
             */
            if (mSchemaDownloader != null) {
                if (mSchemaDownloader.getStatus() == AsyncTask.Status.RUNNING) {
                    boolean isCancelled = mSchemaDownloader.cancel(true);
                    if (isCancelled) {
                        loadSignUpFragment();
                    }
                }
            }
            // The timer's thread ends with the timeout too.
            cancelTimer();
        }
    };
    /**
     * A new Timer is created for each download in onPreExecute, and cancelTimer stops it.
     */
    private Timer mTimer;

    /**
     * Key of the profile whose current PIN passed the first stage of a change; it stays the stored
     * key after the change.
     */
    private String mOldPin = null;

    /**
     * Schema downloader Async task
     */
    private class LangSchemaDownloader extends AsyncTask<Void, Void, Boolean> {
        /**
         * Start time in milliseconds, taken in onPreExecute.
         */
        long start;
        /**
         * Starts as true and is overwritten by the result of performDownload. The schema is
         * reloaded and the language stored only when the result is false.
         */
        boolean errorHappened = true;

        /*
         * Async downloader task
         */
        private LangSchemaDownloader() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Setting the flag on the UI thread before the work starts blocks a second download
            // from the retry dialog.
            hasSchemaDownloadStarted = true;
            start = Calendar.getInstance().getTimeInMillis();
            /*
             * Start schema downloading timeout task, on a timer of this download's own, since a
             * cancelled timer or task cannot be scheduled again.
             */
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    schemaDownloaderTimerTask.run();
                }
            }, 10000);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false straight away when the SDK activity is missing or inactive. Any
            // exception is reported and also gives false.
            try {
                FillrBSDKProfileDataApproveActivity act = getSDKProfileActivity();
                if (act == null || !act.isActive()) {
                    return false;
                }

                Activity activity = getActivity();
                if (activity != null) {

                    // The download uses the endpoint for the language SchemaDownloader reports,
                    // with a 10000 ms limit passed to performDownload.
                    String language = SchemaDownloader.getLanguage(activity);

                    errorHappened = SchemaDownloader.performDownload(activity, authStore,
                            FillrSchemaConfig.schema.getEndPoint(language), FillrSchemaConfig.schema.getFileName(),
                            10000);
                    if (!errorHappened) {
                        activity = getActivity();
                        // The activity is fetched again after the download, since the fragment may
                        // have been detached during it.
                        Schema schema = Schema_.getInstance_(activity);
                        if (schema != null) {
                            schema.forceLoadSchema(activity);
                        }
                        // Storing the language means the next onViewCreated finds a match and
                        // starts the service instead of downloading.
                        if (preferenceStore != null) {
                            preferenceStore.storeSchemaLanguage(language);
                        }
                    }
                }
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Bugsnag.notify(e);
            } catch (Exception e) {
                e.printStackTrace();
                Bugsnag.notify(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);
            long elapsedMillis = Calendar.getInstance().getTimeInMillis() - start;
            // Stops the pending timeout so it cannot cancel the task or call loadSignUpFragment a
            // second time.
            cancelTimer();
            // Called whatever the outcome of the download, so the screen leaves the loading state
            // either way.
            loadSignUpFragment();
        }
    }

    /**
     * Cancels both the shared task and this download's timer; both calls can be repeated without
     * harm.
     */
    private void cancelTimer() {
        if (schemaDownloaderTimerTask != null) {
            schemaDownloaderTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * When the fragment is not added or not visible, nothing changes, and isSchemaLoaded and
     * hasSchemaDownloadStarted keep their values.
     */
    protected void loadSignUpFragment() {

        if (isAdded() && isVisible()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The timeout path runs on a Timer thread, so the view changes are posted to the
                // UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hasSchemaDownloadStarted = false;
                        isSchemaLoaded = true;
                        hideProgressBar();
                        // Navigation happens here only if a new PIN was accepted while the schema
                        // was loading, and goes where launchFragment would have gone. Otherwise
                        // the PIN handlers navigate once entry completes.
                        if (isPinEntered && !startedPinView) {
                            FillrBSDKProfileDataApproveActivity baseAct = getSDKProfileActivity();
                            if (baseAct != null) {
                                launchFragment(baseAct);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * In PIN entry mode the spinner stays hidden.
     */
    protected void showLoading() {
        if (!loadProfile) {
            progBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressBar() {
        if (progBar != null) {
            progBar.setVisibility(View.GONE);
        }
    }

    /**
     * Once the slide-out animation ends, it refreshes the dots, slides the row back in and sets
     * the subtitle for its stage.
     */
    class PinEnterAnimation implements Animation.AnimationListener {
        /**
         * Animation resource used to slide the row back in.
         */
        private int mAnimationID;

        /**
         * One of the CONTEXT_KEY values, which picks the subtitle.
         */
        private int mContextState;

        public PinEnterAnimation(int animationID, int contextState) {
            mAnimationID = animationID;
            mContextState = contextState;
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation finishedAnimation) {
            // Removing the listener makes sure this end handler runs only once for the slide-out.
            finishedAnimation.setAnimationListener(null);
            updatePasscodeView();

            Animation moveInAnimation = AnimationUtils.loadAnimation(getActivity(), mAnimationID);
            mPasscode_container_view.clearAnimation();
            mPasscode_container_view.setAnimation(null);
            mPasscode_container_view.setAnimation(moveInAnimation);

            // With a caller-supplied subtitle, only the confirm stage changes the text. Any other
            // stage clears subTitleText, so later stages use the built-in texts.
            if (subTitleText != null) {
                if (mContextState == CONTEXT_KEY_PIN_ENTRY_RECONFIRM) {
                    mLockImage.setVisibility(View.GONE);
                    txtSubHeader.setText(getString(R.string.do_not_forget_pin));
                    setSubTitle(containerView, getString(R.string.f_pin_title_confirm));
                } else {
                    subTitleText = null;
                }
            } else {
                // The retry stage says the PINs did not match, the confirm stage asks for the PIN
                // again and hides the lock image, and the new-PIN stage asks for the new PIN.
                switch (mContextState) {
                case CONTEXT_KEY_PIN_ENTRY_RETRY:
                    setSubTitle(containerView, getString(R.string.login_info_pin_did_not_match));
                    break;

                case CONTEXT_KEY_PIN_ENTRY_RECONFIRM:
                    mLockImage.setVisibility(View.GONE);
                    txtSubHeader.setText(getString(R.string.do_not_forget_pin));
                    setSubTitle(containerView, getString(R.string.f_pin_title_confirm));
                    break;

                case CONTEXT_KEY_PIN_ENTRY_NEW:
                    setSubTitle(containerView, "Enter your new PIN");
                    break;
                }
            }

        }
    }

    /**
     * Set from the FE_SDK_TOGGLE_PASSWORD argument: -1 means not given, 1 means checked, 0 means
     * unchecked.
     */
    private int togglePin = -1;

    /**
     * Becomes true once the current PIN is verified; after that, full entries are read as the new
     * PIN and its confirmation.
     */
    private boolean mChangePinModeConfirmed = false;

    /* Change PIN */
    private void handlePinChange() {
        // The change runs in three stages: check the current PIN, take the new PIN, confirm the
        // new PIN.
        if (mChangePinModeConfirmed) {
            // An empty mFirstPasscode means this entry is the first new PIN, which resetView saves
            // before asking for the confirmation.
            if (mFirstPasscode.length() == 4) {

                // Get the entered pin
                String confirmedPasscode = new String(mPasscode);

                // If equal to the entered pin then change the entered pin
                if (mFirstPasscode.equals(confirmedPasscode)) {
                    // The profile keeps its old key, and only the offset changes. For example, an
                    // old key of 2345 and a new PIN of 1111 give an offset of 1234, so typing 1111
                    // later becomes 1111 + 1234 = 2345.
                    profileStore.passcode = mOldPin;
                    int old = Integer.parseInt(mOldPin);
                    int newPin = Integer.parseInt(confirmedPasscode);
                    int diff = old - newPin;
                    authStore.setStorePinOffSet(diff);
                    profileStore.load();
                    preferenceStore.setSDKCreatedDefaultPIN(false);
                    // Stores or forgets the old key according to the checkbox, since that key is
                    // what opens the profile.
                    storePasscodeIfNecessary(profileStore.passcode);
                    // The activity finishes only when the old key still opens the profile.
                    if (profileStore.isValidPasscode) {
                        getActivity().finish();
                    }
                } else {
                    // A mismatched confirmation keeps mFirstPasscode, so the next entry is
                    // compared with the same new PIN.
                    wrongPasscodeTryAgain(true);
                }
            } else {
                resetView(CONTEXT_KEY_PIN_ENTRY_RECONFIRM);
            }
        } else {
            // This stage checks the current PIN. The typed digits plus the stored offset give the
            // profile key, zero-padded to four digits.
            if (authStore != null && authStore.getPinOffSet() != 0) {
                int enteredPin = Integer.parseInt(new String(mPasscode));
                int pin = enteredPin + authStore.getPinOffSet();
                String sPin = String.format("%04d", pin);
                if (sPin != null) {
                    mPasscode = sPin.toCharArray();
                }
            }
            profileStore.passcode = new String(mPasscode);
            profileStore.load();
            // If the key is valid, it is kept as mOldPin and the screen moves on to new-PIN entry.
            // If not, the count grows and the retry animation runs.
            if (profileStore.isValidPasscode) {
                mOldPin = profileStore.passcode;
                // The condition is the same as pinChange alone. A change request shows the "new
                // PIN" subtitle, and any other path shows the confirm subtitle.
                if (createNewPIN && pinChange || pinChange) {
                    resetView(CONTEXT_KEY_PIN_ENTRY_NEW);
                } else {
                    resetView();
                }
                // resetView copied the current PIN into mFirstPasscode. Clearing it right after
                // makes the next entry count as the first new PIN and not as a confirmation.
                mChangePinModeConfirmed = true;
                mFirstPasscode = "";
                mPasscode = new char[4];
                mPasscodeIndex = 0;
            } else {
                incorrectAttempts++;
                wrongPasscodeTryAgain(true);
            }
        }
    }

    /**
     * Saves the completed entry as the first passcode, clears the buffer and index, and runs the
     * slide-out and slide-in with the given stage for the subtitle.
     */
    private void resetView(int context) {
        mFirstPasscode = new String(mPasscode);
        mPasscode = new char[4];
        mPasscodeIndex = 0;
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_left);
        animation.setAnimationListener(new PinEnterAnimation(R.anim.in_from_right, context));
        mPasscode_container_view.clearAnimation();
        mPasscode_container_view.setAnimation(null);
        mPasscode_container_view.startAnimation(animation);
    }

    /**
     * Uses the confirm stage.
     */
    private void resetView() {
        resetView(CONTEXT_KEY_PIN_ENTRY_RECONFIRM);
    }
}
