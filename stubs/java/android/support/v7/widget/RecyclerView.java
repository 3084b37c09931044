// Stand-in for the support library's RecyclerView (not served here): a vertical list that makes one
// view per adapter item on its layout pass, and again there after the adapter reports a change; it does
// not recycle.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter mAdapter;
    private LayoutManager mLayoutManager;
    private final List<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    private ItemTouchHelper mTouchHelper;
    private ViewHolder mSwipeHolder;
    private boolean mRebuild;
    private float mDownX;
    private float mDownY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The layout manager is only stored; unlike the support library, where it measures and places
     * the children, this stub always stacks them in a vertical LinearLayout.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        requestRebuild();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    void requestRebuild() {
        mRebuild = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRebuild) {
            mRebuild = false;
            rebuild();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        for (ViewHolder holder : mHolders) {
            holder.mPosition = NO_POSITION;
        }
        mHolders.clear();
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int position = 0; position < mAdapter.getItemCount(); position++) {
            ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(position));
            holder.mPosition = position;
            mAdapter.onBindViewHolder(holder, position);
            mHolders.add(holder);
            addView(holder.itemView);
        }
    }

    public void setItemTouchHelper(ItemTouchHelper helper) {
        mTouchHelper = helper;
    }

    private ViewHolder holderAt(float y) {
        for (ViewHolder holder : mHolders) {
            View view = holder.itemView;
            if (y >= view.getTop() && y < view.getBottom()) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mTouchHelper == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mSwipeHolder = holderAt(mDownY);
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mSwipeHolder != null) {
            float dx = event.getX() - mDownX;
            return Math.abs(dx) > Math.abs(event.getY() - mDownY)
                    && mTouchHelper.canSwipe(this, mSwipeHolder, dx);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchHelper == null || mSwipeHolder == null) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - mDownX;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mSwipeHolder.itemView.setTranslationX(dx);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            ViewHolder holder = mSwipeHolder;
            mSwipeHolder = null;
            holder.itemView.setTranslationX(0);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(dx) > getWidth() / 3f && mTouchHelper.canSwipe(this, holder, dx)) {
                mTouchHelper.swiped(holder, dx);
            }
        }
        return true;
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.requestRebuild();
            }
        }
    }
}
