/*
 * Holds the views of one progress row for a RecyclerView. The constructor only keeps the item
 * view, so every field stays null until the code that inflates the row assigns it.
 */
package com.melbevia.frag;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevia.widget.ImageGroup;

public class ProgressViewHolder extends RecyclerView.ViewHolder {
    public TextView brief, pTimeYear, pTimeMonth, pTimeDay, pTime;
    public ViewGroup contentFrame;
    public ImageGroup images;
    public View timeFrame;
    public ImageView overFlow, syncIndi;
    public RecyclerView.ViewHolder bodyViewHolder;

    public ProgressViewHolder(View itemView) {
        super(itemView);
    }
}
