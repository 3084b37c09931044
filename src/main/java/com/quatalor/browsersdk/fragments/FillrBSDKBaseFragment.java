/*
 * Base for the fragments of the profile-approval activity. onCreate builds the preference store
 * that subclasses use as mPreferences. Helpers return the host cast to the approval activity, find
 * the fragment currently in the container, and cancel the whole process. It also styles sub-title
 * views and Material edit fields, and sets a terms text whose links are replaced, through convert,
 * by spans that hide the keyboard and open a download dialog.
 */
package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.core.R;
import com.quatalor.core.customviews.LinkClickableSpan;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.RichTextUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public abstract class FillrBSDKBaseFragment extends Fragment implements RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan> {

    /**
     * The visibility hint this fragment was last given.
     */
    private boolean mIsVisibleToUser;

    // Application Preferences
    protected AppPreferenceStore mPreferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Get preferences for app
         */
        mPreferences = new AppPreferenceStore(getContext());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored so that isVisibleToUser can report the last hint the framework gave.
        mIsVisibleToUser = isVisibleToUser;
    }

    /** The support library's Fragment of this version has no getContext. */
    public Context getContext() {
        // Returns the host activity, so the result is null before attach and after detach;
        // onCreate builds mPreferences from it.
        return getActivity();
    }

    public FillrBSDKProfileDataApproveActivity getSDKProfileActivity() {
        // The cast is unconditional, so callers must be hosted by the approval activity.
        return (FillrBSDKProfileDataApproveActivity) getActivity();
    }

    public boolean isVisibleToUser() {
        return mIsVisibleToUser;
    }

    /**
     * Empty by default; the array selection fragment overrides it to rebuild its list.
     */
    public void refreshView() {
    }

    public FillrBSDKBaseFragment getCurrentFragment() {
        FillrBSDKBaseFragment currentFragment = null;
        if (getActivity() != null) {
            FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
            if (supportFragmentManager != null) {
                // Returns whatever is in fragment_container, which may be null; the cast assumes
                // that fragment extends this base class.
                currentFragment = (FillrBSDKBaseFragment) supportFragmentManager.findFragmentById(R.id.fragment_container);
            }
        }

        return currentFragment;
    }

    protected void cancelProcess() {
        Activity activity = getActivity();
        // Only the approval activity can cancel; with any other host this does nothing.
        if (activity instanceof FillrBSDKProfileDataApproveActivity) {
            ((FillrBSDKProfileDataApproveActivity) activity).cancelAndCloseProcess();
        }
    }

    protected void setSubTitle(View containerView, String title) {
        // -1 leaves the text size unchanged, because only positive sizes are applied.
        setSubTitle(containerView, title, -1);
    }

    protected void setSubTitle(View containerView, String title, int size) {
        TextView subTitleTv = (TextView) containerView.findViewById(R.id.keystroke_title);
        TextView countTv = (TextView) containerView.findViewById(R.id.keystroke_count);
        TextView sufTv = (TextView) containerView.findViewById(R.id.keystroke_title_suffix);

        // The count and suffix views are hidden whenever they exist, leaving just the white
        // sub-title.
        if (countTv != null) {
            countTv.setVisibility(View.GONE);
        }
        if (sufTv != null) {
            sufTv.setVisibility(View.GONE);
        }
        if (subTitleTv != null) {
            subTitleTv.setText(title);
            subTitleTv.setTextColor(getResources().getColor(android.R.color.white));
            if (size > 0) {
                subTitleTv.setTextSize(size);
            }
        }
    }

    protected void setTermsAndConditions(TextView termsTv) {
        // Every "fillrweb" in the resource text becomes "http" before HTML parsing, so its anchors
        // turn into ordinary URL spans.
        Spanned improvedSpanned = Html.fromHtml(getString(R.string.terms_condition_policy).replace("fillrweb", "http"));
        termsTv.setText(improvedSpanned);
        termsTv.setMovementMethod(LinkMovementMethod.getInstance());

        // Each URLSpan is then replaced, through convert, by a clickable span whose taps go to
        // convert's listener.
        Spannable text = RichTextUtils.replaceAll((Spanned) (termsTv.getText()), URLSpan.class, this);
        termsTv.setText(text);
    }

    @Override
    public LinkClickableSpan convert(URLSpan urlSpan) {
        return new LinkClickableSpan(urlSpan.getURL(), new LinkClickableSpan.OnClickListener() {

            @Override
            public void onClick(String url) {
                GeneralUtilities.hideKeyboard(getActivity());
                GeneralUtilities.showDownloadDialog(getActivity(), url);
            }
        });
    }

    protected void setMaterialTextProperties(String text, String value, MaterialEditText tv) {

        // The floating label is pinned only when the value has non-blank text; a null or blank
        // value leaves the field's default behaviour.
        if (value != null && value.trim().length() > 0) {
            tv.setFloatingLabelAlwaysShown(true);
        }

        tv.setTextColor(getResources().getColor(R.color.com_quatalor_listview_profile_text));
        tv.setMetTextColor(getResources().getColor(R.color.com_quatalor_listview_profile_text));

        // The label text is used both inside the formatted hint and as the floating label.
        tv.setHint(getString(R.string.text_hint_sdk, text));
        tv.setFloatingLabelText(text);

        tv.setFloatingLabelTextColor(getResources().getColor(R.color.com_quatalor_txt_color_secondary));
        tv.setBaseColor(getResources().getColor(R.color.com_quatalor_teal_text_color));
        tv.setPrimaryColor(getResources().getColor(R.color.com_quatalor_listview_profile_underline_active));
        tv.setMetHintTextColor(getResources().getColor(R.color.com_quatalor_listview_profile_hint));
        tv.setUnderlineColor(getResources().getColor(R.color.com_quatalor_listview_profile_underline_inactive));
        tv.setTextSize(16);
        FontUtility.getInstance().setCustomFont(getActivity(), FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, tv);
    }
}
