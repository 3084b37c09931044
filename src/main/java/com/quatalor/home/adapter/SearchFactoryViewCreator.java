/*
 * Adds nothing to FactoryViewCreator. Its one constructor passes the activity, fragment and array
 * callbacks straight to the parent, so it behaves exactly like the parent.
 */
package com.quatalor.home.adapter;

import android.app.Activity;

import com.quatalor.core.BaseFragment;
import com.quatalor.profile.ProfileDetailedViewFragment;
import com.quatalor.profile.adapter.FactoryViewCreator;

public class SearchFactoryViewCreator extends FactoryViewCreator {
    public SearchFactoryViewCreator(Activity activity, BaseFragment fragment, ProfileDetailedViewFragment.ArrayFunctions arrayFunctions){
        super(activity, fragment, arrayFunctions);
    }



}
