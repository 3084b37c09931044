/*
 * Computes three dashboard figures and animates them onto views: profile completeness as a
 * percentage of counted schema fields, the number of stored form fills, and the total character
 * count of all filled field values. The figures live in static fields shared by every instance, so
 * a setter only raises the animation flag when its new figure differs from the stored one;
 * resetCount zeroes them. Callers pass the views through setProfileProgress and
 * setFormsFilledKeyStrokes, then call animateViews, which counts each view up from zero over one
 * second. trackDashboardStats recomputes completeness and the form count and hands them, with an
 * out-of-date form count, to an analytics manager.
 */
package com.quatalor.home;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.widget.TextView;

import com.quatalor.core.analytics.FillrBSDKAnalyticsManager;
import com.quatalor.core.analytics.app.FillrHomeScreenAnalytics;
import com.quatalor.core.customviews.ArcProgress;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.PublisherDBManager;
import net.nordedex.db.model.FormPop;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;

public class DashboardCalculation {
	
	/**
	 * Static, so the last shown figures outlive any one instance and a new instance with unchanged
	 * data does not animate again until resetCount is called.
	 */
	private static int PROFILE_PROGRESS = 0;
	private static int FORMS_FILLED = 0;
	private static int KEYSTROKES_SAVED = 0;
	private Activity mActivity =  null;
	private Schema mSchema = null;
	private ProfileStore mProfileStore = null;
	private FormPopHelper mFormPopHelper;
	private ArcProgress mProgressBar = null;
	private TextView mTxtKeystrokes = null;
	private TextView mTxtFormsFilled = null;
	/**
	 * Raised by either setter when a figure changes and lowered by animateViews, so repeated
	 * animateViews calls animate only once per change.
	 */
	private boolean shouldAnimate = false;
	
	public DashboardCalculation(Activity activity, Schema schema, ProfileStore store) {
		mActivity = activity;
		mSchema = schema;
		mProfileStore = store;
		mFormPopHelper = OpenHelperManager.getHelper(mActivity,
	             FormPopHelper.class);
	}
	
	public static void resetCount() {
		PROFILE_PROGRESS = 0;
		FORMS_FILLED = 0;
		KEYSTROKES_SAVED = 0;
	}
	
	/**
	 * Integer percentage with truncation, e.g. 7 filled of 9 counted fields gives 700 / 9 = 77; a
	 * total of zero makes the division throw ArithmeticException.
	 */
	public synchronized int getProfileCompleteProg() {
		int retVal = 0, profileCount = 0 , totalCount = getTotalCountFields();		
		profileCount = mProfileStore.getProfileDataCount(mSchema);
		retVal = (profileCount * 100 / totalCount);
		return retVal;
	}
	
	
	public synchronized void setProfileProgress(ArcProgress progressBar) {
		mProgressBar = progressBar;
		int progress = getProfileCompleteProg();
		// Clamped so the arc never exceeds 100, e.g. 12 stored values against 10 counted fields
		// gives 120, shown as 100.
		progress = (progress >= 100) ? 100 : progress;
		if (PROFILE_PROGRESS != progress) {
			shouldAnimate = true;
			PROFILE_PROGRESS = progress;
		}
	}
	
	
	/**
	 * An element counts once when it is a dashboard stat, its parent is found and is also a
	 * dashboard stat, and it either has no children or is a non-recursive type.
	 */
	public synchronized int getTotalCountFields() {
		int totalCount = 0;

		Collection<Element> elements = mSchema.getAllElements();
		for (Element element : elements) {

//			Leaf elements are counted; a non-recursive element counts as 1 instead of its children
			Element parent = mSchema.getElement(element.getFormattedParentPathKey());

			boolean nonRecursive = ElementType.isNonRecursiveType(element.getElementTypeName());
			// This condition reduces to having no children or being non-recursive; a non-recursive
			// element with children therefore counts as one field.
			if (((!element.hasChildElements() && !nonRecursive) || nonRecursive)
					&& element.isDashboardStat()) {
				// An element whose parent lookup returns null is never counted.
				if (parent != null) {
					if (parent.isDashboardStat()) {
						totalCount++;
					}
				}
			}

		}
		return totalCount;
	}

	/**
	 * Returns the number of stored form fills; the ordering does not change the count, and a
	 * missing helper or failed query gives 0.
	 */
	public int getNumFormsFilled() {
		int retVal = 0;
		if (mFormPopHelper!=null) {
			try {
				List<FormPop> data = mFormPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", false).query();
				retVal = data.size();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	/**
	 * Stores both views for animateViews, then sums the lengths of every extracted field value
	 * across all form fills, e.g. two fills with values "Ann" and "Smith" give 3 + 5 = 8; unlike
	 * getNumFormsFilled, a query failure is thrown to the caller.
	 */
	public void setFormsFilledKeyStrokes(TextView txtKeystrokes, TextView txtFormsFilled) throws SQLException {
		mTxtKeystrokes = txtKeystrokes;
		mTxtFormsFilled = txtFormsFilled;
		int count = 0, value = 0;
		if (mFormPopHelper!=null) {
			List<FormPop> data = mFormPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", false).query();
			count = data.size();
			for (FormPop formPop : data) {
				// Get the fields
				LinkedHashMap<String, String> fields = formPop.getFields(mActivity);
				if (fields!=null) {
					 Set<Map.Entry<String, String>> entries = fields.entrySet();
					 for (Map.Entry<String, String> entry : entries) {
						 String fieldValue = entry.getValue();
						 // Only non-null, non-empty extracted values add to the total.
						 fieldValue = Element.extractFieldValue(fieldValue);
						 if (fieldValue!=null && fieldValue.length()>0) {
							 value +=  fieldValue.length();
						 }
					}
				}
			}
		}
		// If the query threw, neither stored figure is touched, so the previous values stay.
		if (count != FORMS_FILLED) {
			FORMS_FILLED = count;
			shouldAnimate = true;
		}
		if (value != KEYSTROKES_SAVED) {
			KEYSTROKES_SAVED = value;
			shouldAnimate = true;
		}
	}
	
	
	/**
	 * Requires both setters to have run first, since the views it animates are the ones they
	 * stored.
	 */
	public void animateViews() {
		if (shouldAnimate) {
			startAnimation(mTxtFormsFilled, FORMS_FILLED);
			startAnimation(mTxtKeystrokes, KEYSTROKES_SAVED);
			startProgressAnimator(mProgressBar, PROFILE_PROGRESS);
			shouldAnimate= false;
		}
	}
	
	/**
	 * The custom evaluator returns (end - start) * fraction, which with a start of 0 is end *
	 * fraction, e.g. a target of 40 shows 20 halfway through.
	 */
	private void startAnimation(final TextView textView, int progress) {
		ValueAnimator animator = new ValueAnimator();
		animator.setObjectValues(0, progress);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
	        public void onAnimationUpdate(ValueAnimator animation) {
				textView.setText(String.valueOf(animation.getAnimatedValue()));
			}
		});
		animator.setEvaluator(new TypeEvaluator<Integer>() {
			 @Override
	         public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
	             return Math.round((endValue - startValue) * fraction);
	         }
        });
		// One second in milliseconds, matching the arc animation.
		animator.setDuration(1000);
		animator.start();
	}
	
	/**
	 * Same zero-to-target animation as startAnimation, driving the arc's progress instead of text.
	 */
	private void startProgressAnimator(final ArcProgress progressBar, int progress) {
		ValueAnimator animator = new ValueAnimator();
		animator.setObjectValues(0, progress);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
	        public void onAnimationUpdate(ValueAnimator animation) {
				progressBar.setProgress((Integer) animation.getAnimatedValue());
			}
		});

		animator.setEvaluator(new TypeEvaluator<Integer>() {
			 @Override
	         public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
	             return Math.round((endValue - startValue) * fraction);
	         }
        });
		animator.setDuration(1000);
		animator.start();
	}
	
	/**
	 * Always sends the dashboard view event along with the stat data.
	 */
	public synchronized void trackDashboardStats(FillrBSDKAnalyticsManager analytics) {
		trackDashboardStats(analytics, true);
	}
	
	/**
	 * The figures are recomputed on every call, even when analytics is null, and the email
	 * property is only set when both the store and its email are non-null.
	 */
	public synchronized void trackDashboardStats(FillrBSDKAnalyticsManager analytics, boolean trackDashboardView) {
		String formCompleteness = Integer.toString(Math.round(getProfileCompleteProg()));
		String numFormsFilled = Integer.toString(Math.round(getNumFormsFilled()));
		String numFormsOutOfDate = Integer.toString(Math.round(PublisherDBManager.totalNumberOfPublisherFormsOutOfDate(mFormPopHelper)));

		FillrHomeScreenAnalytics fillrHomeScreenAnalytics = new FillrHomeScreenAnalytics(mActivity);

		if (analytics != null) {
			analytics.setDashboardStatData(formCompleteness,numFormsFilled,numFormsOutOfDate);

			if (mProfileStore != null) {
				String email = mProfileStore.getEmail();
				if (email != null) {
					analytics.setEmailProp(email);
				}
			}
			if(trackDashboardView) {
				analytics.sendAnalytics(fillrHomeScreenAnalytics, FillrHomeScreenAnalytics.DASHBOARD_VIEW_EVENT);
			}
		}
	}
}
