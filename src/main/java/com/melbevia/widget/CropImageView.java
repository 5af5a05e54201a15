/*
 * Lets the user pan and pinch-zoom a picture behind a fixed crop frame, then renders the framed
 * part at the crop size. setDrawable stores the picture and crop size and calls reset, which also
 * runs on every size change, to place the frame and fit the picture. Every touch edits the one
 * shared mMatrix, which maps picture coordinates to view coordinates, and each edit ends in
 * keepCovered so the frame stays filled. onDraw and getCropImage draw through that same matrix, so
 * the crop matches what the frame shows.
 */
package com.melbevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a picture under a fixed frame of the crop's aspect ratio. One finger moves the picture,
 * two fingers zoom it, and it always covers the frame. getCropImage returns the framed part.
 */
public class CropImageView extends View {

    /**
     * Null until setDrawable gives a picture; every method then skips the picture work.
     */
    Drawable mDrawable;
    /**
     * Output size of getCropImage and the aspect ratio of the frame; if either is zero or
     * negative, reset does nothing.
     */
    int mCropWidth, mCropHeight;
    /**
     * Drag, pinch and reset all change this one matrix.
     */
    Matrix mMatrix = new Matrix();
    RectF mFrame = new RectF();
    Paint mShade = new Paint();
    Paint mBorder = new Paint();
    float mLastX, mLastY;
    ScaleGestureDetector mScaleDetector;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShade.setColor(0x99000000);
        mBorder.setColor(Color.WHITE);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(2);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the fingers' focus point keeps the spot under them still;
                // keepCovered then undoes any zoom-out below cover.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                keepCovered();
                return true;
            }
        });
    }

    public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
        mDrawable = drawable;
        mCropWidth = cropWidth;
        mCropHeight = cropHeight;
        if (mDrawable != null) {
            // A drawable with no intrinsic size gets the crop size as its bounds, so reset never
            // divides by a zero width or height.
            int w = mDrawable.getIntrinsicWidth() > 0 ? mDrawable.getIntrinsicWidth() : cropWidth;
            int h = mDrawable.getIntrinsicHeight() > 0 ? mDrawable.getIntrinsicHeight() : cropHeight;
            mDrawable.setBounds(0, 0, w, h);
        }
        // Runs after the bounds are set because reset reads them to fit the picture.
        reset();
    }

    /**
     * The frame is the largest rectangle of the crop's aspect that fits the view with a margin; a
     * view not laid out yet counts as cropWidth x cropHeight. The picture starts scaled to just
     * cover the frame, centred on it.
     */
    void reset() {
        float vw = getWidth() > 0 ? getWidth() : mCropWidth;
        float vh = getHeight() > 0 ? getHeight() : mCropHeight;
        if (mCropWidth <= 0 || mCropHeight <= 0)
            return;
        // Example: a 1000 x 1600 view with crop 300 x 400 gives margin 50 and s = min(900/300,
        // 1500/400) = 3, so the frame is 900 x 1200 at (50, 200)-(950, 1400).
        float margin = getWidth() > 0 ? vw / 20 : 0;
        float s = Math.min((vw - 2 * margin) / mCropWidth, (vh - 2 * margin) / mCropHeight);
        float fw = mCropWidth * s, fh = mCropHeight * s;
        mFrame.set((vw - fw) / 2, (vh - fh) / 2, (vw + fw) / 2, (vh + fh) / 2);
        mMatrix.reset();
        if (mDrawable != null) {
            Rect b = mDrawable.getBounds();
            // Taking the larger ratio covers the frame in both directions: a 600 x 600 picture on
            // that frame scales by max(1.5, 2) = 2 to 1200 x 1200 and overflows only sideways,
            // spanning x -100 to 1100 after the centring move.
            float scale = Math.max(fw / b.width(), fh / b.height());
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate(mFrame.centerX() - b.width() * scale / 2, mFrame.centerY() - b.height() * scale / 2);
        }
        invalidate();
    }

    /**
     * Zooms up and slides the picture back when it no longer covers the whole frame.
     */
    void keepCovered() {
        if (mDrawable == null)
            return;
        RectF img = new RectF(mDrawable.getBounds());
        mMatrix.mapRect(img);
        if (img.width() < mFrame.width() || img.height() < mFrame.height()) {
            // The factor that brings the short side up to the frame, applied about the frame
            // centre; the bounds are mapped again because scaling moved them.
            float s = Math.max(mFrame.width() / img.width(), mFrame.height() / img.height());
            mMatrix.postScale(s, s, mFrame.centerX(), mFrame.centerY());
            img.set(mDrawable.getBounds());
            mMatrix.mapRect(img);
        }
        // Once the picture is at least frame-sized, at most one edge per axis can lie inside the
        // frame, and one shift moves it onto the frame edge: img.left 60 against frame.left 50
        // gives dx = -10.
        float dx = img.left > mFrame.left ? mFrame.left - img.left : img.right < mFrame.right ? mFrame.right - img.right : 0;
        float dy = img.top > mFrame.top ? mFrame.top - img.top : img.bottom < mFrame.bottom ? mFrame.bottom - img.bottom : 0;
        mMatrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame depends on the view size, so any pan or zoom is lost on resize.
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so it tracks pointers even when no pan happens.
        mScaleDetector.onTouchEvent(event);
        // Moves follow the first finger; a finger going down or up restarts from its position.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            keepCovered();
        }
        // When the first finger lifts, the second one becomes the first.
        int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Recorded on every event, including the first finger's down, so the next move measures
        // from the touch point and not from an earlier gesture.
        mLastX = event.getX(i);
        mLastY = event.getY(i);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            // Save and restore keep the matrix off the shade and border drawn after.
            canvas.save();
            canvas.concat(mMatrix);
            mDrawable.draw(canvas);
            canvas.restore();
        }
        // Shade around the frame, then its border.
        canvas.drawRect(0, 0, getWidth(), mFrame.top, mShade);
        // The top and bottom bands span the full width and the side pieces only the frame's
        // height, so no area is darkened twice.
        canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShade);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShade);
        canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShade);
        canvas.drawRect(mFrame, mBorder);
    }

    /**
     * The framed part of the picture as a cropWidth x cropHeight bitmap, or null with no picture.
     */
    public Bitmap getCropImage() {
        if (mDrawable == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(mCropWidth, mCropHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas steps act on the picture in reverse order: mMatrix, then a shift putting the
        // frame's corner at the origin, then frame-to-crop scaling; the 900 x 1200 frame into a
        // 300 x 400 bitmap scales by 1/3.
        canvas.scale(mCropWidth / mFrame.width(), mCropHeight / mFrame.height());
        canvas.translate(-mFrame.left, -mFrame.top);
        canvas.concat(mMatrix);
        mDrawable.draw(canvas);
        return bitmap;
    }
}
