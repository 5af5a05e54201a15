/*
 * Holds the views of one story row and is shared by every Story view type. The constructor only
 * keeps the item view, so each field stays null until the holder's creator assigns it.
 */
package com.melbevia.frag;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class StoryHolder extends RecyclerView.ViewHolder {
    public TextView title, time, tvNick;
    public ImageView imgHead, overFlow, priIndicator, no_sync_indi;
    public TextView comment, likes;
    public ImageButton commentBt, likesBt;
    public RecyclerView.ViewHolder bodyViewHolder;
    public ViewGroup contentFrame;
    public View socialFrame;
    public ViewGroup tagsFrame;

    public StoryHolder(View itemView) {
        super(itemView);
    }
}
