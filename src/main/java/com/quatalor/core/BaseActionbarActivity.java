package com.quatalor.core;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore_;

/**
 * The base of the app's activities: it sets up the shared state, then lets the subclass build its
 * view in onInitView, and shows fragments in R.id.fragment_container.
 */
public abstract class BaseActionbarActivity extends FragmentActivity {

    private AppPreferenceStore mAppPreferenceStore;
    /** Set while an activity of this app's own, such as a sign-in, is started from here. */
    protected boolean mLaunchedInAppActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after the Activity's own onCreate, so subclasses can set their content view here.
        // The saved state lets them skip building what is restored.
        onInitView(savedInstanceState);
    }

    public abstract void onInitView(Bundle savedInstanceState);

    public abstract void onMenuToggled();

    protected abstract void setActionbarColor(BaseFragment fragment);

    public boolean shouldShowSignUp() {
        return false;
    }

    public AppPreferenceStore getAppPreferenceStore() {
        // Created on first use and then kept for the activity's life.
        if (mAppPreferenceStore == null) {
            mAppPreferenceStore = new AppPreferenceStore(this);
        }
        return mAppPreferenceStore;
    }

    public void showLogo() {
        // getActionBar is null under a theme without an action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    public void pushFragmentOntoStack(Fragment fragment, String tag) {
        pushFragmentOntoStack(fragment, true, tag);
    }

    /**
     * add, not replace: the screens below stay in the container under the new one. The tag names
     * both the fragment and its back stack entry.
     */
    public void pushFragmentOntoStack(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        // commit throws IllegalStateException if called after the activity's state has been saved.
        ft.commit();
    }

    /** Shows the user's name from the profile under the title. */
    public void setMenuSubTitle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(getProfileName());
        }
    }

    /** The first and last name in the profile, or null when it holds neither. */
    protected String getProfileName() {
        ProfileStore_ profileStore = ProfileStore_.getInstance_(this);
        String first = profileStore.getData("PersonalDetails.FirstName");
        String last = profileStore.getData("PersonalDetails.LastName");
        // A missing part counts as empty and trim drops the joining space, so a first name "Ann"
        // with no last name gives "Ann".
        String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        return name.length() > 0 ? name : null;
    }

    public void setLaunchedInAppActivity() {
        mLaunchedInAppActivity = true;
    }
}
