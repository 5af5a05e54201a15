/*
 * Describes one page of a pager and builds and fills its view. The holder layout is chosen by
 * whether an image is set: text only, or image with text. bindHolder loads the image through the
 * shared ImageLoader, shows or hides the caption, and centres the text when the page is marked
 * last. getHolder must be used with the same item state as bindHolder, since the layout picked
 * decides which views exist.
 */
package com.melbevia.images;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melbevia.act.App;
import com.melbevia.demo.R;
import com.melbevia.model.ImageTextBody;
import com.melbevia.model.Model;
import com.melbevia.util.ViewUtil;

public class PagerItem {
    public boolean last = false;
    public Model.DisplayImageInfo image;
    public String text;
    public ImageTextBody src;

    public PagerHolder getHolder(LayoutInflater inflater, ViewGroup container) {
        View v;
        // The layout is picked once, when the holder is made, so setting image afterwards does not
        // change it.
        if (image == null) {
            v = inflater.inflate(R.layout.pager_text, container, false);
        } else {
            v = inflater.inflate(R.layout.pager_imagetext, container, false);
        }
        PagerHolder holder = new PagerHolder();
        holder.itemView = v;
        holder.imageView = (ImageView) v.findViewById(R.id.image);
        holder.tv = (TextView) v.findViewById(R.id.text);
        return holder;
    }

    public void bindHolder(PagerHolder holder) {
        if (image != null) {
            ImageLoader.getInstance().displayImage(ViewUtil.getDisplayUrl(image), holder.imageView, App.sDefaultOptions);
            // On an image page an empty caption is hidden entirely; a text-only page always shows
            // its text view.
            if (TextUtils.isEmpty(text)) {
                holder.tv.setVisibility(View.GONE);
            } else {
                holder.tv.setVisibility(View.VISIBLE);
                ViewUtil.setText(holder.tv, text, "");
            }
        } else {
            ViewUtil.setText(holder.tv, text, "");
        }
        // Gravity is only ever set to centre here, never reset to another value.
        if (last) {
            holder.tv.setGravity(Gravity.CENTER);
        }
    }

    public static class PagerHolder {
        public View itemView;
        public ImageView imageView;
        public TextView tv;
    }
}
