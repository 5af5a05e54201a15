/*
 * Shared screen for story lists: it inflates a recycler view inside a pull-to-refresh layout and
 * leaves the adapter to subclasses, which assign adapter after calling super.onCreateView.
 * Refreshing goes through doRefresh. A subclass that starts a request returns true and calls
 * stopRefreshUi when its result event arrives, while the default false ends the spinner at once.
 * Every subclass also redraws its rows on StoryInfoUpdate.
 */
package com.melbevia.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melbevia.demo.R;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.SLog;

public class BaseStoryFrag extends BaseFrag {

    RecyclerView mRecyclerView;
    StoryAdapter adapter;

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.mystory, null);

        // Only the own-stories screen shows the create button.
        if (this instanceof MyStoryFrag) {
            v.findViewById(R.id.fab).setVisibility(View.VISIBLE);
        }

        mRecyclerView = (RecyclerView) v.findViewById(R.id.story_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

        //设置刷新色彩
        swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.orange, R.color.blue, R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SLog.logd("storyfrag", "onRefresh");
                // When no request was started, the spinner would otherwise keep spinning until the
                // list is scrolled.
                if(!doRefresh()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // Registered here rather than through getMonitorEvent, and removed again in onDestroy.
        UiObserverManager.getInstance().registerEvent(StoryInfoUpdate, this);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll hides the refresh spinner, whether or not the request has finished.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Loads data once when the view is created; this runs before the subclass has set adapter.
        doRefresh();
        return v;
    }

    boolean doRefresh() {
        return false;
    }

    /**
     * Posted with no delay, so the spinner is cleared on a later pass of the UI thread's message
     * queue rather than inside the event callback.
     */
    void stopRefreshUi(){
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 0);
    }

    @Override
    public void onEvent(String event, boolean result, Object[] args) {
        super.onEvent(event, result, args);
        // Redraws the existing rows without replacing the list.
        if (StoryInfoUpdate.equals(event)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UiObserverManager.getInstance().unregisterEvent(StoryInfoUpdate, this);
    }
}
