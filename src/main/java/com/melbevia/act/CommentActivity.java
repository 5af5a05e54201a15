/*
 * Shows and posts the comments of one story. onCreate loads the story by its LocalKey extra and
 * hands its comments list, by reference, to CommentAdapter, which HeaderRecyclerViewAdapter wraps
 * to add a load-more footer. Sending puts the new comment at the front of that list before
 * CommentAction creates it on the server. Scrolling to the end asks for 20 more while story.cnum
 * exceeds the loaded count. CommentQuery and CommentCreate events refresh the list, and
 * CommentQuery also hides the footer.
 */
package com.melbevia.act;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevia.business.CommentAction;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.frag.StoryDetailFrag;
import com.melbevia.model.Comment;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Story;
import com.melbevia.model.User;
import com.melbevia.util.TimeUtil;
import com.melbevia.util.ViewUtil;
import com.melbevia.widget.BottomLoadMoreOnScrollListener;
import com.melbevia.widget.HeaderRecyclerViewAdapter;

import java.util.List;

public class CommentActivity extends BaseActivity {
    RecyclerView mRecyclerView;
    CommentAdapter mAdapter;
    EditText etComment;
    Story story;
    HeaderRecyclerViewAdapter headAdapter;

    @Override
    protected String[] getMonitorEvent() {
        // Registered by BaseActivity alongside its default events.
        return new String[]{CommentCreate, CommentQuery};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comment);
        etComment = (EditText) findViewById(R.id.ed_comment);
        // The extra key is Story's canonical class name. The story found by it, and its comments
        // list, are used below without null checks.
        LocalKey key = (LocalKey) getIntent().getSerializableExtra(Story.class.getCanonicalName());
        story = StoryAction.getInstance().queryByKey(key);
        Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.comment_list);
        // reverseLayout is true, so position 0 is drawn at the bottom and a comment inserted at
        // index 0 appears next to the input field.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new CommentAdapter(story.comments);
        // The RecyclerView is given the wrapper, not mAdapter; later list changes are notified
        // through mRecyclerView.getAdapter().
        headAdapter = new HeaderRecyclerViewAdapter(mAdapter);

        mRecyclerView.setAdapter(headAdapter);


        // Only an empty list triggers the first fetch of 20; a story that already has comments
        // shows them without a query.
        if (story.comments.size() <= 0) {
            CommentAction.getInstance().queryComment(story, 20);
        }
        // send the comment.
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = etComment.getEditableText().toString();
                // The field is cleared before the emptiness check, so an empty send simply leaves
                // it empty.
                etComment.setText("");
                if (!TextUtils.isEmpty(comment)) {
                    Comment c = new Comment();
                    c.content = comment;
                    c.sid = story.sid;
                    // The timestamp is in seconds, matching TimeUtil.getTimeStrFromSecs in the row
                    // binding.
                    c.ts = System.currentTimeMillis() / 1000;
                    // The comment is shown at once, before createComment runs; the CommentCreate
                    // event later only refreshes the list.
                    story.comments.add(0, c);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    CommentAction.getInstance().createComment(c);
                }
            }
        });

        mRecyclerView.setOnScrollListener(new BottomLoadMoreOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                CommentActivity.this.logd("loadMore");
                // Skips the request while one is already in flight and once everything is loaded:
                // with cnum 45 and 40 loaded it fetches, but with 45 loaded it stops.
                if (!mAdapter.loadMore && story.cnum > story.comments.size()) {
                    // Set before the query so repeated scroll callbacks are ignored until
                    // CommentQuery clears it.
                    mAdapter.setLoadMore(true);
                    CommentActivity.this.loadMore();
                }
            }
        });
    }


    void loadMore() {
        CommentAction.getInstance().queryComment(story, 20);
    }

    @Override
    public void onEvent(String cmd, boolean success, Object[] result) {
        // Keeps BaseActivity's Logout and FinishActivity handling.
        super.onEvent(cmd, success, result);
        if (CommentQuery.equals(cmd)) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
            // Cleared whether or not the query succeeded, so a failed query allows a retry on the
            // next scroll.
            mAdapter.setLoadMore(false);
        } else if (CommentCreate.equals(cmd)) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    class CommentAdapter extends RecyclerView.Adapter
            implements HeaderRecyclerViewAdapter.FooterRecyclerView {
        /**
         * The same list object as story.comments, so items added to the story appear after a
         * notify.
         */
        List<Comment> comments;
        LayoutInflater inflater;

        /**
         * Drives footer visibility and also serves as the in-flight flag checked by onLoadMore.
         */
        boolean loadMore;

        public CommentAdapter(List<Comment> comments) {
            this.comments = comments;
            inflater = LayoutInflater.from(CommentActivity.this);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.comment_item, parent, false);
            ViewHolder holder = new ViewHolder(v);
            holder.commentTv = (TextView) v.findViewById(R.id.comment);
            holder.nickTv = (TextView) v.findViewById(R.id.nick);
            holder.timeTv = (TextView) v.findViewById(R.id.time);
            holder.headImg = (ImageView) v.findViewById(R.id.head_image);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder ch = (ViewHolder) holder;
            final Comment comment = comments.get(position);
            ch.commentTv.setText(comments.get(position).content);
            User user = UserAction.getInstance().getUser(comment.cuid);
            // An author not yet loaded gets a blank user's head and nick, so a recycled row shows
            // nothing of the comment bound before.
            ViewUtil.setText(ch.timeTv, TimeUtil.getTimeStrFromSecs(comment.ts), "");
            ViewUtil.setImageAndNick(ch.headImg, ch.nickTv, user != null ? user : new User());
            ch.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up again at click time, so an author loaded after the row was bound
                    // is still found.
                    User user = UserAction.getInstance().getUser(comment.cuid);
                    // the author may not be loaded yet
                    if (user == null) {
                        return;
                    }
                    // Prefills a reply prefix with the author's nick and places the cursor after
                    // it, so typing continues that text.
                    String defStr = "回复" + user.nick + ": ";
                    etComment.setText(defStr);
                    etComment.setSelection(defStr.length());
                }
            });

        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        public void setLoadMore(boolean loadMore) {
            // Notifies only on a real change, avoiding needless full rebinds.
            if (this.loadMore != loadMore) {
                this.loadMore = loadMore;
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.loadmore_progress, parent, false);
            // Reuses StoryDetailFrag's holder type for the footer row.
            return new StoryDetailFrag.LoadMoreHolder(v);
        }

        @Override
        public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
            // GONE rather than INVISIBLE, so the hidden footer takes no space.
            holder.itemView.setVisibility(loadMore ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Plain holder whose views onCreateViewHolder fills in after construction.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView commentTv;
        TextView nickTv;
        TextView timeTv;

        ImageView headImg;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
