/*
 * Reuses the home screen as a profile-details screen. It turns off the feedback form flag on
 * creation, hides the dashboard layout once the view exists, and sets the action bar title each
 * time the back stack changes.
 */
package com.quatalor.profile;

import android.os.Bundle;
import android.view.View;

import com.quatalor.core.R;
import com.quatalor.home.HomeFragment;

public class FEProfileFragment extends HomeFragment {

    public static final String TAG = "FEProfileFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceStore.setFeedbackFormShow(false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.layout_dashboard).setVisibility(View.GONE);
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        setFillrActionBarTitle("Profile Details");
    }
}
