/*
 * Shows the progress entries of one story in a list and refreshes that list when a story-progress
 * event reports success. A caller must pass the story key through setStory before the view is
 * created, because onCreateView looks the story up by that key. The progresses are held in
 * ProgressAdapter, which is wrapped in a HeaderRecyclerViewAdapter. Only that wrapper is attached
 * to the RecyclerView, so changes are announced through it. Each row's view holder is built and
 * bound by Progress itself; the adapter then hides some controls and makes image-text rows open a
 * full-screen image pager.
 */
package com.melbevia.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.melbevia.act.ImagePagerActivity;
import com.melbevia.business.ProgressAction;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.model.ImageTextBody;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.widget.HeaderRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class StoryKeyDetailFrag extends BaseFrag {
    LocalKey storyKey;
    Story story;
    RecyclerView progressList;
    LinearLayoutManager mLayoutManager;
    ProgressAdapter mAdapter;
    HeaderRecyclerViewAdapter headAdapter;
    int mStoryMenuId = -1;

    @Override
    protected String[] getMonitorEvent() {
        return new String[]{StoryQueryProgress, ProgressListUpdate, ProgressCreateOrUpdate};
    }

    /**
     * Must be called before the fragment's view is created; otherwise onCreateView throws.
     */
    public void setStory(LocalKey sk) {
        this.storyKey = sk;
    }

    @Override
    public void onEvent(String event, boolean r, Object[] data) {
        super.onEvent(event, r, data);
        // A failed event (r false) leaves the shown list untouched; on success the whole list is
        // fetched again for the story rather than patched.
        if ((StoryQueryProgress.equals(event) || ProgressListUpdate.equals(event) || ProgressCreateOrUpdate.equals(event)) && r) {
            mAdapter.progresses = ProgressAction.getInstance().getProgress(story);
            // The wrapper is notified, not mAdapter, because the wrapper is the adapter attached
            // to the RecyclerView.
            headAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.story_detail, container, false);
        progressList = (RecyclerView) v.findViewById(R.id.progress_list);
        progressList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Fails fast so a missing setStory call shows up here rather than as a null story deeper
        // in the adapter.
        if (this.storyKey == null) {
            throw new RuntimeException("storykey null");
        }
        story = StoryAction.getInstance().queryByKey(storyKey);

        ProgressAdapter adapter = new ProgressAdapter(ProgressAction.getInstance().getProgress(story), getActivity());

        headAdapter = new HeaderRecyclerViewAdapter(adapter);
        progressList.setAdapter(headAdapter);
        mAdapter = adapter;


        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh loads nothing; the spinner is cleared at once, and new data
                // arrives only through onEvent.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        return v;
    }

    /**
     * Row type, view-holder creation and binding are all delegated to Progress, so adding a row
     * kind needs no change here beyond the casts in onBindViewHolder.
     */
    class ProgressAdapter extends RecyclerView.Adapter {
        List<Progress> progresses;
        LayoutInflater inflater;
        Context context;
        Gson gson = new Gson();

        public ProgressAdapter(List<Progress> ps, Context context) {
            // A null list from the query becomes an empty one, so getItemCount returns 0 instead
            // of failing.
            if (ps == null) {
                ps = new ArrayList<>();
            }
            this.progresses = ps;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            return progresses.get(position).getViewType();
        }

        @Override
        public ProgressViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The story is passed so holders are built in the context of the story this fragment
            // shows.
            return Progress.createViewHolderFromType(context, viewGroup, i, story);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final Progress progress = progresses.get(position);
            // The cast holds only as long as Progress.createViewHolderFromType returns
            // ProgressViewHolder instances.
            ProgressViewHolder vh = (ProgressViewHolder) viewHolder;
            progress.bindViewHolder(context, vh);
            // These controls are hidden after binding, so their visibility here is read-only
            // whatever bindViewHolder set.
            vh.overFlow.setVisibility(View.GONE);
            vh.pTime.setVisibility(View.GONE);
            vh.syncIndi.setVisibility(View.GONE);
            if (vh.bodyViewHolder instanceof ImageTextBody.ImageTextHolder) {
                ImageTextBody.ImageTextHolder holder = (ImageTextBody.ImageTextHolder) vh.bodyViewHolder;
                // The listener captures the final progress of this position, so a recycled holder
                // gets a fresh listener on each bind.
                holder.images.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(context, ImagePagerActivity.class);
                        in.putExtra(ImagePagerActivity.Param_Image,
                                progress.getImageText().imgs);
                        in.putExtra(ImagePagerActivity.Start_Position, 0);
                        context.startActivity(in);
                        ((Activity) context).overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return progresses.size();
        }
    }
}
