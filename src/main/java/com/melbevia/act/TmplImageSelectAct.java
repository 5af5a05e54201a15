/*
 * Shows the configured template images in a grid and returns as soon as one is tapped. onCreate
 * loads ConfigAction's imgsTmpl array into images. ImageAdapter renders that list: getView reuses
 * or creates a PhotoHolder, and onBindViewHolder fills it. A tap goes through addImageInfo or
 * removeImageInfo, which edit selectedImages. An add is followed by onConfirm, which copies
 * selectedImages into AppState.selectedImages, sets RESULT_OK and finishes, so the caller reads
 * the choice from AppState rather than from a result Intent.
 */
package com.melbevia.act;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melbevia.business.ConfigAction;
import com.melbevia.demo.R;
import com.melbevia.model.Model;
import com.melbevia.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TmplImageSelectAct  extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_photo);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        toolbar.setTitle("选择模板");

        imageGrid = (GridView) findViewById(R.id.image_grid);
        // Arrays.asList gives a fixed-size list backed by the config array; the adapter only calls
        // get and size on it.
        images = Arrays.asList(ConfigAction.getInstance().getConfig().imgsTmpl);
        photoAdapter = new ImageAdapter(this);
        imageGrid.setAdapter(photoAdapter);

        Button  mBtConfirm = (Button)findViewById(R.id.confirm);
        // The confirm button is hidden because a single tap on an unselected image already
        // confirms through onConfirm.
        mBtConfirm.setVisibility(View.GONE);
    }


    GridView imageGrid;
    /**
     * Extends RecyclerView.ViewHolder to use its itemView field, but it lives in a GridView
     * through BaseAdapter and is kept as the item view's tag.
     */
    static class PhotoHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        ImageView gou;
        TextView order;

        public PhotoHolder(View itemView)
        {
            super(itemView);
        }
    }

    ImageAdapter photoAdapter;
    List<Model.DisplayImageInfo> images;


    class ImageAdapter     extends BaseAdapter
    {
        LayoutInflater inflater;

        DisplayImageOptions options;
        Context context;

        public ImageAdapter(Context ctx)
        {
            options = App.sDefaultOptions;
            this.context = ctx;
            inflater = LayoutInflater.from(context);

        }



        /**
         * getView calls this with 0 when it has no reusable holder; it inflates with a null
         * parent, so the grid supplies the layout params.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View v = inflater.inflate(R.layout.select_photo_item, null);
            PhotoHolder holder = new PhotoHolder(v);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.gou = (ImageView) v.findViewById(R.id.selected);
            holder.order = (TextView) v.findViewById(R.id.order);

            return holder;
        }

        /**
         * Sets the check mark and the 1-based order label from selectedImages; for example, an
         * image at index 0 of selectedImages shows "1", and an image not in the list hides both
         * views.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
        {
            final PhotoHolder holder = (PhotoHolder)viewHolder;

            holder.gou.setVisibility(isImageSelected(images.get(position)) ? View.VISIBLE : View.GONE);
            if ( selectedImages.contains(images.get(position)))
            {
                holder.order.setVisibility(View.VISIBLE);
                holder.order.setText("" + (selectedImages.indexOf(images.get(position))+1));
            }
            else
            {
                holder.order.setVisibility(View.GONE);
                holder.order.setText("");
            }

            // A new listener is set on every bind, so the captured position matches the row the
            // recycled view now shows; the holder is read back from the tag that getView set.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PhotoHolder h = (PhotoHolder)view.getTag();
                    Model.DisplayImageInfo imageInfo = images.get(position);
                    // Tapping a selected image only deselects it and hides its marks. Tapping an
                    // unselected one adds it and immediately calls onConfirm, so the list passed
                    // on contains the tapped image.
                    if ( isImageSelected(imageInfo))
                    {
                        removeImageInfo(imageInfo);
                        h.gou.setVisibility(View.GONE);
                        h.order.setVisibility(View.GONE);
                    }
                    else
                    {
                        addImageInfo(imageInfo);
                        onConfirm();
                    }

                }
            });

            // Universal Image Loader loads the image into the holder's ImageView asynchronously,
            // from the URL that ViewUtil.getDisplayUrl builds for the model.
            ImageLoader.getInstance().displayImage(ViewUtil.getDisplayUrl(images.get(position)), holder.image, options);
        }

        @Override
        public int getCount()
        {
            return images.size();
        }

        @Override
        public Object getItem(int i)
        {
            return images.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            PhotoHolder holder;
            // A view with no tag was not built by this adapter, so a new holder is made and
            // tagged; otherwise the holder stored in the tag is rebound.
            if ( null == view || null == view.getTag())
            {
                holder = (PhotoHolder)onCreateViewHolder(viewGroup, 0);
                holder.itemView.setTag(holder);
            }
            else
                holder = (PhotoHolder)view.getTag();
            onBindViewHolder(holder, i);



            return holder.itemView;
        }
    }


    /**
     * Kept in tap order, so indexOf + 1 in onBindViewHolder gives each image's order number.
     */
    List<Model.DisplayImageInfo> selectedImages = new ArrayList<Model.DisplayImageInfo>();


    boolean isImageSelected(Model.DisplayImageInfo i)
    {
        return selectedImages.contains(i);
    }

    void addImageInfo(Model.DisplayImageInfo i)
    {
        // The contains check keeps duplicates out, so each image has exactly one index and one
        // order number.
        if ( !selectedImages.contains(i))
        {
            selectedImages.add(i);

        }
    }

    void removeImageInfo(Model.DisplayImageInfo i)
    {
        // List.remove(Object) drops the first entry equal to i and leaves the list unchanged when
        // none matches.
        selectedImages.remove(i);
    }



    void onConfirm()
    {
        // A copy is stored, so later edits to selectedImages do not change what the caller reads;
        // RESULT_OK is sent with no Intent data.
        AppState.selectedImages = new ArrayList<Model.DisplayImageInfo>(selectedImages);
        setResult(Activity.RESULT_OK);
        finish();
    }

}
