/*
 * Full-screen slideshow of a story followed by its progresses. buildPagerList flattens them into
 * pages: the story comes first, then each progress gives one page per image, or a single text page
 * when it has no images. While building, it also records which page to open. ImageAdapter shows
 * the pages. When auto play is on, showRun moves forward one page every delay milliseconds on the
 * main Handler and posts itself again until the last page. onPause cancels pending moves and
 * onResume posts them again. A tap during auto play stops it, and a tap otherwise closes the
 * screen.
 */
package com.melbevia.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melbevia.business.ProgressAction;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.images.PagerItem;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Model;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.util.SLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StoryPlayActivity extends BaseActivity{

    ImageAdapter pagerAdapter;
    ViewPager viewPager;
    List<Progress> mProgresses;
    Story mStory;
    int mProIndex = 0;

    Handler mHandler = new Handler(Looper.getMainLooper());
    public static final String Auto_Play = "param_auto_play";
    public static final String Start_Position = "param_start_position";
    /**
     * Page to open first. It stays 0 (the story page) unless buildPagerList finds the requested
     * progress.
     */
    int startItem = 0;
    boolean autoPlay = false;
    /**
     * This is null when reflection failed, and showRun then falls back to the public
     * setCurrentItem.
     */
    Method mSetCurrentItemInternal;
    /**
     * Milliseconds between automatic page moves.
     */
    long delay = 2000;
    /**
     * Each run moves one page and posts itself again only if the new page is not the last. With 4
     * pages starting at 0, the runs move to pages 1, 2 and 3. Reaching 3 clears autoPlay and shows
     * a toast. If a run fires while already on the last page, it only clears autoPlay.
     */
    Runnable showRun = new Runnable() {
        @Override
        public void run() {
            SLog.logd("showRun","run");
            if(autoPlay){
                int currentItem = viewPager.getCurrentItem();
                if(currentItem<pagerAdapter.getCount()-1){
                    int nextItem = currentItem+1;

                    if(mSetCurrentItemInternal != null){
                        try {
                            // The arguments follow the signature looked up in onCreate: the next
                            // item, smooth scroll on, always off, and velocity 1. If the call
                            // throws, the exception is only printed, the page does not move, and
                            // the repost below still happens.
                            mSetCurrentItemInternal.invoke(viewPager, nextItem, true, false,1);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }else{
                        viewPager.setCurrentItem(nextItem,true);
                    }
                    if(nextItem<pagerAdapter.getCount()-1){
                        mHandler.postDelayed(showRun,delay);
                    }else{
                        autoPlay = false;
                        showToast("完成");
                    }
                }else{
                    autoPlay = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and full-screen flags must be set before any content is set, so they
        // come ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        autoPlay = getIntent().getBooleanExtra(Auto_Play,false);
        LocalKey key = (LocalKey)getIntent().getSerializableExtra(Story.class.getCanonicalName());
        // Without a story key the screen finishes and never sets a layout.
        if(key == null){
            finish();
        }else{
            LocalKey pkey = (LocalKey)getIntent().getSerializableExtra(Progress.class.getCanonicalName());
            int startPostion = getIntent().getIntExtra(Start_Position,0);
            mStory = StoryAction.getInstance().queryByKey(key);
            mProgresses = ProgressAction.getInstance().getProgress(mStory);
            setContentView(R.layout.act_image_pager);
            viewPager = (ViewPager)findViewById(R.id.pager);
            pagerAdapter = new ImageAdapter();
            // buildPagerList sets startItem as a side effect, so setCurrentItem must come after
            // it.
            pagerAdapter.pagerItemList = buildPagerList(mProgresses,pkey,startPostion);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(startItem);
            // Auto play is scheduled only when the start page lies inside the pager.
            if(autoPlay&&startItem<pagerAdapter.getCount()){
                mHandler.postDelayed(showRun,delay);
            }
            // hidden ViewPager method, used to page with a given velocity during auto play
            try {
                Class c = viewPager.getClass();
                // getDeclaredMethod searches only the exact runtime class. If the pager is a
                // subclass, this throws, and the fallback is used.
                mSetCurrentItemInternal = c.getDeclaredMethod("setCurrentItemInternal",int.class,boolean.class,boolean.class,int.class);
                mSetCurrentItemInternal.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                mSetCurrentItemInternal = null;
            }
        }
    }

    /**
     * Builds the page list and sets startItem to the index of the keyed progress's first page plus
     * startPosition. For example, with a story page and a first progress that has 2 images, a
     * matching second progress with startPosition 1 gives startItem 1+2+1=4, which is that
     * progress's second image. A null key, or a key that matches nothing, leaves startItem
     * unchanged.
     */
    List<PagerItem> buildPagerList(List<Progress> list,LocalKey key,int startPosition){
        List<PagerItem> pagerItems = new ArrayList<>();
        List<Model.DisplayImageInfo> simgs = mStory.getImageText().getDisplayImageInfos();
        PagerItem storyItem = new PagerItem();
        storyItem.text = mStory.getImageText().text;
        storyItem.src = mStory.getImageText();
        // The story page always exists, even without images, and it shows the first story image
        // when there is one.
        pagerItems.add(storyItem);
        if(simgs!=null&&simgs.size()>0){
            storyItem.image = simgs.get(0);
        }
        // A null or empty progress list yields only the story page.
        if(list==null||list.size()==0){
            return pagerItems;
        }
        for(Progress progress:list){
            if(key!=null&&key.equals(progress.getKey())){
                startItem = pagerItems.size()+startPosition;
            }
            List<Model.DisplayImageInfo> imgs = progress.getImageText().getDisplayImageInfos();
            if(imgs != null && imgs.size()>0){
                for(Model.DisplayImageInfo imageInfo:imgs){
                    PagerItem item = new PagerItem();
                    item.image = imageInfo;
                    item.text = progress.getImageText().text;
                    item.src = progress.getImageText();
                    pagerItems.add(item);
                }
            }else{
                PagerItem item = new PagerItem();
                item.text = progress.getImageText().text;
                item.src = progress.getImageText();
                pagerItems.add(item);
            }
        }
        return pagerItems;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops auto play from advancing while the screen is not in the foreground. autoPlay stays
        // set, so onResume can resume it.
        mHandler.removeCallbacks(showRun);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto play stopped by onPause goes on; the post from onCreate is replaced, not doubled.
        if(autoPlay){
            mHandler.removeCallbacks(showRun);
            mHandler.postDelayed(showRun,delay);
        }
    }

    /**
     * Pager adapter whose page object is the holder's root view. So isViewFromObject compares a
     * page with that same view, and destroyItem removes that view from the container.
     */
    class ImageAdapter extends PagerAdapter{
        List<PagerItem> pagerItemList = new ArrayList<>();
        private LayoutInflater inflater;

        ImageAdapter(){
            inflater = LayoutInflater.from(StoryPlayActivity.this);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pagerItemList.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            PagerItem item = pagerItemList.get(position);
            PagerItem.PagerHolder holder = item.getHolder(inflater,container);
            item.bindHolder(holder);
            // The root, image and text views all forward taps to onViewClick, so a tap anywhere on
            // the page counts.
            container.addView(holder.itemView, 0);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick();
                }
            });
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick();
                }
            });
            holder.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClick();
                }
            });
            return holder.itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
    /**
     * The first tap during auto play only stops it and cancels the pending move. A tap when auto
     * play is off closes the screen.
     */
    void onViewClick(){
        if(autoPlay){
            autoPlay = false;
            mHandler.removeCallbacks(showRun);
        }else{
            finish();
        }
    }

}
