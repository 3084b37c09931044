/*
 * Shows one profile section, looked up in the schema by the path key in the arguments, as an
 * expandable list. In grouped mode it also offers a button that adds another entry to an array or
 * address group. onCreateView must run first, because it sets the section, the array manager and
 * the adapter that the click handler, onActivityResult and onBackStackChanged use. A value chosen
 * in the picker comes back through onActivityResult, goes into the shared ProfileStore and is
 * saved, and then the list redraws and moves to the next field.
 */
package com.quatalor.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.profile.adapter.ProfileDetailedAdapter;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the profile: its fields, or the entries of an array or the addresses, which can
 * be added to.
 */
public class ProfileDetailedViewFragment extends BaseFragment {

    /** What the section offers for its entries. */
    public interface ArrayFunctions {
    }

    /**
     * These Bundle keys are written by newInstance and read by onCreateView, addableArray and
     * elements, and getArguments is never checked for null.
     */
    private static final String ARG_PATH_KEY = "pathKey";
    private static final String ARG_GROUPED = "grouped";

    private Element mSection;
    private PopArrayManager mArrayManager;
    private ProfileDetailedAdapter mAdapter;

    /**
     * With groupedArrayOrAddress false, the screen lists the section's own children and hides the
     * add button.
     */
    public static ProfileDetailedViewFragment newInstance(String pathKey, boolean groupedArrayOrAddress) {
        ProfileDetailedViewFragment fragment = new ProfileDetailedViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH_KEY, pathKey);
        args.putBoolean(ARG_GROUPED, groupedArrayOrAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_profile_detailed_fragment, container, false);
        // The section is looked up before the adapter is built, since elements() and
        // addableArray() both read it.
        mSection = Schema_.getInstance_(getActivity()).getElement(getArguments().getString(ARG_PATH_KEY));
        mArrayManager = new PopArrayManager(ProfileStore_.getInstance_(getActivity()));
        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.f_listview);
        mAdapter = new ProfileDetailedAdapter(getActivity(), elements(), this, listView);
        listView.setAdapter(mAdapter);

        final Element array = addableArray();
        Button add = (Button) view.findViewById(R.id.btnAddArray);
        // The button stays hidden unless addableArray finds an array, so a screen that is not
        // grouped always hides it.
        add.setVisibility(array != null ? View.VISIBLE : View.GONE);
        if (array != null) {
            // The label names the array's first child, which stands for one entry.
            add.setText(getString(R.string.add_array, array.getFirstChildElement().getDisplayName()));
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is read again through elements() and handed to the adapter before
                    // it redraws, so the new entry shows.
                    mArrayManager.addNamespaceToProfile(array, true);
                    mAdapter.setAllData(elements());
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        setFillrActionBarTitle(mSection.getDisplayName());
        return view;
    }

    /** The array whose entries this section lists, or null. */
    private Element addableArray() {
        // A grouped section that is itself an array is returned as it is; otherwise the array
        // manager is asked for an extra address element.
        if (!getArguments().getBoolean(ARG_GROUPED)) {
            return null;
        }
        return mSection.isArrayElement() ? mSection : mArrayManager.getExtraAddressElement(mSection);
    }

    /**
     * There are three cases: without grouping, a copy of the section's children; for a grouped
     * array, every entry read for its first child's namespace; for any other grouped section, its
     * address elements.
     */
    private List<Element> elements() {
        if (!getArguments().getBoolean(ARG_GROUPED)) {
            return new ArrayList<Element>(mSection.getChildElements());
        }
        if (mSection.isArrayElement()) {
            return mArrayManager.readAllArrayElementsForNameSpace(mSection.getFirstChildElement());
        }
        return mArrayManager.getAddressElements(mSection);
    }

    /** A value chosen in the picker is stored, and the next field is offered. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled, and a cancelled result or a missing intent leaves the
        // profile as it was.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            ProfileStore profileStore = ProfileStore_.getInstance_(getActivity());
            profileStore.setData(data.getStringExtra("element.key"), data.getStringExtra("element.value"));
            // store() writes only when the current passcode opens the stored profile; otherwise
            // the value stays in memory.
            profileStore.store();
            mAdapter.notifyDataSetChanged();
            mAdapter.moveToNextField();
        }
    }

    @Override
    public void onBackStackChanged() {
        // The section's title is set again on each back stack change.
        setFillrActionBarTitle(mSection.getDisplayName());
    }
}
