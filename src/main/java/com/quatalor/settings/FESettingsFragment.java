/*
 * Builds the settings screen. Two rows push the PIN settings and sync screens onto the main
 * activity's stack, and the inherited setDataForView fills a container from four info page JSON
 * file names. The title is set when the view is made and again on each back stack change. A static
 * helper records in the default shared preferences whether the PIN modal has been shown.
 */
package com.quatalor.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.core.R;
import com.quatalor.infopages.BaseInfoFragment;
import com.quatalor.sync.FESyncFragment;

/**
 * The settings screen: it leads to the PIN settings and the backup, and shows the information pages.
 */
public class FESettingsFragment extends BaseInfoFragment {

    public static final String TAG = "FESettingsFragment";
    /**
     * This is the preference key that setPinModelShown writes.
     */
    private static final String PIN_MODEL_SHOWN = "fe_pin_model_shown";

    public static FESettingsFragment newInstance() {
        return new FESettingsFragment();
    }

    /** Records that the PIN modal has been shown to the user. */
    public static void setPinModelShown(Context context, boolean shown) {
        // apply() writes in the background, so the call returns without waiting for the disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PIN_MODEL_SHOWN, shown).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_settings_fragment, container, false);
        // Each click pushes a fresh instance of the target screen, tagged with that screen's TAG.
        view.findViewById(R.id.fe_settings_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().pushFragmentOntoStack(FEPinSettingsFragment.newInstance(), true, FEPinSettingsFragment.TAG);
            }
        });
        view.findViewById(R.id.fe_settings_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().pushFragmentOntoStack(FESyncFragment.newInstance(), true, FESyncFragment.TAG);
            }
        });
        setDataForView(new String[] {"about.json", "privacy.json", "terms.json", "security.json"},
                (ViewGroup) view.findViewById(R.id.fe_info_pages));
        setFillrActionBarTitle(getString(R.string.fe_settings_title));
        return view;
    }

    @Override
    public void onBackStackChanged() {
        // The title is restored on each back stack change, so it comes back after a screen pushed
        // from here replaced it.
        setFillrActionBarTitle(getString(R.string.fe_settings_title));
    }
}
