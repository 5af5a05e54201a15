/*
 * Backs a progress entry stored in the progress table, unique on cuid and uuid with replace on
 * conflict, and tied to its story through scuid and suuid. createViewHolder looks up that story
 * and passes it to createViewHolderFromType: the story's display setting picks the item layout,
 * and the view type picks what fills the content frame. bindViewHolder then fills the same holder.
 * Types from Content_StoryRef up embed a story card built by Story's own holder and bind code,
 * while lower types go through the body object.
 */
package com.melbevia.model;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevia.act.StoryDetailActivity;
import com.melbevia.business.StoryAction;
import com.melbevia.db.orm.dsl.ConflictClause;
import com.melbevia.db.orm.dsl.Table;
import com.melbevia.db.orm.dsl.UniqueConstraints;
import com.melbevia.demo.R;
import com.melbevia.frag.ProgressViewHolder;
import com.melbevia.frag.StoryHolder;

@Table(name = "progress")
@UniqueConstraints(clause= ConflictClause.REPLACE, columnNames = "cuid,uuid")
public class Progress extends SyncableObj {
    public long suuid;
    public long scuid;

    public long sorder;
    public static long Order_Gap = 100000000;

    public transient Story story;

    public Progress() {
        this.createBody();
    }

    /**
     * ot is assigned before createBody() runs, so anything createBody reads from ot sees the
     * passed value.
     */
    public Progress(int ot) {
        this.ot = ot;
        this.createBody();
    }
    /**
     * Builds the owning story's key with scuid first and suuid second, matching the cuid,uuid
     * order of Story's unique columns.
     */
    public LocalKey getStoryKey() {
        return new LocalKey(scuid, suuid);
    }
    @Override
    public Model.DisplayImageInfo[] getPImages() {
        return null;
    }

    @Override
    public int getViewType() {

        return this.bodyObj.getViewType();
    }

    @Override
    public void bindViewHolder(final Context ctx, final ProgressViewHolder viewHolder) {

        bindProgressHolder(ctx, viewHolder);

        final int vType = this.getViewType();
        // view types from 256 up are published-progress views; above 256 they wrap a story view
        if (vType >= Model.Content_StoryRef) {
            // A type of exactly Content_StoryRef binds nothing into the body and leaves the
            // loading layout that createViewHolderFromType inflated for that type.
            if (  vType> Model.Content_StoryRef) {
                // On every bind the story is looked up by the key held in the body's image-text
                // part, not by this progress's own scuid and suuid. The holder must already be a
                // StoryHolder, which createViewHolderFromType builds for these types.
                final Story story = StoryAction.getInstance().queryByKey(getImageText().getStoryKey());

                StoryHolder holder = (StoryHolder)viewHolder.bodyViewHolder;
                story.bindViewHolder(ctx, holder);

                // Inside a progress the card hides its overflow menu, and a click anywhere on the
                // card opens StoryDetailActivity with the story key stored under Story's canonical
                // class name.
                holder.overFlow.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent detailDay = new Intent(ctx, StoryDetailActivity.class);
                        detailDay.putExtra(Story.class.getCanonicalName(), story.getKey());
                        ctx.startActivity(detailDay);

                    }
                });
                // Zeroes only the bottom margin of the embedded card and keeps the other three;
                // layouts whose params carry no margins are left untouched.
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 0);
                    holder.itemView.setLayoutParams(mlp);
                }

            }
        } else {
            // Types below Content_StoryRef are handed to the body object together with the body
            // holder built for them.
            this.bodyObj.bindHolder(ctx, viewHolder.bodyViewHolder);
        }
    }

    private void bindProgressHolder(final Context ctx, final ProgressViewHolder viewHolder) {

        // The indicator is hidden only when the entry is synced and has no sync error; when both
        // apply, the error icon takes precedence over the not-synced icon.
        viewHolder.syncIndi.setVisibility(!isSyncError() && isSynced()? View.GONE : View.VISIBLE);

        if(isSyncError()) {
            viewHolder.syncIndi.setImageResource(R.drawable.sync_error);
        } else if(!isSynced()) {
            viewHolder.syncIndi.setImageResource(R.drawable.no_sync);
        }
    }
    /**
     * story must be non-null, because its bodyObj is read unconditionally. A display setting whose
     * tm equals TM_TIMELINE picks progress_item_left_time; any other tm, or no display setting at
     * all, gives progress_item.
     */
    public static ProgressViewHolder createViewHolderFromType(final Context ctx, final ViewGroup parent, int viewType, Story story) {
        View v = null;
        if(story.bodyObj.displaySet != null) {
            String tm = story.bodyObj.displaySet.tm;

            if(BodyObj.DisplaySet.TM_TIMELINE.equals(tm))
                v = LayoutInflater.from(ctx).inflate(R.layout.progress_item_left_time, parent, false);
            else
                v = LayoutInflater.from(ctx).inflate(R.layout.progress_item, parent, false);
        }
        if(v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.progress_item, parent, false);
        }
        ProgressViewHolder holder = new ProgressViewHolder(v);

        // Wires the shared progress widgets before the content frame is filled; findViewById gives
        // null for any id the chosen layout lacks.
        setViewHolder(holder, v);
        if(viewType == Model.Content_Image || viewType == Model.Content_Text ||
                viewType == Model.Content_ImageText) {
            holder.bodyViewHolder = ImageTextBody.fetchViewInContainer(ctx, holder.contentFrame, viewType, false);
        } else if(viewType >= Model.Content_StoryRef) {
            if(viewType > Model.Content_StoryRef) {
                holder.bodyViewHolder = Story.createViewHolderFromType(ctx, holder.contentFrame, viewType - Model.Content_StoryRef);
                holder.contentFrame.addView(holder.bodyViewHolder.itemView);
            } else {
                LayoutInflater.from(ctx).inflate(R.layout.progress_loading, holder.contentFrame, true);
            }
        }

        return holder;
    }

    @Override
    public ProgressViewHolder createViewHolder(Context ctx, ViewGroup parent) {

        // Resolves the owning story each time a holder is made, because the layout choice depends
        // on that story's display setting.
        Story story = StoryAction.getInstance().queryByKey(this.getStoryKey());
        return createViewHolderFromType(ctx, parent, this.getViewType(), story);
    }

    public static void setViewHolder(ProgressViewHolder holder, View v) {
        holder.brief = (TextView) v.findViewById(R.id.brief);
        holder.contentFrame = (ViewGroup)v.findViewById(R.id.content_frame);
        holder.pTime = (TextView)v.findViewById(R.id.progressTime);
        holder.overFlow = (ImageView)v.findViewById(R.id.overFlow);
        holder.syncIndi = (ImageView)v.findViewById(R.id.no_sync_ind);
        holder.pTimeYear = (TextView)v.findViewById(R.id.time_year);
        holder.pTimeMonth = (TextView)v.findViewById(R.id.time_month);
        holder.pTimeDay = (TextView)v.findViewById(R.id.time_day);
        holder.timeFrame = v.findViewById(R.id.timeFrame);
    }

}
