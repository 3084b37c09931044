package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.quatalor.core.analytics.FillrBSDKAnalyticsManager;
import com.quatalor.core.utilities.AppPreferenceStore;

/**
 * The base of the app's screens; the hosting activity tells each of them when its back stack changes.
 */
public abstract class BaseFragment extends Fragment {

    /** What a screen's host activity offers it. */
    public interface OnFillRFragmentListener {
    }

    protected AppPreferenceStore mPreferenceStore;
    protected FillrBSDKAnalyticsManager mAnalytics;

    /**
     * A fresh preference store and analytics manager on each attach, bound to the activity. Both
     * are null before onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPreferenceStore = new AppPreferenceStore(activity);
        mAnalytics = new FillrBSDKAnalyticsManager(activity);
    }

    public BaseActionbarActivity getMainActivity() {
        // Null when the fragment is detached or its host is another kind of activity.
        return getActivity() instanceof BaseActionbarActivity ? (BaseActionbarActivity) getActivity() : null;
    }

    /** The support library's Fragment of this version has no getContext. */
    public Context getContext() {
        return getActivity();
    }

    protected void setFillrActionBarTitle(String title) {
        // Skipped while the fragment is detached.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public abstract void onBackStackChanged();
}
