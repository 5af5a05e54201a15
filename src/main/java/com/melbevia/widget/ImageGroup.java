/*
 * Shows a list of image records as a grid of image views, at most three per row, and reports which
 * image was tapped. setImages rebuilds the children, one inflated ImageView per record, and tags
 * each with its index. onMeasure derives the row count and one shared cell size, storing them in
 * fields, and onLayout reads those fields to place each child and start its image load.
 * setListener only wires the children that exist when it runs, so it has to be called after
 * setImages.
 */
package com.melbevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melbevia.act.App;
import com.melbevia.demo.R;
import com.melbevia.model.Model;
import com.melbevia.util.ViewUtil;

public class ImageGroup extends ViewGroup {

    /**
     * Column count used by both measuring and layout; child index i*Cols+j is row i, column j.
     */
    int             Cols = 3;
    int             rows;
    int             marginImage;
    int             imageWidth;
    int             imageHeight;
    View            rippleView;
    /**
     * Width of one cell in a three-column grid, used as the floor for a lone image's height.
     */
    int MinHeight;

    public interface OnItemClickListener {
        void onItemClick(Model.DisplayImageInfo[] images, int index);
    }

    OnItemClickListener mListener;

    public void setListener(OnItemClickListener listener) {
        mListener = listener;

        for (int i = 0; i < getChildCount(); i++) {

            final View child = getChildAt(i);

            if (listener != null) {
                
                // The handler reads mListener and images when the click happens, so a later
                // setListener or setImages call changes what it reports.
                child.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag is the Integer index set in setImages, which is also the index
                        // into images.
                        int index = (int) v.getTag();
                        
                        if (mListener != null) {
                            mListener.onItemClick(images, index);
                        }
                    }
                });

            }
            else
                child.setOnClickListener(null);

            if (rippleView != null) {
            }
        }
    }

    private Model.DisplayImageInfo[] images;

    public ImageGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ImageGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ImageGroup(Context context) {
        super(context);
        init(null);
    }

    void init(AttributeSet attrs) {

        marginImage = getResources().getDimensionPixelSize(R.dimen.image_margin);

        // Display options passed to ImageLoader for every child in onLayout.
        options = App.sDefaultOptions;
    }

    public void setRippleView(View rippleView) {
        this.rippleView = rippleView;
    }

    public void setImages(Model.DisplayImageInfo[] images) {
        this.images = images;

        // A null or empty array just clears the grid, so onMeasure then takes its zero-children
        // branch.
        if (images == null || images.length == 0) {
            removeAllViews();
            return;
        }

        removeAllViews();

        for (int i = 0; i < images.length; i++) {

            ImageView iv = (ImageView) LayoutInflater.from(getContext())
                    .inflate(R.layout.img_item, this, false);

            // The position tag is what the click handler reports as the index.
            iv.setTag(new Integer(i));

            iv.setScaleType(ImageView.ScaleType.FIT_XY);

            addView(iv);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int mw = w;
        int mh = h;

        int childCount = getChildCount();
        // With no children, resolveSize(0, spec) gives 0 unless the parent sets an exact size.
        if (childCount == 0)
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
        else {

            // Example: width 330, margin 10, no padding gives (330 - 20) / 3 = 103.
            MinHeight = (w - marginImage * (Cols-1) - getPaddingLeft() - getPaddingRight())/Cols;

            // With an exact height, the cells stretch so the rows split that height and the group
            // keeps the size it was given.
            if (hMode == MeasureSpec.EXACTLY) {

                // Ceiling division: 7 children give 7 / 3 + 1 = 3 rows, 6 children give 2.
                rows = childCount % Cols == 0 ? childCount / Cols : childCount / Cols  + 1;
                imageWidth = (w - marginImage * 2 - getPaddingLeft() - getPaddingRight()) / Cols;
                imageHeight = (h - (rows - 1) * marginImage - getPaddingTop() - getPaddingBottom())/ rows;

            } else {


                if (childCount == 1) {

                    rows = 1;

                    View child = getChildAt(0);

                    imageWidth = w - getPaddingLeft() - getPaddingRight();

                    // An unspecified measure gives the child's natural size, which decides the
                    // aspect ratio of a single image.
                    child.measure(
                            MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));

                    int cmw = child.getMeasuredWidth();
                    int cmh = child.getMeasuredHeight();

                    float ratio = -1;

                    // If the view reports no size, the width and height stored in the image record
                    // are used instead, e.g. 400 x 200 gives 0.5.
                    if (cmw != 0 && cmh != 0)
                        ratio = (float)cmh/cmw;
                    else if (images[0].w != 0 && images[0].h != 0)
                        ratio = (float)images[0].h/images[0].w;

                    if (ratio != -1) {

                        // Example: ratio 0.5 with width 300 gives height 150.
                        imageHeight = (int) (imageWidth * ratio);
                    }

                    else
                        imageHeight = h;

                    // A very wide image is not allowed to be shorter than one grid cell; ratio 0.2
                    // at width 300 gives 60, raised to (300 - 20) / 3 = 93.
                    if (imageHeight < MinHeight)
                        imageHeight = MinHeight;

                } else if (childCount == 2) {

                    rows = 1;

                    // Two images share one row as squares split by one margin, e.g. (330 - 10) / 2
                    // = 160.
                    imageWidth = (w - getPaddingLeft() - getPaddingRight() - marginImage) / 2;
                    imageHeight = imageWidth;

                } else {

                    rows = childCount % Cols == 0 ? childCount / Cols : childCount / Cols  + 1;

                    imageWidth = (w - marginImage * (Cols-1) - getPaddingLeft() -getPaddingRight()) / Cols;
                    imageHeight = imageWidth;

                }

                // Example: 3 rows of 100 with margin 10 and no padding gives 300 + 20 = 320.
                mh = (imageHeight) * rows + (rows - 1) * marginImage + getPaddingTop() + getPaddingBottom();

            }


            for (int i = 0; i < childCount; i++) {

                View child = getChildAt(i);

                // Every child gets exactly the computed image size.
                child.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec
                        .makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

            }

            // The measured width is the full width given, even when the cells do not fill it.
            setMeasuredDimension(resolveSize(mw, widthMeasureSpec), resolveSize(mh, heightMeasureSpec));
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Your layout's width and height in _pixels_.
        int height = b - t;
        int width = r - l;

        int childCount = getChildCount();

        int xpadding = 0 + getPaddingLeft();
        int rightPadding = r - getPaddingRight();
        int ypadding = 0 + getPaddingTop();

        // Uses rows, imageWidth and imageHeight as computed by the last onMeasure.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < Cols; j++) {

                // The last row may be partly filled, so stop at the child count.
                if (i * Cols + j >= childCount)
                    break;

                ImageView child = (ImageView) getChildAt(i * Cols + j);

                int left = xpadding + j * imageWidth + j * marginImage;
                int top = ypadding + i * imageHeight + i * marginImage;
                int right = left + imageWidth;
                int bottom = top + imageHeight;

                child.layout(left, top, right, bottom);

                // Starts an image load on every layout pass, using the record at the same index as
                // the child.
                ImageLoader.getInstance().displayImage(
                        ViewUtil.getDisplayUrl(images[i * Cols + j]), child , options);
            }
        }


    }

    DisplayImageOptions options;

}
