/*
 * Shows a story's comments in a full-screen list and lets the user post a new one. The adapter
 * works on story.comments itself, not a copy, so each change to that list shows on the next
 * notifyDataSetChanged. While attached, the dialog subscribes through BaseDialog to CommentCreate
 * and CommentQuery. It redraws the list on either event, whatever the success flag. If the story
 * has no comments when the dialog opens, it queries for 20.
 */
package com.melbevia.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevia.business.CommentAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.model.Comment;
import com.melbevia.model.Story;
import com.melbevia.model.User;
import com.melbevia.uiobserver.IUiObserver;
import com.melbevia.util.TimeUtil;
import com.melbevia.util.ViewUtil;
import com.melbevia.widget.HeaderRecyclerViewAdapter;

import java.util.List;

public class CommentDialog extends BaseDialog implements IUiObserver{
    Story story;
    RecyclerView mRecyclerView;
    public CommentDialog(Context context, Story story) {
        super(context);
        this.story = story;
        init();
    }

    void init(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comment_dlg);
        Window win = getWindow();
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mRecyclerView = (RecyclerView)findViewById(R.id.comment_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // Passes the story's own list, so the add in the send handler is already visible to the
        // adapter when it is notified.
        CommentAdapter adapter = new CommentAdapter(story.comments);
        mRecyclerView.setAdapter(adapter);

        // The fetch happens only when nothing is held yet; with one or more comments present, no
        // query is made.
        if(story.comments.size() <= 0)
            CommentAction.getInstance().queryComment(story,20);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etComment = (EditText)findViewById(R.id.ed_comment);
                String comment = etComment.getEditableText().toString();
                // The field is cleared even when nothing is sent. Only a zero-length string is
                // skipped, so text made only of spaces is still posted.
                etComment.setText("");
                if(!TextUtils.isEmpty(comment)){
                    Comment c = new Comment();
                    c.content = comment;
                    c.sid = story.sid;
                    // Stored in whole seconds to match TimeUtil.getTimeStrFromSecs in the row
                    // binder; for example, 5,999 ms becomes 5.
                    c.ts = System.currentTimeMillis()/1000;
                    // The comment appears at once, before createComment reports back through the
                    // CommentCreate event.
                    story.comments.add(c);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    CommentAction.getInstance().createComment(c);
                }
            }
        });
    }
    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView nickTv;
        TextView commentTv;
        ImageView headImg;
        TextView timeTv;
        public ViewHolder(View view) {
            super(view);
        }
    }
    static class HVHolder extends RecyclerView.ViewHolder{
        public HVHolder(View view) {
            super(view);
        }
    }
    class CommentAdapter extends RecyclerView.Adapter implements HeaderRecyclerViewAdapter.HeaderRecyclerView {
        List<Comment> comments;
        LayoutInflater inflater;
        public CommentAdapter(List<Comment> data){
            comments = data;
            inflater = LayoutInflater.from(getContext());
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.comment_item, parent, false);
            ViewHolder holder = new ViewHolder(v);
            holder.commentTv = (TextView)v.findViewById(R.id.comment);
            holder.nickTv = (TextView)v.findViewById(R.id.nick);
            holder.timeTv = (TextView)v.findViewById(R.id.time);
            holder.headImg = (ImageView)v.findViewById(R.id.head_image);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder ch = (ViewHolder)holder;
            Comment comment = comments.get(position);
            ch.commentTv.setText((comments.get(position).content));
            // The author is looked up by cuid among the users UserAction knows locally.
            User user = UserAction.getInstance().getUser(comment.cuid);
            // An author not known locally gets a blank user's head and nick, so a recycled row
            // shows nothing of the comment bound before.
            ViewUtil.setText(ch.timeTv, TimeUtil.getTimeStrFromSecs(comment.ts),"");
            ViewUtil.setImageAndNick(ch.headImg,ch.nickTv,user != null ? user : new User());
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerViewType) {
            // The header row is a bare View, and onBindHeaderView fills nothing into it.
            View v = new View(getContext());
            return new HVHolder(v);
        }

        @Override
        public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {

        }
    }
    @Override
    protected String[] getMonitorEvent() {
        // A new array is built on each call but always holds the same two names, which keeps
        // BaseDialog's register and unregister calls matched.
        String[] ss = new String[2];
        ss[0] = CommentCreate;
        ss[1] = CommentQuery;
        return ss;
    }
    @Override
    public void onEvent(String name, boolean success, Object[] args) {
        // Both branches only redraw the whole list, and success and args are ignored, so a failed
        // create still leaves the locally added comment shown.
        if(CommentQuery.equals(name)){
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }else if(CommentCreate.equals(name)){
            this.mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
