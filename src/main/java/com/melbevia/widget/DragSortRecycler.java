/*
 * Adds long-press drag reordering to a RecyclerView by acting both as touch listener and as item
 * decoration. While no drag runs, events only feed the gesture detector; its long press calls
 * startDrag, which snapshots the row and sets mFromPos, after which every event is claimed and
 * only updates the finger position. onDrawOver draws the floating picture and the drop bar from
 * those shared fields each frame, using the same targetPosition as the drop, so the bar shows
 * where the row will land. The adapter is never changed here; the listener has to move the data.
 */
package com.melbevia.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user long-press a row and drag it elsewhere. While dragging, a picture of the row
 * follows the finger, a bar marks where it would land, and the list scrolls when the finger is
 * near its top or bottom edge. On release onItemMoved reports the adapter position the row came
 * from and the position of the row under the middle of the picture. Add it both as item
 * decoration and as item touch listener, and forward scroll events to getScrollListener().
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    RecyclerView mRecyclerView;
    OnItemMovedListener mMovedListener;
    GestureDetector mDetector;
    // Adapter position of the dragged row, -1 while no drag runs.
    int mFromPos = -1;
    /**
     * Snapshot of the dragged row; stays null for a zero-sized row, and then only the drop bar is
     * drawn.
     */
    Bitmap mFloating;
    int mFloatHeight;
    /**
     * mAnchorY is the press point's distance below the row's top, so the picture keeps that offset
     * under the finger; mCenterX fixes the column used for hit tests and drawing.
     */
    float mCenterX, mLastY, mAnchorY;
    Paint mFloatPaint = new Paint();
    Paint mMarkPaint = new Paint();

    public DragSortRecycler(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mFloatPaint.setAlpha(180);
        mMarkPaint.setColor(0xff33b5e5);
        mDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e);
            }
        });
    }

    /**
     * Subclasses override these to pin rows; the defaults allow every row.
     */
    protected boolean canDrag(int position) {
        return true;
    }

    protected boolean canDragOver(int position) {
        return true;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        mMovedListener = listener;
    }

    void startDrag(MotionEvent e) {
        View row = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        // A press on empty space, or on a row with no adapter position, starts nothing.
        int pos = row == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(row);
        if (pos == RecyclerView.NO_POSITION || !canDrag(pos))
            return;
        mFromPos = pos;
        mCenterX = row.getLeft() + row.getWidth() / 2f;
        mLastY = e.getY();
        mAnchorY = e.getY() - row.getTop();
        mFloatHeight = row.getHeight();
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            mFloating = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            // The row is drawn once into the bitmap, so later changes to the row don't reach the
            // picture.
            row.draw(new Canvas(mFloating));
        }
        // Keeps a parent such as SwipeRefreshLayout from taking the gesture over.
        if (mRecyclerView.getParent() != null)
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        mRecyclerView.invalidate();
    }

    /**
     * The row under the middle of the dragged picture; above or below all rows, the first or the
     * last shown. A row that can't be dragged over gives the nearest one towards the start that
     * can.
     */
    int targetPosition() {
        RecyclerView rv = mRecyclerView;
        if (rv.getChildCount() == 0)
            return mFromPos;
        // The picture's top is the finger y minus the anchor, plus half its height gives its
        // middle: finger 500, anchor 20, height 80 gives 520.
        float middle = mLastY - mAnchorY + mFloatHeight / 2f;
        View row = rv.findChildViewUnder(mCenterX, middle);
        if (row == null)
            row = middle < rv.getChildAt(0).getTop() ? rv.getChildAt(0) : rv.getChildAt(rv.getChildCount() - 1);
        int to = rv.getChildAdapterPosition(row);
        if (to == RecyclerView.NO_POSITION)
            return mFromPos;
        // Each step moves towards mFromPos, so the loop always ends, at the starting row at worst.
        while (to != mFromPos && !canDragOver(to))
            to += to < mFromPos ? 1 : -1;
        return to;
    }

    void autoScroll() {
        // The zone is the outer eighth of the height and each call scrolls a quarter of it: a
        // height of 800 gives a 100 px zone and 25 px steps.
        int edge = mRecyclerView.getHeight() / 8;
        if (mLastY < edge)
            mRecyclerView.scrollBy(0, -edge / 4);
        else if (mLastY > mRecyclerView.getHeight() - edge)
            mRecyclerView.scrollBy(0, edge / 4);
    }

    void endDrag() {
        mFromPos = -1;
        // Resetting mFromPos stops the drawing in onDrawOver and hands events back to the gesture
        // detector.
        mFloating = null;
        mRecyclerView.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mFromPos == -1) {
            // The detector's long press starts a drag between two events.
            mDetector.onTouchEvent(e);
            // Returning false leaves taps and scrolling to the list.
            return false;
        }
        onTouchEvent(rv, e);
        // Claiming the gesture routes its later events to onTouchEvent.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mFromPos == -1)
            return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mLastY = e.getY();
                autoScroll();
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP: {
                mLastY = e.getY();
                // Both the start row and the target are read before endDrag, since targetPosition
                // uses mFromPos and endDrag clears it.
                int from = mFromPos;
                int to = targetPosition();
                endDrag();
                if (to != from && mMovedListener != null)
                    mMovedListener.onItemMoved(from, to);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag with no report.
                endDrag();
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mFromPos == -1)
            return;
        int to = targetPosition();
        RecyclerView.ViewHolder target = parent.findViewHolderForAdapterPosition(to);
        if (to != mFromPos && target != null) {
            // The bar sits on the edge of the target row that the dragged row would take.
            float y = to < mFromPos ? target.itemView.getTop() : target.itemView.getBottom();
            // The bar is 6 px tall, centred on that edge and as wide as the list.
            c.drawRect(0, y - 3, parent.getWidth(), y + 3, mMarkPaint);
        }
        if (mFloating != null)
            c.drawBitmap(mFloating, mCenterX - mFloating.getWidth() / 2f, mLastY - mAnchorY, mFloatPaint);
    }

    /**
     * Posted from onScrolled, so each step runs on a later main-loop turn; the check drops a step
     * queued before the drag ended.
     */
    Runnable mAutoScroll = new Runnable() {
        @Override
        public void run() {
            if (mFromPos != -1)
                autoScroll();
        }
    };

    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the finger rests near an edge, each scroll step asks for the next one, until
            // the list can't scroll further (dy 0) or the drag ends.
            if (mFromPos != -1 && dy != 0)
                recyclerView.post(mAutoScroll);
        }
    };

    /**
     * The scroll listener has to be added to the list, or edge scrolling happens only on move
     * events.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return mScrollListener;
    }
}
