/*
 * A RecyclerView scroll listener tied to one LinearLayoutManager. After each scroll it compares
 * the last visible position with the item count and calls the subclass's onLoadMore when the end
 * is in view.
 */
package com.melbevia.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore on every scroll event while the last item is visible, so it can fire many
 * times in one scroll; callers guard against repeated loads.
 */
public abstract class BottomLoadMoreOnScrollListener extends RecyclerView.OnScrollListener {
    /**
     * With 1, only the last item triggers: for 20 items, position 19 calls onLoadMore. A value of
     * 3 would start loading from position 17.
     */
    private int visibleThreshold = 1;
    /**
     * Refreshed on every onScrolled.
     */
    int lastVisibleItem, totalItemCount;

    private LinearLayoutManager mLinearLayoutManager;

    public BottomLoadMoreOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        totalItemCount = mLinearLayoutManager.getItemCount();
        // Read from the layout manager given to the constructor, which has to be the one attached
        // to this RecyclerView.
        lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();

        // An empty list reports RecyclerView.NO_POSITION (-1) and never triggers loading.
        if (lastVisibleItem != RecyclerView.NO_POSITION
                && lastVisibleItem >= totalItemCount - visibleThreshold) {
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
