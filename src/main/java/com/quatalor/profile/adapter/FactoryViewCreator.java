package com.quatalor.profile.adapter;

import android.app.Activity;

import com.quatalor.core.BaseFragment;
import com.quatalor.profile.ProfileDetailedViewFragment;

/**
 * What a view factory of the profile screens works with: the activity, the screen and the
 * screen's array functions.
 */
public class FactoryViewCreator {

    protected final Activity mActivity;
    protected final BaseFragment mFragment;
    protected final ProfileDetailedViewFragment.ArrayFunctions mArrayFunctions;

    /**
     * All three fields are final and set once. Subclasses read them directly.
     */
    public FactoryViewCreator(Activity activity, BaseFragment fragment, ProfileDetailedViewFragment.ArrayFunctions arrayFunctions) {
        mActivity = activity;
        mFragment = fragment;
        mArrayFunctions = arrayFunctions;
    }
}
