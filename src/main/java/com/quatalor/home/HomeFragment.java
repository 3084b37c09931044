/*
 * A home screen fragment that shows a dashboard (profile image, completeness arc, forms filled,
 * keystrokes saved) above a list of the schema's root elements. onCreate zeroes
 * DashboardCalculation's shared figures. onCreateView then builds the views, runs both dashboard
 * setters before animateViews, fills the list adapter, and adds a feedback header once enough
 * forms are filled. List clicks either dismiss that header (all feedback buttons, with rate-us
 * also opening the Play Store) or push a detailed profile fragment and send a Google Analytics
 * event. The host activity must implement OnFillRFragmentListener or onAttach throws.
 */
package com.quatalor.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrGAAnalyticsManager;
import com.quatalor.core.customviews.ArcProgress;
import com.quatalor.core.utilities.ProfileImageUtility;
import com.quatalor.home.adapter.BaseProfileHomeListViewAdapter;
import com.quatalor.home.adapter.FProfileHomeListViewAdapter;
import com.quatalor.infopages.Feedback;
import com.quatalor.profile.ProfileDetailedViewFragment;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class HomeFragment extends BaseFragment	implements View.OnClickListener {
	
	public static final String TAG = "home_fragment";
	private static final int FILLR_PERM_REQUEST_EXTERNAL_STORAGE = 10;
	private OnFillRFragmentListener mListener = null;
	private RecyclerView listView = null;
    private FProfileHomeListViewAdapter adapter = null;
	private Schema schema = null;
	private ImageView profileImage = null;
	private ImageView profileImagePlaceHolder = null;
	private ProfileImageUtility profileImageUtility = null;
	private ProfileStore profileStore = null;
	private TextView mKeystrokeCount = null;
	private TextView mNumFormsFilled = null;
    private ArcProgress progressBar = null;
    private DashboardCalculation dashboard = null;
    private RecyclerView.LayoutManager mLayoutManager;

	private boolean dashboardCalculationsStarted=false;

    private Feedback mFeedback;

    /**
     * The arguments bundle is empty; it only gives the fragment a non-null argument set.
     */
    public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public HomeFragment() {
	};

	/**
	 * Zeroing the shared figures here means any nonzero figure differs on the next onCreateView,
	 * so the dashboard animates once per fragment creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // reset the dashboard count
        DashboardCalculation.resetCount();
	}

	@Override
	public void onBackStackChanged() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.f_fragment_home, container,false);

		listView = (RecyclerView) view.findViewById(R.id.f_home_listview);
		schema = Schema_.getInstance_(getActivity());
        mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);
		// A fresh list copy is handed to the adapter rather than the schema's own collection.
		List<Element> elements = new ArrayList<Element>(schema.getRootElements());
        profileImage = (ImageView) view.findViewById(R.id.f_dashboard_image);
		profileImagePlaceHolder = (ImageView) view.findViewById(R.id.img_placeholders);
		mKeystrokeCount = (TextView) view.findViewById(R.id.f_keystrokes);
		mNumFormsFilled = (TextView) view.findViewById(R.id.f_forms_filled);
        progressBar = (ArcProgress) view.findViewById(R.id.arc_progress1);

		profileImage.setOnClickListener(this);
		profileImagePlaceHolder.setOnClickListener(this);
        // The image helper is only built when a main activity is available; setProfileImage checks
        // for null to match.
        if (getMainActivity() != null) {
            profileImageUtility = new ProfileImageUtility(this,
                    profileImage, profileImagePlaceHolder,
                    getMainActivity().getAppPreferenceStore());
        }
		profileStore = ProfileStore_.getInstance_(getActivity());

        mFeedback = new Feedback(getActivity(), profileStore);

		// The dashboard: profile completeness, forms filled and keystrokes saved.
		dashboard = new DashboardCalculation(getActivity(), schema, profileStore);
		// Both setters must run before animateViews because they store the target views and raise
		// the animation flag.
		dashboard.setProfileProgress(progressBar);
		try {
			dashboard.setFormsFilledKeyStrokes(mKeystrokeCount, mNumFormsFilled);
		} catch (SQLException e) {
			// After a failure the forms and keystrokes figures keep their previous shared values,
			// while the progress may still animate.
			Log.e(HomeFragment.class.getSimpleName(), "Forms filled not counted", e);
		}
		dashboard.animateViews();

		// Creates the adapter, so it must run before the header and touch-listener calls below
		// that use it.
		populateProfileElements(elements);

		BaseActionbarActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			mainActivity.showLogo();
		}

		//MixPanel Tweaks
		Tweak<Integer> feedbackCard = MixpanelAPI.intTweak("FeedbackCardDisplayFormFilled", 3);
		// The feedback header appears only once the number of filled forms reaches the remotely
		// tweakable threshold, 3 by default.
		if (mPreferenceStore != null && mPreferenceStore.shouldShowFeedbackForm() && dashboard != null && dashboard.getNumFormsFilled() >= feedbackCard.get()) {
			adapter.setHasHeaderView(true);
		}
        // Needs the adapter created in populateProfileElements.
        adapter.setItemTouchListener(listView);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs after onCreateView so the image views and their helper already exist.
		setProfileImage();
	}

	@Override
	public void onClick(View v) {
	}

	public void setProfileImage() {
		if (profileImageUtility != null) {
			profileImageUtility.setIfPreviouslySelected();
		}
	}

    /**
     * Persisting the flag keeps the header hidden on later creations; the notify redraws the list
     * without it.
     */
    private void hideFeedbackView() {
        mPreferenceStore.setFeedbackFormShow(false);
        adapter.setHasHeaderView(false);
        adapter.notifyDataSetChanged();
    }

	/**
	 * The adapter is built on the first call only; later calls swap in the new elements and reuse
	 * it.
	 */
	private void populateProfileElements(List<Element> elements) {
		if (adapter == null) {
			adapter = new FProfileHomeListViewAdapter(getActivity(),
                    elements, new BaseProfileHomeListViewAdapter.ProfileHomeListItemListener() {

                @Override
                public void onItemClicked(View caller, int adapterPosition) {
                    // Every feedback button dismisses the header; rate-us opens the store first.
                    if (caller.getId() == R.id.btnOne) {//Feedback button One

                        hideFeedbackView();
                    } else if (caller.getId() == R.id.btnTwo) {//Feedback button Two

                        hideFeedbackView();
                    } else if (caller.getId() == R.id.btn_feedback_skip) {//Skip feedback
                        hideFeedbackView();
                    } else if (caller.getId() == R.id.btn_feedback_rateus) {//Rate us in play store
                        openPlayStore();
                        hideFeedbackView();
                    } else if (caller.getId() == R.id.btn_feedback_share) {//Share feedback button
                        hideFeedbackView();
                    } else {
                        // Any click not on a feedback button is treated as a profile row, looked
                        // up by its adapter position.
                        Element element = adapter.getElement(adapterPosition);


                        startDetailedFragment(element);

                        // Send Google analytics profile view event
                        FillrGAAnalyticsManager.sendTrackingInfo(getActivity(),
                                "Profile View", "FILLAPP_PROFILE",
                                "SELECT", element.getPathKey());
                    }
				}
			}, mAnalytics);
            listView.setAdapter(adapter);
		} else {
			adapter.setElementData(elements);
			adapter.notifyDataSetChanged();
			// A view made again for a kept fragment has a new list, which takes the same adapter.
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Pushes the detail fragment only when the host is a BaseActionbarActivity; the flag passed is
	 * true for array or address elements.
	 */
	private void startDetailedFragment(Element element) {
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseActionbarActivity) {
			BaseActionbarActivity mainActivity = (BaseActionbarActivity) activity;
			if (mainActivity != null) {
				mainActivity.pushFragmentOntoStack(
						ProfileDetailedViewFragment.newInstance(element
								.getPathKey(), element.isArrayElement() || element.isAddress()),
						"profile_detailed_view_2");
			}
		}
	}

    /**
     * Opens the store app's page for this package; if no activity handles the market URI, a short
     * toast is shown instead.
     */
    private void openPlayStore() {
        final String appPackageName = getActivity().getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // The header flag is cleared before launching; the click handler also calls
            // hideFeedbackView afterwards, which persists the choice.
            adapter.setHasHeaderView(false);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Sorry, could not launch market",
                    Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails fast with a clearer message when the host lacks the listener interface.
		try {
			mListener = (OnFillRFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the listener once detached keeps this fragment from calling back into a gone
		// activity.
		mListener = null;
	}
}
