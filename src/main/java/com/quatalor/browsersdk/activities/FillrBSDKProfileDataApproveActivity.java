/*
 * Runs the screen where a user approves a fill request from an SDK host. On creation it reads the
 * page-field JSON and developer credentials from the launching intent or saved state. Based on
 * stored preferences, it then shows either a PIN or sign-up fragment, or the approve fragment.
 * Fragments call back into the activity to fetch mapped fields: it posts them to the mappings API,
 * times the call, and pairs each returned namespace with the stored profile value before passing
 * the map to a listener. The last fragment shown is kept so the next button can forward to it, and
 * back-stack changes swap the fill and next buttons. Cancel and failure paths finish with a
 * cancelled result and, once a mapping response has arrived, a performance report.
 */
package com.quatalor.browsersdk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bugsnag.android.Bugsnag;
import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.fragments.FillrIncompleteFieldsFragment;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.browsersdk.fragments.FillrSignUpFragment;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrBSDKAnalyticsManager;
import com.quatalor.core.analytics.FillrBaseAnalytics;
import com.quatalor.core.analytics.FillrGASDKAnalyticsHelper;
import com.quatalor.core.apiclient.FillrApiClientService;
import com.quatalor.core.apiclient.FillrConsumerAPIClient;
import com.quatalor.core.customviews.Utils;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.home.DashboardCalculation;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.service.PerformanceStatsService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * <br>
 * The FillrBSDKProfileDataApproveActivity is responsible of acting as a container for all FillrBSDKBaseFragment fragments to allow
 * communication between these fragments, this will ordinarily be the default activity used to approve the info and send the
 * fill request to the Fillr Server.
 * </br>
 *
 */
public class FillrBSDKProfileDataApproveActivity extends BaseActionbarActivity
        implements FragmentManager.OnBackStackChangedListener {
    /**
     * Each key names both an intent extra and the matching saved-state entry, so extractSDKData
     * and onSaveInstanceState use one set of names.
     */
    private static final String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    private static final String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
    private static final String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";
    private static final String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
    private static final String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
    private static final String EXTRA_KEY_ADDITIONAL_INFO = "com.quatalor.additionalinfo";
    private RelativeLayout mNavBar;
    private LinearLayout frontView;
    private LinearLayout backView;
    private RelativeLayout mSecondaryRootView;
    private ProgressBar mProgressIndicator;

    /**
     * Raw JSON describing the page's fields. getMappedFields sends it as the mapping request, and
     * getDomain reads location.domain from it.
     */
    private String mFields;
    /**
     * Taken from "fill_id" in the mapping response. It stays null until a response arrives, and
     * sendPerformance reports nothing while it is null.
     */
    private String mFillId;

    private String mDevKey;
    private String mSecretKey;
    private String mPackageName;
    private String mSDKVersion;
    private String mAdditionalInfo;
    private JSONObject mappingInfo;
    protected ProfileStore profileStore;

    private Button cancel_button;
    private Button next_button;
    private ImageButton fill_button;
    protected AppPreferenceStore preferenceStore = null;
    protected FragmentManager fragmentManager = null;

    /**
     * Reassigned on every getApproveFragment call, so it refers to the most recently created
     * instance.
     */
    protected FillrFormApproveFragment approveFragment;
    private FillrPinFragment pinFragment;
    private DashboardCalculation dashboard;

    protected boolean hasTourShown = false;
    /**
     * Assigned only in signUpAndFillFlow and showPinAndDoFill, both reached through initView. flip
     * posts to it, so flip must run after initView.
     */
    protected Handler handler = null;

    protected boolean mbFirstTimeUser = false;
    /**
     * True from onInitView or onResume until onPause. replaceFragment and animateFragments make no
     * transaction while it is false.
     */
    protected boolean mIsActive = false;
    /**
     * Starts as null, so the first keyboard check never equals it and the panel's layout params
     * are applied once.
     */
    private Boolean mPanelKeyboardOpen;
    /**
     * Milliseconds taken by the last successful mapping request. A value of 0 means no response
     * yet, which also blocks performance reporting.
     */
    private double mMappingRequestElapsedTime;


    /**
     * Namespaces from the last mapping response, in server order. It is null before the first
     * response, so getProcessedFields can return null.
     */
    private ArrayList<String> fieldNamespaces;

    @Override
    public void onInitView(Bundle savedInstanceState) {
        this.setContentView(R.layout.com_quatalor_form_approve_activity);

        GoogleAnalytics.getInstance(this)
                .getLogger()
                .setLogLevel(Logger.LogLevel.VERBOSE);
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(5);
        mAnalytics = new FillrBSDKAnalyticsManager(this);

        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        boolean tabletSize = this.getResources().getBoolean(R.bool.is_tablet);
        if (!tabletSize) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mIsActive = true;
        preferenceStore = new AppPreferenceStore(this);
        mNavBar = (RelativeLayout) this.findViewById(R.id.nav_bar);
        mSecondaryRootView = (RelativeLayout) this.findViewById(R.id.secondaryRootView);
        mProgressIndicator = (ProgressBar) this.findViewById(R.id.device_check_spinner);

        frontView = (LinearLayout) this.findViewById(R.id.frontView);
        backView = (LinearLayout) this.findViewById(R.id.backView);

        // Tapping outside the panel finishes at once, without the cancel performance report that
        // cancelAndCloseProcess sends.
        View root_view = this.findViewById(R.id.topContainer);
        root_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profileStore = ProfileStore_.getInstance_(this);
        Schema schema = Schema_.getInstance_(this);
        dashboard = new DashboardCalculation(this, schema, profileStore);

        // extractSDKData calls softClear on profileStore and setBrowserData on mAnalytics, so both
        // must be assigned above. initActivity must set fragmentManager before initView uses
        // replaceFragment. initView also runs after the buttons are looked up, because the sign-up
        // path hides the cancel button.
        extractSDKData(savedInstanceState);
        initActivity();

        this.cancel_button = (Button) this.findViewById(R.id.f_cancel_button);
        this.cancel_button.setOnClickListener(this.onCancel);
        this.cancel_button.setTransformationMethod(null);

        this.next_button = (Button) this.findViewById(R.id.f_next_button);
        this.next_button.setOnClickListener(this.onNext);
        // The next button stays hidden and disabled until showNextButton is called for a sign-up
        // step.
        this.next_button.setEnabled(false);
        this.next_button.setTransformationMethod(null);
        this.next_button.setVisibility(View.INVISIBLE);

        this.fill_button = (ImageButton) this.findViewById(R.id.f_fill_button);
        this.fill_button.setOnClickListener(onFillClicked);
        this.fill_button.setEnabled(false);

        FontUtility.getInstance()
                .setCustomFont(this, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, this.cancel_button,
                        this.next_button);
        initView();

        clearClipBoardData();
    }

    /**
     * Restores request data. A fresh start (no saved state) instead clears the last profile
     * through softClear. Analytics are bound to the browser only when a developer key ends up
     * present.
     */
    private void extractSDKData(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        if (savedInstanceState != null) {
            mFields = savedInstanceState.getString(EXTRA_KEY_FIELDS);
            mDevKey = savedInstanceState.getString(EXTRA_KEY_DEV_KEY);
            mSecretKey = savedInstanceState.getString(EXTRA_KEY_SECRET_KEY);
            mPackageName = savedInstanceState.getString(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = savedInstanceState.getString(EXTRA_KEY_VERSION);
            mAdditionalInfo = savedInstanceState.getString(EXTRA_KEY_ADDITIONAL_INFO);
        } else {
            //clear the last profile data if we are not restoring from previous instance
            profileStore.softClear();
        }
        // When an intent exists, its extras overwrite anything restored above. An extra missing
        // from the intent becomes null even if saved state held a value.
        if (intent != null) {
            mFields = intent.getStringExtra(EXTRA_KEY_FIELDS);
            mDevKey = intent.getStringExtra(EXTRA_KEY_DEV_KEY);
            mSecretKey = intent.getStringExtra(EXTRA_KEY_SECRET_KEY);
            mPackageName = intent.getStringExtra(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = intent.getStringExtra(EXTRA_KEY_VERSION);
            mAdditionalInfo = intent.getStringExtra(EXTRA_KEY_ADDITIONAL_INFO);
        }

        if (mDevKey != null) {
            FillrGASDKAnalyticsHelper.init(this.mDevKey);
            mAnalytics.setBrowserData(this.mDevKey, mPackageName);
        }
    }

    @Override
    public void onMenuToggled() {
    }

    @Override
    protected void setActionbarColor(BaseFragment fragment) {
    }

    @Override
    public boolean shouldShowSignUp() {
        return true;
    }

    /**
     * Reads the primary clip's first item, or the legacy clipboard's text before Honeycomb. If it
     * exactly equals the load marker, the clip is replaced with a "com.quatalor.triggerautofill"
     * clip whose text is empty. Any other content, or an empty clipboard, is left untouched.
     */
    private void clearClipBoardData() {
        String clipText = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null
                    && clipboard.hasPrimaryClip()) {
                ClipData data = clipboard.getPrimaryClip();

                if (data != null
                        && data.getItemCount() > 0) {
                    // String.valueOf turns a null item text into the string "null", which cannot
                    // match the marker.
                    clipText = String.valueOf(data
                            .getItemAt(0).getText());
                }
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null
                    && clipboard.getText() != null) {
                clipText = clipboard.getText().toString();
            }
        }
        // Only an exact match of the first clip item's text counts; an empty clipboard leaves
        // clipText null and nothing is written.
        boolean trigger = "com.quatalor.load.yes"
                .equals(clipText);
        if (trigger) {
            setClipboardData("com.quatalor.triggerautofill", "");
        }
    }

    /**
     * On Honeycomb and later the clip carries key as its label and value as its text. The older
     * clipboard API has no labels, so only value is written there.
     */
    @SuppressLint("NewApi")
    private void setClipboardData(String key, String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(key, value);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(value);
        }
    }

    /**
     * The cancel button either leaves an array-selection or incomplete-fields screen, or steps
     * back and finally closes (see selectAndShowFillView).
     */
    View.OnClickListener onCancel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectAndShowFillView();
        }
    };

    View.OnClickListener onFillClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Does nothing until some approve fragment has been created through
            // getApproveFragment.
            if (approveFragment != null) {
                FillrGASDKAnalyticsHelper.sendTrackingInfo(FillrBSDKProfileDataApproveActivity.this, "Approve Screen", "Populate", "Submit", "Fill Button");
                approveFragment.showFillPrompt();
            }
        }
    };

    /**
     * The current fragment is saved to manage the next button accordingly.
     */
    private FillrBSDKBaseFragment currentFragment = null;

    /**
     * Marks the user as first-time before starting sign-up. isFirstTimeUser reports this flag to
     * fragments.
     */
    private void startSignUpFlow() {
        mProgressIndicator.setVisibility(View.GONE);
        cancel_button.setVisibility(View.GONE);
        mbFirstTimeUser = true;
        signUpAndFillFlow();
    }

    /**
     * Users with both a PIN and a finished sign-up go to the PIN-or-fill path. Anyone else is
     * tracked as a sign-up screen view and sent into the sign-up flow.
     */
    public void initView() {
        if (preferenceStore.hasPinSetup() && preferenceStore.isSignUpCompleted()) {
            //do fill and pop PIN
            showPinAndDoFill();
        } else {
            FillrGASDKAnalyticsHelper.sendTrackingInfo(this, "SDK SignUp Screen",
                    "SIGN_UP", "LOGIN",
                    "SDK SignUp Screen");

            startSignUpFlow();
        }
    }

    public void setEmptyFieldsNotif(boolean show) {
        preferenceStore.setEmptyFieldsNotify(show);
    }

    public boolean showEmptyFieldsNotif() {
        return preferenceStore.isEmptyFieldsNotify();
    }

    /**
     * Also creates the handler that flip needs. replaceFragment makes frontView visible again,
     * because the target container is frontViewFrame.
     */
    private void signUpAndFillFlow() {

        handler = new Handler(getMainLooper());

        frontView.setVisibility(View.GONE);
        replaceFragment(new FillrPinFragment(), "FillrPinFragment", R.id.frontViewFrame);
    }

    /**
     * Reloads both profile stores so the approve fragment sees current data. It then shows a
     * fragment created with processing enabled and asks it to start processing.
     */
    public void loadFillView() {
        if (profileStore != null) {
            profileStore.load();
            TempProfileStore tempProfileStore = TempProfileStore.getInstance(this);
            tempProfileStore.reloadData();
            cancel_button.setVisibility(View.VISIBLE);
            frontView.setVisibility(View.GONE);

            replaceFragment(getApproveFragment(true), "fillrApproveTag", R.id.fragment_container);
            sendRequestProcessFields();
        }
    }

    /**
     * Same as loadFillView, except it does not reload the temporary profile store or hide the
     * front view.
     */
    public void loadFillViewOntoStack() {
        if (profileStore != null) {
            profileStore.load();
            cancel_button.setVisibility(View.VISIBLE);
            replaceFragment(getApproveFragment(true), "fillrApproveTag", R.id.fragment_container);
            sendRequestProcessFields();
        }
    }

    /**
     * If a stored PIN loads, it goes straight to the fill view and starts schema download.
     * Otherwise the approve fragment is placed behind, without processing, and the PIN fragment is
     * shown in the front frame.
     */
    protected void showPinAndDoFill() {
        handler = new Handler(getMainLooper());

        if (profileStore != null && profileStore.loadStoredPin()) {

            loadFillView();
            this.startService(new Intent(this, DownloadSchemaService.class));

        } else {
            replaceFragment(getApproveFragment(), "fillrApproveTag", R.id.fragment_container);
            pinFragment = new FillrPinFragment();
            replaceFragment(pinFragment, "FillrPinFragment", R.id.frontViewFrame);
        }

        setGlobalListener();
    }

    /**
     * Detects the soft keyboard from the size of the visible window and re-anchors the secondary
     * panel. Without the keyboard the 512×780 dp panel sits at the bottom; with it, the panel is
     * centered.
     */
    protected void setGlobalListener() {
        final View activityRootView = this.findViewById(R.id.act_layout_container);
        if (activityRootView != null) {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    if (r != null) {
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        if (activityRootView.getRootView() != null) {
                            // For example, a 1920 px root with a visible frame of 1000 px gives a
                            // difference of 920. That is more than 1920 / 4 = 480, so the keyboard
                            // counts as open.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            boolean keyboardOpen = heightDiff > activityRootView.getRootView().getHeight() / 4;
                            // New params lay the panel out again, which calls this listener again:
                            // they are set only when the keyboard opens or closes.
                            if (Boolean.valueOf(keyboardOpen).equals(mPanelKeyboardOpen)) {
                                return;
                            }
                            mPanelKeyboardOpen = keyboardOpen;
                            if (keyboardOpen) {
                                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int) Utils.dp2px(getResources(), 512f), (int) Utils.dp2px(getResources(), 780f));
                                relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                if (mSecondaryRootView != null) {
                                    mSecondaryRootView.setLayoutParams(relativeParams);
                                }
                            } else {
                                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int) Utils.dp2px(getResources(), 512f), (int) Utils.dp2px(getResources(), 780f));
                                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                relativeParams.setMargins(0, 0, 0, 0);
                                if (mSecondaryRootView != null) {
                                    mSecondaryRootView.setLayoutParams(relativeParams);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public FillrFormApproveFragment getApproveFragment() {
        return getApproveFragment(false);
    }

    /**
     * Creates a new fragment each call and stores it in approveFragment. The
     * "com.quatalor.startfillrprocess" argument tells the fragment whether to begin processing.
     */
    public FillrFormApproveFragment getApproveFragment(boolean startProcessing) {
        approveFragment = new FillrFormApproveFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("com.quatalor.startfillrprocess", startProcessing);
        approveFragment.setArguments(bundle);

        return approveFragment;
    }

    /**
     * Implemented by whoever calls getMappedFields. It receives each mapped namespace with its
     * profile value, plus the errors the server reported.
     */
    public interface FieldsRequestedListener {
        /**
         * Gets called once the associated fields for the fillID arrive. The mapped data is also set in the hashmap
         *
         * @param fieldsWithData The hash map containing the associated fields
         */
        public void onFieldsReceived(HashMap<String, String> fieldsWithData, ArrayList<String> mappingErrors);
    }

    /**
     * Only the most recent listener is kept, so a second request replaces the first request's
     * receiver.
     */
    private FieldsRequestedListener mFieldDownloadListener;


    private boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    /**
     * Show the selected array field information and send to the fill screen
     */
    public void selectAndShowFillView() {
        // Called from the cancel button. If an array-selection or incomplete-fields screen is
        // showing, the current field is stored and the approve screen is restored with the fill
        // button. Otherwise the approve fragment steps back; with no approve fragment, the process
        // is cancelled.
        Fragment selectionFrag = fragmentManager.findFragmentByTag("ArraySelection2FragmentTag");
        Fragment incompleteFrag = fragmentManager.findFragmentByTag("FillrIncompleteFieldsFragment");
        Fragment formFillFrag = fragmentManager.findFragmentByTag("fillrApproveTag");

        if (checkFragmentVisibility(selectionFrag, incompleteFrag)) {
            if (incompleteFrag instanceof FillrIncompleteFieldsFragment) {
                ((FillrIncompleteFieldsFragment) incompleteFrag).storeCurrentField();
            }
            if (formFillFrag instanceof FillrFormApproveFragment) {
                ((FillrFormApproveFragment) formFillFrag).userSelectedArray();
                ((FillrFormApproveFragment) formFillFrag).showProcessedElements();
                ((FillrFormApproveFragment) formFillFrag).setDefaultApproveScreen();
            }
            showFillButton();

        } else {
            if (approveFragment != null) {
                approveFragment.movePrevious();
            } else {
                cancelAndCloseProcess();
            }
        }
    }

    /**
     * Returns true as soon as one fragment is non-null and visible; nulls are skipped. For (null,
     * visibleFrag) the result is true. With no arguments the result is false.
     */
    private boolean checkFragmentVisibility(Fragment... fragments) {
        boolean retVal = false;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                retVal = isFragmentVisible(fragment);
                if (retVal) {
                    break;
                }
            }
        }

        return retVal;
    }

    public void setSelectedArrayFillView() {
        Fragment formFillFrag = fragmentManager.findFragmentByTag("fillrApproveTag");
        if (formFillFrag instanceof FillrFormApproveFragment) {
            ((FillrFormApproveFragment) formFillFrag).setArrayResult(false);
        }
    }

    /**
     * Pops the top back-stack entry asynchronously, which later triggers onBackStackChanged.
     */
    public void popBackStack() {
        FragmentManager fm = this.getSupportFragmentManager();
        fm.popBackStack();
    }

    public Button getCancelButton() {
        return this.cancel_button;
    }

    public Button getNextButton() {
        return this.next_button;
    }

    public ImageButton getFillButton() {
        return this.fill_button;
    }

    /**
     * Uses the page-field JSON from the intent. When that JSON is null, no request is made and the
     * listener is never called.
     */
    public void getMappedFields(FieldsRequestedListener fieldListener) {
        this.sendRequestToGetFields(this.getFields(), fieldListener);
    }

    public void sendFillPerformance() {
        this.sendPerformance(true);
    }

    public void sendCancelPerformance() {
        this.sendPerformance(false);
    }

    /**
     * Reports only after a mapping response has set both the elapsed time and a fill id. The
     * service receives the time, the fill id and whether the user filled.
     */
    private void sendPerformance(boolean filled) {
        if (this.mMappingRequestElapsedTime > 0 && this.mFillId != null) {
            Intent performanceService = new Intent(this, PerformanceStatsService.class);
            performanceService.putExtra("PerformanceStatsServiceElapsedTime", this.mMappingRequestElapsedTime);
            performanceService.putExtra("PerformanceStatsServiceFillID", this.mFillId);
            performanceService.putExtra("PerformanceStatsServiceFilled", filled);
            this.startService(performanceService);
        }
    }

    /**
     * Null when no schema instance is available. The value is passed into the mapping request as
     * is.
     */
    private String getSchemaVersion() {
        String retVal = null;
        Schema schema = Schema_.getInstance_(this);
        if (schema != null) {
            retVal = schema.getVersion();
        }
        return retVal;
    }

    /**
     * Send service request to get the mapped fields
     */
    private void sendRequestToGetFields(String json, FieldsRequestedListener fieldListener) {
        if (fieldListener != null && json != null) {
            try {
                this.mFieldDownloadListener = fieldListener;
                JSONObject request = FillrMappings.buildRequest(this, json,
                        this.getSchemaVersion(), this.mSDKVersion, this.mDevKey, this.mSecretKey);
                FillrApiClientService service = FillrConsumerAPIClient.createFillrAPIService(FillrApiClientService.class);
                JsonParser parser = new JsonParser();
                // Timing starts before the call is queued, so the result includes network time.
                // For example, a difference of 250,000,000 ns becomes 250.0 ms.
                long startTime = System.nanoTime();
                service.requestMappings(parser.parse(request.toString()), new retrofit.Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonObject, Response response) {
                        long endTime = System.nanoTime();
                        double mappingRequestElapsedTime = (endTime - startTime) / 1000000.0; //make it into milliseconds
                        onMappingResponse(jsonObject, mappingRequestElapsedTime);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (error != null) {
                            if (error.getResponse() != null) {
                                // A 401 status gets the unauthorised dialog. Any other status, a
                                // failure with no response (such as a network error), or a null
                                // error gets the generic failure dialog.
                                if (error.getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) { //if unauthorised
                                    showUnauthorisedError();
                                } else {
                                    showFailedRequestDialog();
                                }
                            } else {
                                showFailedRequestDialog();
                            }
                        } else {
                            showFailedRequestDialog();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                showFailedRequestDialog();
            }
        }
    }

    /**
     * Display unauthorised error
     */
    private void showUnauthorisedError() {
        DialogUtil.showFillDialog(this, getString(R.string.unauth_dialog_title),
                getString(R.string.unauth_dialog_body), getString(R.string.unauth_dialog_pos), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndCloseProcess();
                    }
                }, null, null);
    }

    /**
     * Display request failed dialog
     */
    private void showFailedRequestDialog() {
        DialogUtil.showGenericDialogNonCancellable(this,
                this.getString(R.string.failed_fill_dialog_title),
                this.getString(R.string.failed_fill_dialog_body),
                this.getString(R.string.failed_fill_dialog_pos),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndCloseProcess();
                    }
                });
    }

    /**
     * Stores the timing and fill id, then maps each namespace to the current profile value and
     * notifies the listener. A response that fails to parse is reported to Bugsnag, and the
     * listener is not called.
     */
    private void onMappingResponse(JsonElement jsonObject, double mappingRequestElapsedTime) {
        try {
            this.mMappingRequestElapsedTime = mappingRequestElapsedTime;
            mappingInfo = new JSONObject(jsonObject.toString());
            this.mFillId = (String) mappingInfo.opt("fill_id");

            // A LinkedHashMap keeps the server's namespace order for the listener.
            HashMap<String, String> fieldsWithData = new LinkedHashMap<>();
            fieldNamespaces = FillrMappings.getMappings(mappingInfo);
            ArrayList<String> mappingErrors = FillrMappings.getErrors(mappingInfo);
            for (String key : fieldNamespaces) {
                fieldsWithData.put(key, profileStore.getData(key));
            }

            if (this.mFieldDownloadListener != null) {
                this.mFieldDownloadListener.onFieldsReceived(fieldsWithData, mappingErrors);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    public void showTourDialog(DialogInterface.OnDismissListener listener) {
    }


    View.OnClickListener onNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Forwards to the last fragment shown if it implements the navigation listener;
            // otherwise the tap does nothing.
            if (currentFragment instanceof FillrSDKNavigationListener) {
                ((FillrSDKNavigationListener) currentFragment).onNextPressed();
            }
        }
    };
    /**
     * Set to true when the first front-view slide-out finishes.
     */
    private boolean initiated = false;
    private FillrBSDKAnalyticsManager mAnalytics = null;

    /**
     * Registers this activity for back-stack changes so the buttons follow fragment navigation.
     */
    protected void initActivity() {
        fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.addOnBackStackChangedListener(this);
        }
    }

    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int container) {
        replaceFragment(fragment, tag, container, false);
    }

    /**
     * Replaces the fragment in the container without adding to the back stack, so back does not
     * return to the previous one. If the activity is inactive or an argument is null, it only logs
     * an error.
     */
    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int container, boolean animate) {
        if (isActive() && fragment != null && tag != null && fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Custom animations are set before replace, so they apply to that operation.
            if (animate) {
                // Custom animations are set before replace, so they apply to that operation.
                ft.setCustomAnimations(R.anim.com_quatalor_in_from_left_frag,
                        R.anim.com_quatalor_out_to_right_frag);
            }
            ft.replace(container, fragment, tag);
            currentFragment = fragment;
            // Targeting the front frame also makes its wrapper visible, which undoes any earlier
            // GONE on frontView.
            if (container == R.id.frontViewFrame) {
                frontView.setVisibility(View.VISIBLE);
            }

            ft.commit();
        } else {
            Log.e(FillrBSDKProfileDataApproveActivity.class.getName(), "Could not load fragment");
        }
    }

    /**
     * Adds the fragment on top in the main container, unlike replaceFragment. It throws
     * IllegalArgumentException for a null fragment or tag, and it does not check whether the
     * activity is active.
     */
    public void pushFragmentOntoStack(FillrBSDKBaseFragment fragment, boolean addToBackStack, String tag) {
        if (fragment == null || tag == null || fragmentManager == null) {
            throw new IllegalArgumentException();
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        currentFragment = fragment;

        ft.commit();
    }

    /**
     * Adds the fragment with slide animations for both entering and popping. A null fragment, or
     * an inactive activity, makes this a no-op rather than an error.
     */
    public void animateFragments(FillrBSDKBaseFragment fragment, boolean addToBackStack, String tag) {
        if (mIsActive && fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                transaction.setCustomAnimations(R.anim.com_quatalor_in_from_right_frag,
                        R.anim.com_quatalor_out_to_right,
                        R.anim.com_quatalor_in_from_right_frag,
                        R.anim.com_quatalor_out_to_right);
                transaction.add(R.id.fragment_container, fragment, tag);
                if (addToBackStack) {
                    transaction.addToBackStack(tag);
                }

                currentFragment = fragment;
                transaction.commit();
            }
        }
    }

    public List<String> getProcessedFields() {
        return fieldNamespaces;
    }

    public String getFields() {
        return mFields;
    }

    /**
     * Returns location.domain from the field JSON. If the JSON does not parse or lacks either key,
     * the JSONException is caught and null is returned.
     */
    public String getDomain() {
        String retVal = null;
        String allfields = this.getFields();
        try {
            JSONObject json = new JSONObject(allfields);
            if (json.getJSONObject("location") != null) {
                retVal = json.getJSONObject("location").getString("domain");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public String getDevKey() {
        return mDevKey;
    }

    public JSONObject getMappingInfo() {
        return mappingInfo;
    }

    /**
     * While the approve fragment is visible, it refreshes its processed elements and restores the
     * default screen with the fill button once the stack is empty. Otherwise, if the top entry is
     * a sign-up fragment, the nav bar and next button are shown.
     */
    @Override
    public void onBackStackChanged() {
        Fragment formFillFrag = fragmentManager.findFragmentByTag("fillrApproveTag");

        int count = fragmentManager.getBackStackEntryCount();
        if (formFillFrag != null && formFillFrag.isVisible()) {
            if (formFillFrag instanceof FillrFormApproveFragment) {
                ((FillrFormApproveFragment) formFillFrag).showProcessedElements();

                if (fragmentManager.getBackStackEntryCount() == 0) {
                    showFillButton();
                    ((FillrFormApproveFragment) formFillFrag).setDefaultApproveScreen();
                }
            }
        } else if (count > 0) {
            // Back-stack entry names match fragment tags because pushFragmentOntoStack and
            // animateFragments pass the tag to addToBackStack.
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
            if (entry != null) {
                String tag = entry.getName();
                Fragment temp = fragmentManager.findFragmentByTag(tag);
                if (temp instanceof FillrBSDKBaseFragment) {
                    FillrBSDKBaseFragment fragment = (FillrBSDKBaseFragment) temp;
                    if (fragment instanceof FillrSignUpFragment) { //show next

                        showNavBar();
                        showNextButton();
                    }
                }
            }
        }
    }

    public void showNavBar() {
        mNavBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike the GONE used by showNextButton.
     */
    public void hideFillButton() {
        fill_button.setVisibility(View.INVISIBLE);
    }

    public void showFillButton() {
        fill_button.setVisibility(View.VISIBLE);
        next_button.setVisibility(View.GONE);
    }

    public void showNextButton() {
        fill_button.setVisibility(View.GONE);
        next_button.setVisibility(View.VISIBLE);
        next_button.setEnabled(true);
    }

    /**
     * Returns a JSON string with package, developer key and version only when all three are set.
     * Otherwise it returns the package name alone, which may be null.
     */
    private String getAdditionalInfo() {
        String retVal = null;
        try {
            if (mPackageName != null && mDevKey != null && mSDKVersion != null) {
                JSONObject json = new JSONObject();
                json.put("app_package", mPackageName);
                json.put("developer_key", mDevKey);
                json.put("version", mSDKVersion);
                retVal = json.toString();
            } else {
                retVal = mPackageName;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Clearing mIsActive here stops later fragment transactions made through replaceFragment and
     * animateFragments. Queued analytics events are flushed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        if (mAnalytics != null) {
            mAnalytics.sendMixPanelEvents();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        // Applies the bottom slide transition each time the activity resumes.
        this.overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
    }

    /**
     * Shows the back view, then slides the front view away 300 ms later. Removing pending
     * callbacks first means several quick calls run the slide only once.
     */
    public void flip() {
        this.backView.setVisibility(View.VISIBLE);

        // slide the front view away after a short delay
        handler.removeCallbacks(rotate);
        handler.postDelayed(rotate, 300);
    }

    private Runnable rotate = new Runnable() {
        public void run() {
            // After the slide-down ends, the front view is removed from layout and the window
            // switches to resize mode for the keyboard.
            Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
            frontView.startAnimation(slideDown);

            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (!initiated) {
                        initiated = true;
                    }
                    frontView.setVisibility(View.GONE);

                    Window window = getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    };

    /**
     * Send request to process fields
     */
    public void sendRequestProcessFields() {
        // Looks up the approve fragment by tag and starts its processing. If nothing with that
        // tag, or a different type, is found, nothing happens.
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }
        Fragment formFillFrag = fragmentManager.findFragmentByTag("fillrApproveTag");
        if (formFillFrag instanceof FillrFormApproveFragment) {
            ((FillrFormApproveFragment) formFillFrag).startProcess();
        }
    }

    /**
     * Show approve fragment and proceed with fill
     */
    public void showFillrFormApproveFragment() {
        // Tells the PIN fragment, if one is registered under its tag, to show the fill view, and
        // reveals the cancel button.
        if (fragmentManager == null) {
            fragmentManager = this.getSupportFragmentManager();
        }

        Fragment formFillFrag = fragmentManager.findFragmentByTag("FillrPinFragment");
        if (formFillFrag instanceof FillrPinFragment) {
            ((FillrPinFragment) formFillFrag).showFillView();
        }

        if (cancel_button != null) {
            cancel_button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves request data under the same keys extractSDKData reads. On recreation, intent extras
     * still take precedence over these values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_FIELDS, mFields);
        outState.putString(EXTRA_KEY_DEV_KEY, mDevKey);
        outState.putString(EXTRA_KEY_SDK_PACKAGE, mPackageName);
        outState.putString(EXTRA_KEY_VERSION, mSDKVersion);
        outState.putString(EXTRA_KEY_ADDITIONAL_INFO, mAdditionalInfo);
    }

    /**
     * Marks the result as cancelled, reports cancel performance when a mapping response exists,
     * and finishes.
     */
    public void cancelAndCloseProcess() {
        this.setResult(Activity.RESULT_CANCELED);
        this.sendCancelPerformance();
        this.finish();
    }

    public String getSDKPackageReferrerName() {
        return this.mPackageName;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isFirstTimeUser() {
        return mbFirstTimeUser;
    }

    public void setFirstTimeUser(boolean firstTimeUser) {
        this.mbFirstTimeUser = firstTimeUser;
    }

    /**
     * Forwards to the analytics manager, which takes the event first and the context second.
     */
    public void sendAnalyticsEvent(int context, FillrBaseAnalytics event) {
        if (mAnalytics != null) {
            mAnalytics.sendAnalytics(event, context);
        }
    }

    public void sendAnalyticsDashboardStats() {
        if (dashboard != null && this.mAnalytics != null) {
            dashboard.trackDashboardStats(this.mAnalytics, false);
        }
    }

    /**
     * Returns 0 when either the dashboard or the analytics manager is missing, even though only
     * the dashboard supplies the count.
     */
    public int getNumFormFilled() {
        int retVal = 0;
        if (dashboard != null && this.mAnalytics != null) {
            retVal = dashboard.getNumFormsFilled();
        }
        return retVal;
    }

    public void setPeopleProps(String key, Object value) {
        if (this.mAnalytics != null) {
            this.mAnalytics.setPeopleProps(key, value);
        }
    }
}
