// Stand-in for the support library's ItemTouchHelper: swipes on the stand-in RecyclerView, no dragging.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;

public class ItemTouchHelper {

    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;

    private final Callback mCallback;

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.setItemTouchHelper(this);
    }

    public boolean canSwipe(RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dx) {
        return (mCallback.getSwipeDirs(recyclerView, holder) & direction(dx)) != 0;
    }

    public void swiped(RecyclerView.ViewHolder holder, float dx) {
        mCallback.onSwiped(holder, direction(dx));
    }

    private static int direction(float dx) {
        return dx < 0 ? LEFT : RIGHT;
    }

    public abstract static class Callback {
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public abstract int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    }

    public abstract static class SimpleCallback extends Callback {
        private final int mSwipeDirs;

        /**
         * dragDirs is dropped, unlike the support library's SimpleCallback, which keeps it for
         * drag moves.
         */
        public SimpleCallback(int dragDirs, int swipeDirs) {
            mSwipeDirs = swipeDirs;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return mSwipeDirs;
        }
    }
}
