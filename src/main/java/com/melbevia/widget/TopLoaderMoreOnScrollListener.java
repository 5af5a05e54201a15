/*
 * Calls onLoadMore after any scroll event that leaves the list's first item visible, for loading
 * content above the top. It fires on each such event, so a subclass must ignore calls while a load
 * is running.
 */
package com.melbevia.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class TopLoaderMoreOnScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG =BottomLoadMoreOnScrollListener.class.getSimpleName();
    private int visibleThreshold = 1;
    int firstVisibleItem, visibleItemCount, totalItemCount;

    private LinearLayoutManager mLinearLayoutManager;

    /**
     * The manager must be the one attached to the RecyclerView, since positions are read from it.
     */
    public TopLoaderMoreOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);


        // These counts are kept in fields, but only the first visible position decides whether to
        // load.
        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();


        // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is
        // visible, so an empty list does not trigger a load.
        if(firstVisibleItem==0) {
            onLoadMore();
        }


    }

    public abstract void onLoadMore();
}
