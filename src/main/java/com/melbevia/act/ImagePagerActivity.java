/*
 * Full-screen picture viewer. onCreate reads the JSON array from the intent and wraps each element
 * in a PagerItem. It hands that list to ImageAdapter, which the ViewPager asks for pages. Each
 * page is inflated and bound by its own PagerItem, and both its root view and its image view close
 * the activity when tapped.
 */
package com.melbevia.act;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melbevia.demo.R;
import com.melbevia.images.PagerItem;
import com.melbevia.model.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pictures full screen, one page each, starting at param_start_position. param_image is a
 * JSON array of Model.DisplayImageInfo, as stored in ImageTextBody.imgs and User.head. A tap on a
 * page closes the screen.
 */
public class ImagePagerActivity extends BaseActivity {

    /**
     * Key of the intent extra holding the JSON text; if it is absent or empty the screen closes.
     */
    public static final String Param_Image = "param_image";
    /**
     * Key of the int extra naming the first page shown; 0 when absent.
     */
    public static final String Start_Position = "param_start_position";
    ViewPager viewPager;
    ImageAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature throws once content has been added, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        String json = getIntent().getStringExtra(Param_Image);
        // A JSON literal null and an empty array both end in the check below.
        Model.DisplayImageInfo[] images = json == null ? null : gson.fromJson(json, Model.DisplayImageInfo[].class);
        // Nothing to show closes the screen at once.
        if (images == null || images.length == 0) {
            finish();
            return;
        }
        setContentView(R.layout.act_image_pager);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImageAdapter();
        for (Model.DisplayImageInfo image : images) {
            PagerItem item = new PagerItem();
            item.image = image;
            pagerAdapter.pagerItemList.add(item);
        }
        viewPager.setAdapter(pagerAdapter);
        // ViewPager clamps the position into 0..count-1, so an out-of-range start shows the first
        // or last page.
        viewPager.setCurrentItem(getIntent().getIntExtra(Start_Position, 0));
    }

    class ImageAdapter extends PagerAdapter {
        /**
         * Filled once in onCreate before setAdapter, so the count never changes while the pager is
         * showing.
         */
        List<PagerItem> pagerItemList = new ArrayList<>();
        private LayoutInflater inflater = LayoutInflater.from(ImagePagerActivity.this);

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pagerItemList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PagerItem item = pagerItemList.get(position);
            PagerItem.PagerHolder holder = item.getHolder(inflater, container);
            item.bindHolder(holder);
            container.addView(holder.itemView, 0);
            // One listener per page; finish closes the whole screen from any page.
            View.OnClickListener close = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            };
            holder.itemView.setOnClickListener(close);
            // Both views get it, so a tap on the picture or on the space around it finishes.
            holder.imageView.setOnClickListener(close);
            return holder.itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a key matches only its
            // own view.
            return view.equals(object);
        }
    }
}
