/*
 * Shows the Autofill PIN options as a RecyclerView list and routes each tap to the matching
 * action. setupUI picks the rows from preference state: a single create-PIN row when no user-set
 * PIN exists, and otherwise change, forgot and a checkable toggle row. processClick matches each
 * tap by the row's id and either launches FESDKMainActivity for a result or pushes
 * FEForgotPinFragment. The list is rebuilt whenever one of those activities returns or the back
 * stack changes, so it follows any PIN state they alter.
 */
package com.quatalor.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.browsersdk.activity.FESDKMainActivity;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.settings.adapter.PinSettingsAdapter;

import java.util.ArrayList;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

public class FEPinSettingsFragment extends BaseFragment {

    public static final String TAG = "FEPinSettingsFragment";
    /**
     * The three request codes are distinct so onActivityResult can recognise each launch from this
     * fragment; the toggle code is also sent as an extra.
     */
    public static final int REQUEST_CODE_CREATE_NEW_PIN = 0;
    public static final int REQUEST_CODE_CHANGE_PIN = 1;
    public static final int REQUEST_CODE_TOGGLE_PIN = 2;

    private RecyclerView.LayoutManager mLayoutManager;
    private PinSettingsAdapter adapter;
    private RecyclerView settingsList;
    /**
     * Assigned in onViewCreated before the first setupUI call; its encrypted PIN decides the
     * toggle row's checked state.
     */
    private AuthenticationStore_ store;

    ProfileStore profileStore;

    public static FEPinSettingsFragment newInstance() {
        FEPinSettingsFragment fragment = new FEPinSettingsFragment();
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_pin_settings_fragment, container, false);
        settingsList = (RecyclerView) view.findViewById(R.id.id_menu_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager = new LinearLayoutManager(getActivity());
        settingsList.setLayoutManager(mLayoutManager);
        profileStore = ProfileStore_.getInstance_(getContext());
        store = AuthenticationStore_.getInstance_(getContext());
        setupUI();
    }


    /**
     * The adapter must tag each clicked view with its Integer position; the tag is unboxed to int
     * and used to fetch the row, whose id picks the action.
     */
    PinSettingsAdapter.SettingsListItemClicked onItemclicked = new PinSettingsAdapter.SettingsListItemClicked() {
        @Override
        public void onMenuItemClicked(View v) {
            int position = (int) v.getTag();
            PinSettingsAdapter.SettingsListItem item = adapter.getItem(position);
            processClick(item.getId(), item);
        }
    };

    private void setupUI() {
        ArrayList<PinSettingsAdapter.SettingsListItem> items = null;
        // The existing-PIN rows need a PIN that is set up and is not the SDK-created default; a
        // default PIN, or none at all, gets the create-PIN row instead.
        if (!mPreferenceStore.isDefaultPin() && mPreferenceStore.hasPinSetup()) {//pin has setup by user
            if (mPreferenceStore.hasPinSetup()) {
                items = getViewPinExists();
            }

        } else {
            items = getViewCreatePin();
        }
        // A new adapter is built on each call, so every rebuild discards the previous rows rather
        // than updating them.
        adapter = new PinSettingsAdapter(getContext(), items, onItemclicked);
        settingsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setFillrActionBarTitle("Autofill Settings");
    }

    // Item ids: 1 change PIN, 2 forgot PIN, 3 toggle PIN request, 4 create PIN
    private void processClick(int resourceId, PinSettingsAdapter.SettingsListItem settingsListItem) {


        // Ids not matched by a case are ignored.
        switch (resourceId) {
            case 4:
                Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
                intent.putExtra("FESDKMainActivity_EXTRA_CREATE_PASSWORD", true);
                intent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_VIEW", TAG);
                // Create passes toggle value 1, the same value startPinToggleActivity sends for an
                // unchecked toggle row.
                intent.putExtra("FESDKMainActivity_EXTRA_TOGGLE_PASSWORD", 1);
                startActivityForResult(intent, REQUEST_CODE_CREATE_NEW_PIN);
                break;
            case 1:
                Intent intentModify = new Intent(getActivity(), FESDKMainActivity.class);
                intentModify.putExtra("FESDKMainActivity_EXTRA_CHANGE_PASSWORD", true);
                startActivityForResult(intentModify, REQUEST_CODE_CHANGE_PIN);
                break;

            case 2:
                BaseActionbarActivity mainActivity = getMainActivity();
                mainActivity.pushFragmentOntoStack(FEForgotPinFragment.newInstance(), true, FEForgotPinFragment.TAG);
                break;

            case 3:
                startPinToggleActivity(settingsListItem.isChecked());
                break;

        }
    }

    private ArrayList<PinSettingsAdapter.SettingsListItem> getViewPinExists() {
        ArrayList<PinSettingsAdapter.SettingsListItem> items = new ArrayList<>();
        items.add(new PinSettingsAdapter.SettingsListItem(1, "Change Autofill PIN", "", false));
        items.add(new PinSettingsAdapter.SettingsListItem(2, "Forgot Autofill PIN", "", false));
        // The toggle row starts checked only when the store is non-null and holds no encrypted
        // PIN.
        items.add(new PinSettingsAdapter.SettingsListItem(3, "Request PIN every time I fill a form", "", (store != null && store.getEncryptedPin() == null)));
        return items;
    }

    private ArrayList<PinSettingsAdapter.SettingsListItem> getViewCreatePin() {
        ArrayList<PinSettingsAdapter.SettingsListItem> items = new ArrayList<>();
        items.add(new PinSettingsAdapter.SettingsListItem(4, "Create PIN", "", false));
        return items;
    }

    @Override
    public void onBackStackChanged() {
        // Rebuilding here refreshes the rows after a pushed fragment such as FEForgotPinFragment
        // is popped, so they reflect preference flags it changed.
        setupUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are not inspected: any return from these three launches,
        // including a cancelled one, triggers a rebuild.
        if (requestCode == REQUEST_CODE_CREATE_NEW_PIN || REQUEST_CODE_CHANGE_PIN == requestCode || requestCode == REQUEST_CODE_TOGGLE_PIN) {
            setupUI();
        }
    }

    private void startPinToggleActivity(boolean isChecked) {
        Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
        intent.putExtra("FESDKMainActivity_EXTRA_LOAD_PROFILE", true);
        // The toggle value inverts the row's current state: a checked row sends 0 and an unchecked
        // row sends 1.
        intent.putExtra("FESDKMainActivity_EXTRA_TOGGLE_PASSWORD", !isChecked ? 1 : 0);
        intent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_VIEW", TAG);
        intent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_CODE", REQUEST_CODE_TOGGLE_PIN);
        startActivityForResult(intent, REQUEST_CODE_TOGGLE_PIN);
    }
}
