/*
 * Binds a list of profile elements to a RecyclerView, optionally preceded by a feedback card at
 * position 0. When hasHeaderView is set, every adapter position is one past its index in elements,
 * and getElement, getItemId and getItemCount apply that offset. Clicks from both row kinds go to
 * the same ProfileHomeListItemListener with the adapter position. setItemTouchListener lets the
 * user swipe the card away, which clears the header flag and refreshes all rows. Subclasses choose
 * row icons by overriding getDrawable.
 */
package com.quatalor.home.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrBSDKAnalyticsManager;
import com.quatalor.core.utilities.FontUtility;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;

public abstract class BaseProfileHomeListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Receives clicks from both view holders. The position is the adapter position, so when a
	 * header is shown, element rows start at 1.
	 */
	public interface ProfileHomeListItemListener {
		public void onItemClicked(View view, int position);
	}

	public static final int VIEW_TYPE_FEEDBACK = 0;
	public static final int VIEW_TYPE_PROFILE_ROW = 1;

	protected Context mContext = null;
	protected List<Element> elements = new ArrayList<Element>();
	protected LayoutInflater inflater = null;
	/**
	 * Shifts every element row down by one. It must match what was shown when the list was last
	 * refreshed.
	 */
	protected boolean hasHeaderView = false;
	protected ProfileHomeListItemListener onItemClickedListener;
	protected FillrBSDKAnalyticsManager mAnalyticsManager;

	/** Profile Home Row View Holder */
	public static class ProfileHomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView txtViewTitle;
		public ImageView imgViewIcon;
		public ProfileHomeListItemListener mListener;

		public ProfileHomeViewHolder(View view, ProfileHomeListItemListener listener) {
			super(view);
			mListener = listener;
			txtViewTitle = (TextView) view.findViewById(R.id.txtField);
			imgViewIcon = (ImageView) view.findViewById(R.id.f_img_icon);
			imgViewIcon.setOnClickListener(this);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			mListener.onItemClicked(v, getAdapterPosition());
		}
	}

	/** Profile Header/Feedback View Holder */
	public static class ProfileFeedbackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public ProfileHomeListItemListener mListener;

		private final ViewFlipper mViewFlipper;
		private View mHeader;
		private Dialog mDialog;
		private Context mContext;

		public ProfileFeedbackViewHolder(View view, final ProfileHomeListItemListener listener, final Context context) {
			super(view);
			this.mHeader = view;
			this.mListener = listener;
			this.mContext = context;
			this.mViewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

			Animation slideInLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.com_quatalor_in_from_left);
			Animation slideOutLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.out_to_left);
			this.mViewFlipper.setInAnimation(slideInLeft);
			this.mViewFlipper.setOutAnimation(slideOutLeft);

			LinearLayout posLayout = (LinearLayout) view.findViewById(R.id.view1);
			LinearLayout negLayout = (LinearLayout) view.findViewById(R.id.view2);

			setPosView(posLayout);
			setNegView(negLayout);
		}

		/**
		 * On the first page, btnOne flips to the second page and btnTwo opens the feedback dialog,
		 * which is kept in mDialog so onClick can dismiss it later.
		 */
		private void setPosView(View posView) {
			Button btnNeg = (Button) posView.findViewById(R.id.btnOne);
			Button btnPos = (Button) posView.findViewById(R.id.btnTwo);

			btnNeg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewFlipper.showNext();
				}
			});

			btnPos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This holder is passed to the dialog helper, and onClick dismisses the saved
					// dialog before reporting the click.
					mDialog = DialogUtil.showFeedbackDialog(mHeader.getContext(), ProfileFeedbackViewHolder.this);
				}
			});

		}

		private void setNegView(View negView) {
			TextView negativeText1 = (TextView) negView.findViewById(R.id.txt_howstheapp);
			TextView negativeText2 = (TextView) negView.findViewById(R.id.txt_experience);
			Button btnNeg = (Button) negView.findViewById(R.id.btnOne);
			Button btnPos = (Button) negView.findViewById(R.id.btnTwo);
			ImageView imgSmiley = (ImageView) negView.findViewById(R.id.img_feedback_star);

			negativeText1.setText(mContext.getString(R.string.fillr_feedback_dialog_sorry_hear));
			negativeText2.setText(mContext.getString(R.string.fillr_feedback_dialog_make_better));
			btnNeg.setText(mContext.getString(R.string.fillr_feedback_dialog_maybe_later));
			btnPos.setText(mContext.getString(R.string.fillr_feedback_dialog_ok));
			imgSmiley.setImageResource(R.drawable.fillr_feedback_dialog_smiley_neg);

			// Both second-page buttons go to onClick, which reports them to the listener; they are
			// told apart by the view passed in.
			btnPos.setOnClickListener(this);
			btnNeg.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// mDialog stays null until the first-page button has opened a dialog.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			mListener.onItemClicked(v, getAdapterPosition());
		}
	}

	public BaseProfileHomeListViewAdapter(Context context, List<Element> elements, ProfileHomeListItemListener listener,
			FillrBSDKAnalyticsManager analyticsManager) {
		mContext = context;
		// A null list is ignored and the empty list from the field stays, so getItemCount reports
		// 0, or 1 with a header.
		if (elements != null) {
			this.elements = elements;
		}
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		onItemClickedListener = listener;
		mAnalyticsManager = analyticsManager;
	}

	@Override
	public int getItemViewType(int position) {

		// Only position 0, and only while the header flag is set, gets the feedback card; every
		// other position is a profile row.
		if (hasHeaderView && position == 0) {
			return VIEW_TYPE_FEEDBACK;
		}
		return VIEW_TYPE_PROFILE_ROW;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		final View view;
		final RecyclerView.ViewHolder holder;

		switch (viewType) {
		case VIEW_TYPE_FEEDBACK:
			view = inflater.inflate(R.layout.com_quatalor_feedbackcard, parent, false);
			holder = new ProfileFeedbackViewHolder(view, onItemClickedListener, mContext);
			break;
		case VIEW_TYPE_PROFILE_ROW:
		// Unknown view types fall back to a profile row.
		default:
			view = inflater.inflate(R.layout.f_row_profile, parent, false);
			holder = new ProfileHomeViewHolder(view, onItemClickedListener);
			break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if (holder instanceof ProfileHomeViewHolder) {
			ProfileHomeViewHolder viewHolder = (ProfileHomeViewHolder) holder;
			// Guards against an empty list; when elements are present, getElement applies the
			// header offset to the position.
			if (elements != null && elements.size() > 0) {
				final Element e = getElement(position);
				viewHolder.txtViewTitle.setText(e.getDisplayName());
				int drawable = getDrawable(e.getPathKey());
				// -1 means the icon view is left untouched. The base getDrawable returns a
				// resource or 0, never -1, while FProfileHomeListViewAdapter always returns -1.
				if (drawable != -1) {
					viewHolder.imgViewIcon.setVisibility(View.VISIBLE);
					viewHolder.imgViewIcon.setImageResource(drawable);
				}
				FontUtility font = FontUtility.getInstance();
				font.setCustomFont(mContext, FontUtility.FONT_TYPE.ROBOTO_MEDIUM, false, viewHolder.txtViewTitle);
			}
		} else if (holder instanceof ProfileFeedbackViewHolder) {
			final ProfileFeedbackViewHolder feedbackHolder = (ProfileFeedbackViewHolder) holder;
		}
	}

	@Override
	public long getItemId(int position) {

		final long retVal;

		// if header return row id to 0
		if (position == 0 && hasHeaderView) {
			retVal = 0;
		} else {
			final Element element = getElement(position);
			final String pathKey = element.getPathKey();
			retVal = pathKey.hashCode();
		}
		return retVal;
	}

	@Override
	public int getItemCount() {

		// Example: 5 elements with the header shown make 6 items.
		return getTotalItemCountWithHeader();
	}

	/**
	 * Replaces the list without notifying the view, so callers must call a notify method
	 * afterwards. A null list is ignored.
	 */
	public void setElementData(List<Element> elements) {
		if (elements != null) {
			this.elements = elements;
		}
	}

	/**
	 * Maps a section's path key to its icon by comparing it with the schema path strings; a null
	 * path or no match gives 0.
	 */
	protected int getDrawable(String path) {
		if (path != null) {
			if (mContext.getString(R.string.schema_personal_details).equals(path)) {
				return R.drawable.f_icon01personal;
			} else if (mContext.getString(R.string.schema_contact_details).equals(path)) {
				return R.drawable.f_icon02contact;
			} else if (mContext.getString(R.string.schema_address_details).equals(path)) {
				return R.drawable.f_icon03address;
			} else if (path.equals(mContext.getString(R.string.schema_creditcards))) {
				return R.drawable.f_icon05creditcards;
			} else if (path.equals(mContext.getString(R.string.schema_identification_details))) {
				return R.drawable.f_icon04identification;
			} else if (path.equals(mContext.getString(R.string.schema_passwords))) {
				return R.drawable.f_icon_06_passwords;
			} else if (path.equals(mContext.getString(R.string.schema_irctc))) {
				return R.drawable.f_icon_07_irctc;
			}
		}
		return 0;
	}

	public boolean isHeaderView() {
		return hasHeaderView;
	}

	public void setHasHeaderView(boolean hasHeaderView) {
		this.hasHeaderView = hasHeaderView;
	}

	private void removeHeader() {
		this.setHasHeaderView(false);
		this.notifyDataSetChanged();
	}

	protected int getTotalItemCountWithHeader() {

		int retVal;
		retVal = elements.size();

		if (hasHeaderView) {
			retVal++;
		}
		return retVal;
	}

	/**
	 * Converts an adapter position to a list index: with the header shown, position 3 reads
	 * elements[2]. Position 0 would give -1, so it must not be passed while the header is shown.
	 */
	public Element getElement(int index) {

		int listIndex;

		if (hasHeaderView) {
			listIndex = index - 1;
		} else {
			listIndex = index;
		}

		Element element = elements.get(listIndex);
		return element;
	}

	public void setItemTouchListener(RecyclerView listView) {

		final RecyclerView recyclerListView = listView;
		// Swipes left and right are enabled, and no drag directions.
		final ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// No drag directions are enabled, so moving is not expected
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// Only the card can be swiped, so removing it means dropping the header flag. A
				// full refresh is needed because every row's position moves up by one.
				if (viewHolder instanceof ProfileFeedbackViewHolder) {
					setHasHeaderView(false);
					notifyDataSetChanged();
				}
			}

			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

				// Profile rows report no swipe directions, so only the feedback card reacts to a
				// swipe.
				if (viewHolder instanceof ProfileHomeViewHolder) {
					return 0; // disable swipe for ProfileViewHolder
				}
				return super.getSwipeDirs(recyclerView, viewHolder);
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerListView);
	}
}
