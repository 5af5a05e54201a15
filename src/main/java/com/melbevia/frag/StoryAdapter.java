/*
 * Binds a list of Story objects to RecyclerView rows, letting each Story pick its view type,
 * create its holder and fill it. On top of that, the adapter toggles the like, comment and
 * head-title parts and opens StoryDetailActivity on a row tap. When initOptionMenu has set a menu,
 * it shows an overflow popup whose choices go to the fragment's IStoryMenuListener with the row
 * position and this adapter. It also supplies an invisible load-more footer for
 * HeaderRecyclerViewAdapter. The list is held by reference: updateStories swaps it, and removeItem
 * edits it in place.
 */
package com.melbevia.frag;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.google.gson.Gson;
import com.melbevia.act.StoryDetailActivity;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Story;
import com.melbevia.widget.HeaderRecyclerViewAdapter;

import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<StoryHolder>
        implements HeaderRecyclerViewAdapter.FooterRecyclerView {
    List<Story> stories;
    Gson gson = new Gson();
    Context context;
    LayoutInflater inflater;
    IStoryMenuListener mMenuListener;
    /**
     * -1 means no menu: the overflow icon stays hidden and the detail screen receives -1 as its
     * menu id.
     */
    int mMenuId = -1;

    boolean mShowLike = true;
    boolean mShowComment = true;
    boolean mShowHeadTitle = true;

    public StoryAdapter(Context context, List<Story> stories) {
        this.stories = stories;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.loadmore_progress, parent, false);
        // Inflated invisible, and onBindFooterView does nothing, so nothing here makes it visible.
        v.setVisibility(View.INVISIBLE);
        return new DummyHolder(v);
    }

    public void onBindFooterView(RecyclerView.ViewHolder view, int position) {
        //noop
    }

    static class DummyHolder extends RecyclerView.ViewHolder {

        public DummyHolder(View itemView) {
            super(itemView);
        }
    }

    public void initOptionMenu(int menuId, IStoryMenuListener listener) {
        mMenuListener = listener;
        mMenuId = menuId;
    }

    public void setShow(boolean like, boolean comment) {
        mShowLike = like;
        mShowComment = comment;
    }

    public void setShowHeadTitle(boolean show) {
        mShowHeadTitle = show;
    }


    @Override
    public int getItemViewType(int position) {
        Story story = stories.get(position);
        return story.getViewType();
    }

    @Override
    public StoryHolder onCreateViewHolder(ViewGroup parent, int type) {
        StoryHolder holder = Story.createViewHolderFromType(context, parent, type);
        // Applied only when a holder is created and never undone in onBindViewHolder, so
        // setShowHeadTitle affects only holders created after the call.
        if (!mShowHeadTitle) {
            holder.socialFrame.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final StoryHolder holder, int position) {
        final Story story = stories.get(position);
        story.bindViewHolder(context, holder);
        // Set on every bind, as a recycled holder keeps the state of its previous story.
        holder.likesBt.setVisibility(mShowLike ? View.VISIBLE : View.GONE);
        holder.likes.setVisibility(mShowLike ? View.VISIBLE : View.GONE);
        holder.commentBt.setVisibility(mShowComment ? View.VISIBLE : View.GONE);
        holder.comment.setVisibility(mShowComment ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the story key, not the Story itself, keyed by Story's canonical class
                // name, plus the current menu id.
                Intent intent = new Intent(context, StoryDetailActivity.class);
                intent.putExtra(Story.class.getCanonicalName(), story.getKey());
                intent.putExtra(StoryDetailActivity.Param_Menu, mMenuId);
                context.startActivity(intent);
            }
        });
        if (mMenuId != -1) {
            // holder.getPosition() is read when the overflow is tapped, not at bind time, so the
            // menu gets the row's position at that moment even after items above it were removed.
            holder.overFlow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(context, v);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(mMenuId, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new MenuListener(StoryAdapter.this, holder.getPosition()));
                    //displaying the popup
                    popup.show();
                }
            });

            // The other-stories menu is hidden on the user's own stories, found by comparing the
            // story's cuid with the logged-in user id. Visibility is set in both branches because
            // holders are recycled.
            if (mMenuId == R.menu.story_other_menu && story.cuid == UserAction.getInstance().getUserId()) {
                holder.overFlow.setVisibility(View.GONE);
            } else {
                holder.overFlow.setVisibility(View.VISIBLE);
            }
        } else {
            holder.overFlow.setVisibility(View.GONE);
        }
    }

    class MenuListener implements PopupMenu.OnMenuItemClickListener {
        StoryAdapter mAdapter;
        int mPosition;
        public MenuListener(StoryAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Without a listener the click is reported as not handled.
            return mMenuListener != null ? mMenuListener.onMenuClick(item, mPosition, mAdapter) : false;
        }
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    public void removeItem(int position) {
        // Edits the list the adapter holds, which is the same object passed to the constructor or
        // to updateStories.
        stories.remove(position);
        notifyItemRemoved(position);
    }

    public void removeItem(Story story) {
        // Removes only the first story with the same sid; with no match the list is left as is.
        for(int i=0;i<stories.size();i++) {
            if(story.sid == stories.get(i).sid) {
                removeItem(i);
                break;
            }
        }
    }

    public Story getStory(int position) {
        return stories.get(position);
    }
    public void updateStories(List<Story> stories){
        this.stories = stories;
        notifyDataSetChanged();
    }

    public interface IStoryMenuListener {
        boolean onMenuClick(MenuItem item, int position, StoryAdapter adapter);
    }
}
