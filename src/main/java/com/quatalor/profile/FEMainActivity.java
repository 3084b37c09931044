/*
 * Hosts the profile manager's screens in R.id.fragment_container, with a side menu that is toggled
 * open and closed, a search box and a settings entry. onInitView wires these views and then opens
 * the profile. If the store already has a valid passcode, or one can be loaded from the stored
 * PIN, the home screen is shown at once. Otherwise FESDKMainActivity is started for a result, and
 * onActivityResult tries again or finishes. fillr-profile links, whether at start or through
 * onNewIntent, go to ImportUserProfileService. Back-stack changes are passed on to the fragment on
 * top.
 */
package com.quatalor.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatalor.browsersdk.activity.FESDKMainActivity;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.home.HomeFragment;
import com.quatalor.home.SearchResultFragment;
import com.quatalor.home.adapter.FMenuListviewAdapter;
import com.quatalor.settings.FESettingsFragment;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

/**
 * The profile manager: the home screen with the profile's sections, a side menu, a search box
 * and the settings. The profile is opened with the PIN modal before it is shown.
 */
public class FEMainActivity extends BaseActionbarActivity implements BaseFragment.OnFillRFragmentListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * This request code marks the PIN modal's result in onActivityResult.
     */
    private static final int REQUEST_OPEN_PROFILE = 100;

    private View mMenu;
    private TextView mMenuSubTitle;

    @Override
    public void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.fe_main_activity);
        mMenu = findViewById(R.id.f_menu);
        mMenuSubTitle = (TextView) findViewById(R.id.f_menu_subtitle);
        ListView menuList = (ListView) findViewById(R.id.f_menu_list);
        // The menu rows come from the f_menu_items array; the click handler treats row 0 as home
        // and every other row as settings.
        menuList.setAdapter(new FMenuListviewAdapter(this, getResources().getStringArray(R.array.f_menu_items)));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row tap first closes the menu, because onMenuToggled flips its visibility
                // and the menu is open whenever a row can be tapped.
                onMenuToggled();
                if (position == 0) {
                    // Home is reached by popping the whole back stack, which leaves the home
                    // fragment that showHome added with replace and no back-stack entry.
                    clearBackstack();
                } else {
                    showSettingsFragment(true);
                }
            }
        });
        findViewById(R.id.f_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuToggled();
            }
        });
        final EditText search = (EditText) findViewById(R.id.f_search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action with non-blank text opens results; returning
                // false for any other action lets the EditText handle it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().toString().trim().length() > 0) {
                    GeneralUtilities.hideKeyboard(FEMainActivity.this);
                    Bundle args = new Bundle();
                    args.putString("data", v.getText().toString().trim());
                    // The query is trimmed, e.g. "  visa " is passed as "visa". The results screen
                    // goes on the back stack, so Back returns to the screen below.
                    pushFragmentOntoStack(SearchResultFragment.newInstance(args), "search_result_tag");
                    return true;
                }
                return false;
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // On recreation savedInstanceState is not null, so the && skips openProfile; the fragment
        // manager restores the screens and neither home nor the PIN modal is started again.
        if (savedInstanceState == null && openProfile()) {
            showHome();
        }
        // This runs on every creation, recreation included, and getIntent stays the same, so a
        // link in the starting intent is handed to the import again after a recreation.
        importProfile(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        importProfile(intent);
    }

    /** A fillr-profile: link hands its profile to the import. */
    private void importProfile(Intent intent) {
        Uri link = intent.getData();
        // Intents without data and links with other schemes are ignored; the whole Uri is passed
        // under "data".
        if (link != null && "fillr-profile".equals(link.getScheme())) {
            startService(new Intent(this, ImportUserProfileService.class).putExtra("data", link));
        }
    }

    /** True when the profile is open; otherwise the PIN modal is started to open it. */
    private boolean openProfile() {
        ProfileStore profileStore = ProfileStore_.getInstance_(this);
        // A profile already opened in this process is used without asking again.
        if (profileStore.isValidPasscode) {
            return true;
        }
        // With a PIN set up, the stored PIN is tried first; the profile counts as open only if
        // isValidPasscode is true after load.
        if (getAppPreferenceStore().hasPinSetup() && profileStore.loadStoredPin()) {
            profileStore.load();
            if (profileStore.isValidPasscode) {
                return true;
            }
        }
        // Otherwise the modal asks for the PIN when one is set up, or has a new password created
        // when none is.
        Intent intent = new Intent(this, FESDKMainActivity.class);
        intent.putExtra(getAppPreferenceStore().hasPinSetup()
                ? FESDKMainActivity.EXTRA_LOAD_PROFILE : FESDKMainActivity.EXTRA_CREATE_PASSWORD, true);
        startActivityForResult(intent, REQUEST_OPEN_PROFILE);
        // False tells the caller not to show home yet; onActivityResult shows it once the modal
        // returns RESULT_OK.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_PROFILE) {
            // After RESULT_OK, openProfile is checked again, and if it still fails it starts the
            // modal once more instead of finishing. Any other result, such as Back in the modal,
            // closes this activity.
            if (resultCode == RESULT_OK && openProfile()) {
                showHome();
            } else if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    private void showHome() {
        // replace without addToBackStack makes home the base screen that clearBackstack returns
        // to.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, HomeFragment.newInstance(), HomeFragment.TAG)
                .commit();
        // The subtitle is set here because the profile, and so the name, can only be read once the
        // profile is open.
        setMenuSubTitle();
    }

    @Override
    public void onMenuToggled() {
        // Switches the menu between VISIBLE and GONE; the row and button handlers use this both to
        // open it and to close it.
        mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setActionbarColor(BaseFragment fragment) {
    }

    @Override
    public void setMenuSubTitle() {
        // The action-bar subtitle and the menu's subtitle get the same name. When the profile has
        // neither a first nor a last name, getProfileName returns null and both are cleared.
        super.setMenuSubTitle();
        mMenuSubTitle.setText(getProfileName());
    }

    public void clearBackstack() {
        // Passing a null name with POP_BACK_STACK_INCLUSIVE pops every entry at once; for example,
        // settings on top of search results are both removed in one call.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showSettingsFragment(boolean addToBackStack) {
        // Settings is added over the current screen in fragment_container. With addToBackStack
        // false it gets no back-stack entry, so Back does not pop it.
        pushFragmentOntoStack(FESettingsFragment.newInstance(), addToBackStack, FESettingsFragment.TAG);
    }

    /** Tells the screen on top that the back stack changed. */
    @Override
    public void onBackStackChanged() {
        // The fragment on top is found by the container's id; a fragment that does not extend
        // BaseFragment is not called.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (top instanceof BaseFragment) {
            ((BaseFragment) top).onBackStackChanged();
        }
    }
}
