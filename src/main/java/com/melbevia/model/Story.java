/*
 * Represents a story row, unique on cuid and uuid with replace on conflict, together with the card
 * it is shown as. JSON text columns are parsed with Gson on first use and cached in transient
 * fields: repeat becomes a Repeat and tags becomes a string list. createViewHolderFromType
 * inflates story_item and wires its widgets through setViewHolder. bindViewHolder then fills the
 * header, tags, counters, like and comment buttons and sync indicator, and finally hands the
 * content frame to the body object. Progress reuses the static holder factory and the binding to
 * embed a story card.
 */
package com.melbevia.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melbevia.act.App;
import com.melbevia.act.CommentActivity;
import com.melbevia.act.CreateStoryActivity;
import com.melbevia.act.StoryConflictAct;
import com.melbevia.business.LikeAction;
import com.melbevia.business.UserAction;
import com.melbevia.db.orm.dsl.ConflictClause;
import com.melbevia.db.orm.dsl.ForceDB;
import com.melbevia.db.orm.dsl.Table;
import com.melbevia.db.orm.dsl.UniqueConstraints;
import com.melbevia.demo.R;
import com.melbevia.dialog.RegisterDialog;
import com.melbevia.frag.StoryHolder;
import com.melbevia.util.TimeUtil;
import com.melbevia.util.ViewUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Table(name = "story")
@UniqueConstraints(clause= ConflictClause.REPLACE, columnNames = "cuid,uuid")
public class Story extends SyncableObj {
    /**
     * Bit within flag; isArchived tests only this bit, so 0x3 counts as archived while 0x2 does
     * not.
     */
    public static final int Flag_Archived = 0x1;


    public String name;
    public int flag;

    public long pTs;
    public long cPTs;
    public String tags;//[标签1，标签2…]
    public String users;
    public int lnum;//赞过的人数
    /**
     * Shown as text beside the comment button, just as lnum fills the likes counter.
     */
    public int cnum;
    /**
     * A nonzero value makes the like button call unlike, and zero makes it call like.
     */
    public int liked;
       public String repeat;
    public transient Repeat repeatObj;
    /**
     * Parses repeat once and caches the result, so later edits to the repeat string are not seen
     * while repeatObj is set. Returns null when repeat is null or empty. Malformed JSON propagates
     * Gson's exception, unlike in getStrTags.
     */
    public Repeat getRepeatObj() {
        if (repeatObj != null)
            return repeatObj;
        else if (!TextUtils.isEmpty(repeat)) {
            Gson gson = new Gson();
            repeatObj = gson.fromJson(repeat, Repeat.class);
            return repeatObj;
        }
        else return null;
    }

    public String style;

    public String perm;//permission, "pri":私有

    public boolean isOrderByTime() {
        // False when the body has no display setting; otherwise true only when its om equals
        // OM_TIME.
        return bodyObj.displaySet != null ? BodyObj.DisplaySet.OM_TIME.equals(bodyObj.displaySet.om) : false;
    }
    public boolean isPrivate() {
        // A null perm compares unequal, so such a story is not private.
        return CreateStoryActivity.Perm_Pri.equals(perm);
    }

    public boolean isArchived() {
        return (flag & Flag_Archived) == Flag_Archived;
    }

    // creator ids below 100000 belong to official accounts
    public boolean isOfficial() {
        return cuid < 100000L;
    }

    @ForceDB
    public transient long maxProgressTs = 0;
    public transient List<Progress> progresses = new LinkedList<Progress>();

    public transient boolean hasLoadProgress = false;
    public transient List<Comment> comments = new ArrayList<Comment>();
    public transient List<String> strTags = new ArrayList<String>(3);

    public Story() {
        this.createBody();
    }

    public Story(int ot) {
        this.ot = ot;
        createBody();
    }

    /**
     * Parses tags only while the cached list is empty, so tags that parse to nothing, or fail to
     * parse, are parsed again on every call. Example: tags ["a","b"] yields a two-element list. On
     * a parse error the stack trace is printed and the current empty list is returned.
     */
    public List<String> getStrTags() {
        if (strTags.size() == 0 && !TextUtils.isEmpty(this.tags)) {
            Gson gson = new Gson();
            String[] tagarray;
            try {
                tagarray = gson.fromJson(this.tags, String[].class);
            } catch (Exception ex) {
                ex.printStackTrace();
                return strTags; //empty args
            }
            strTags = new ArrayList<String>(tagarray.length);
            for (String tag : tagarray)
                strTags.add(tag);
        }
        return strTags;
    }

    @Override
    public int getViewType() {
        return this.bodyObj.getViewType();
    }

    /**
     * Callers must handle a null result. Progress passes its embedded type here after subtracting
     * Content_StoryRef.
     */
    public static StoryHolder createViewHolderFromType(final Context ctx, final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.story_item, parent, false);
        StoryHolder holder = new StoryHolder(v);
        setViewHolder(holder, v);
        // only the image/text body types 17, 18 and 19 are supported here
        if(viewType == Model.Content_Image || viewType == Model.Content_Text || viewType == Model.Content_ImageText) {
            holder.bodyViewHolder = ImageTextBody.fetchViewInContainer(ctx, holder.contentFrame, viewType, true);
        } else {
            holder = null;
        }
        return holder;
    }

    @Override
    public StoryHolder createViewHoler(Context ctx, ViewGroup parent) {

        return createViewHolderFromType(ctx, parent, this.getViewType());
    }

    /**
     * bindStoryHolder dereferences tagsFrame, likes, comment, likesBt, commentBt and no_sync_indi
     * without checks, so story_item must provide those ids.
     */
    public static void setViewHolder(StoryHolder holder, View v) {
        holder.contentFrame = (ViewGroup)v.findViewById(R.id.content_frame);
        holder.imgHead = (ImageView)v.findViewById(R.id.head_image);
        holder.tvNick = (TextView)v.findViewById(R.id.nick);
        holder.title = (TextView)v.findViewById(R.id.title);
        holder.time = (TextView)v.findViewById(R.id.time);
        holder.likesBt = (ImageButton)v.findViewById(R.id.likesBt);
        holder.commentBt

                = (ImageButton)v.findViewById(R.id.commentBt);
        holder.likes = (TextView)v.findViewById(R.id.likesTv);
        holder.comment = (TextView)v.findViewById(R.id.commentTv);
        holder.overFlow = (ImageView)v.findViewById(R.id.overFlow);
        holder.tagsFrame = (ViewGroup)v.findViewById(R.id.tags_frame);
        holder.priIndicator = (ImageView)v.findViewById(R.id.pri_indicator);
        holder.no_sync_indi = (ImageView)v.findViewById(R.id.no_sync_ind);
        holder.socialFrame = v.findViewById(R.id.socialFrame);
    }

    @Override
    public void bindViewHolder(final Context ctx, final StoryHolder viewHolder) {
        // The header widgets are filled before the body object binds into the holder's own body
        // holder.
        bindStoryHolder(ctx, viewHolder);
        this.bodyObj.bindHolder(ctx, viewHolder.bodyViewHolder);

    }

    private void bindStoryHolder(final Context ctx, final StoryHolder viewHolder) {
        final Story owner = this;

        LayoutInflater li = LayoutInflater.from(ctx);
        ViewUtil.setText(viewHolder.time, TimeUtil.getTimeStrFromSecs(createTime), "");

        List<String> tags = this.getStrTags();
        if(tags != null && tags.size() > 0){
            viewHolder.tagsFrame.setVisibility(View.VISIBLE);
            // Old tag chips are removed first; otherwise binding the same holder again would
            // append the tags a second time.
            viewHolder.tagsFrame.removeAllViews();
            for(String tag : tags) {
                // Each chip is inflated against tagsFrame without attaching, so it receives that
                // parent's layout params, which addView then uses.
                TextView tv = (TextView)li.inflate(R.layout.tag_item, viewHolder.tagsFrame, false);
                viewHolder.tagsFrame.addView(tv, tv.getLayoutParams());
                tv.setText(tag);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

        } else {
            viewHolder.tagsFrame.setVisibility(View.GONE);
        }
        ViewUtil.setText(viewHolder.likes, String.valueOf(lnum), "");
        ViewUtil.setText(viewHolder.comment, String.valueOf(cnum), "");
        // setOnClickListener replaces any earlier listener, so a rebound holder always acts on the
        // story bound last.
        viewHolder.commentBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, CommentActivity.class);
                intent.putExtra(Story.class.getCanonicalName(), owner.getKey());
                ctx.startActivity(intent);
            }
        });
        viewHolder.likesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (owner.liked != 0) LikeAction.getInstance().unlike(owner);
                else LikeAction.getInstance().like(owner);
            }
        });
        // When the creator is not known locally, the head image and nick keep whatever the holder
        // showed before.
        User user = UserAction.getInstance().getUser(this.cuid);
        if(user != null)
            ViewUtil.setImageAndNick(viewHolder.imgHead, viewHolder.tvNick, user);

        // Same rule as for progress entries: hidden only when synced without error, with the error
        // icon preferred.
        viewHolder.no_sync_indi.setVisibility(!isSyncError() && isSynced()? View.GONE : View.VISIBLE);

        if(isSyncError()) {
            viewHolder.no_sync_indi.setImageResource(R.drawable.sync_error);
        } else if(!isSynced()) {
            viewHolder.no_sync_indi.setImageResource(R.drawable.no_sync);
        }
        // Login is checked first, so a user who is not really logged in is prompted to register
        // whatever the sync state. A logged-in user gets no response for error codes other than
        // the two handled below.
        viewHolder.no_sync_indi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UserAction.getInstance().isReallyLogin()) {
                    RegisterDialog rd = new RegisterDialog(ctx, "同步功能需要登录");
                    rd.show();
                } else if(owner.isSyncError()) {
                    // -2: time setting error, -3: sync conflict
                    if(owner.error == Model.Error_Time)
                        App.showToast("时间设置错误");
                    else if (owner.error == Model.Error_Conflict) {
                        // The conflict screen receives the story key under Story's canonical class
                        // name, the same extra key used to open the comments.
                        Intent intent = new Intent(ctx, StoryConflictAct.class);
                        intent.putExtra(Story.class.getCanonicalName(), owner.getKey());
                        ctx.startActivity(intent);

                    }
                } else if(!owner.isSynced()) {
                    App.showToast("应用会自动同步");
                }
            }
        });

    }

}
