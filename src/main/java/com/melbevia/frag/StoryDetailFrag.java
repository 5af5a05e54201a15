/*
 * Shows one story as a scrollable page: the story as the header row of a RecyclerView, its
 * progress entries as the rows below it, and a load-more footer. The story must be passed to
 * setStory before the view is created. Entries come from ProgressAction and are reloaded when a
 * monitored event reaches onEvent, which also stops the spinners and rebinds the list. The story's
 * owner, when the owner's menu is set, can reorder entries by drag or menu, add entries at a
 * computed sort order, edit dates and delete entries, and each change is written back through
 * ProgressAction. A display-settings panel edits the story's time layout, ordering and spacing in
 * memory and saves the story only when the panel is closed.
 */
package com.melbevia.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melbevia.act.App;
import com.melbevia.act.CreateProgressActivity;
import com.melbevia.act.CreateStoryActivity;
import com.melbevia.act.ImagePagerActivity;
import com.melbevia.act.ProgressConflictAct;
import com.melbevia.act.Setting;
import com.melbevia.business.FollowStoryAction;
import com.melbevia.business.ProgressAction;
import com.melbevia.business.ReferStoryAction;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.dialog.OptionDialogBuilder;
import com.melbevia.dialog.RegisterDialog;
import com.melbevia.itermaster.wxapi.WXShare;
import com.melbevia.model.BodyObj;
import com.melbevia.model.ImageTextBody;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Model;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.util.SLog;
import com.melbevia.util.TimeUtil;
import com.melbevia.util.ViewUtil;
import com.melbevia.widget.BottomLoadMoreOnScrollListener;
import com.melbevia.widget.DragSortRecycler;
import com.melbevia.widget.HeaderRecyclerViewAdapter;
import com.melbevia.widget.ImageGroup;
import com.melbevia.widget.SelectLine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The inner adapter and listener classes read this fragment's story, menu id and adapter fields
 * directly, so they depend on onCreateView having run.
 */
public class StoryDetailFrag extends BaseFrag{
    @Override
    protected String[] getMonitorEvent() {
        // Names of the events delivered to onEvent; each one listed here has a branch there.
        return new String[]{
                StoryQueryProgress,
                ProgressListUpdate,
                ProgressDel,
                ProgressCreateOrUpdate,
                StoryFollow,
                StoryArchive,
                MyStoryListUpdate,
                StoryQueryBySid
        };
    }

    @Override
    public void onEvent(String type, boolean success, Object[] objects) {
        super.onEvent(type, success, objects);
        // The three progress-list events share one path: on success the list is re-read from
        // ProgressAction and every row is rebound.
        if (StoryQueryProgress.equals(type)
            || ProgressListUpdate.equals(type)
            || ProgressCreateOrUpdate.equals(type)){
            // Only query and list-update results end a pull-to-refresh; a create or update result
            // can arrive while no refresh is running.
            if (StoryQueryProgress.equals(type)
               || ProgressListUpdate.equals(type)){
                swipeRefreshLayout.setRefreshing(false);
            }
            if (success){
                resetProgressList();
                headAdapter.notifyDataSetChanged();
            }
            // The footer spinner is cleared for a query result whether or not it succeeded, which
            // also lets onLoadMore start the next page.
            if (StoryQueryProgress.equals(type)){
                mAdapter.setLoadMore(false);
            }
        }else if (StoryArchive.equals(type)){
            // Archive and follow were started from the story menu with a progress dialog shown;
            // this closes it.
            dismissProgress();
            showToast("archive success");
        }else if (StoryFollow.equals(type)){
            dismissProgress();
            showToast("follow success");
        }else if (MyStoryListUpdate.equals(type)){
            // Re-reads the story by its key so the header binds the stored copy instead of the
            // object passed to setStory.
            story = StoryAction.getInstance().queryByKey(story.getKey());
            headAdapter.notifyDataSetChanged();
        }else if (StoryQueryBySid.equals(type)){
            if (success){
                headAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Must be called before the view is created; onCreateView throws if no story is set.
     */
    public void setStory(Story story){
        this.story = story;
    }

    /**
     * Menu resource for the header's overflow button. The default -1 hides that button, and
     * canEdit requires R.menu.story_mine here.
     */
    public void setMenuId(int menuId){
       mStoryMenuId = menuId;
    }

    int mStoryMenuId = -1;
    SwipeRefreshLayout swipeRefreshLayout;
    Story story;
    RecyclerView progressList;
    HeaderRecyclerViewAdapter headAdapter;
    ProgressAdapter mAdapter;
    LinearLayoutManager mLayoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.story_detail,container,false);
        // Pixel size used as horizontal padding of entry text and as the gap below each entry in
        // segmented mode.
        leftMargin =inflater.getContext().getResources().getDimensionPixelSize(R.dimen.progress_left);
        progressList = (RecyclerView) v.findViewById(R.id.progress_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        progressList.setLayoutManager(layoutManager);
        // Every later step reads the story, so a missing story stops view creation here.
        if (story == null){
            throw new RuntimeException("storykey null");
        }
        // The adapter starts empty; resetProgressList swaps in the list from ProgressAction before
        // the header wrapper is attached.
        mAdapter = new ProgressAdapter(getActivity());
        resetProgressList();
        headAdapter = new HeaderRecyclerViewAdapter(mAdapter);
        progressList.setAdapter(headAdapter);
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.orange, R.color.blue, R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               // doRefresh returns true, so the spinner keeps running until a query or list-update
               // event stops it in onEvent.
               if (!doRefresh())
                   swipeRefreshLayout.setRefreshing(false);
            }
        });
        initDisplaySet(v);
        // Adapter position 0 is the story header, so it can neither be dragged nor receive a
        // dragged entry.
        final DragSortRecycler dragSortRecycler = new DragSortRecycler(progressList){
            @Override
            protected boolean canDragOver(int position) {
                if(position == 0)return false;
                else return super.canDragOver(position);
            }

            @Override
            protected boolean canDrag(int position) {
                if(position == 0)return false;
                // Entry rows occupy positions 1 through the entry count; anything after them, such
                // as the footer, is not draggable. With 3 entries, positions 1 to 3 can be dragged
                // and position 4 cannot.
                if(position<=mAdapter.getItemCount())
                    return super.canDrag(position);
                else return false;
            }
        };
        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                SLog.logd("drag","onItemMoved "+from+" to "+ to);
                // positions include the header row
                from -= 1;
                to -= 1;
                // After the header offset is removed, from and to are indexes into
                // mAdapter.progresses.
                moveProgress(from, to);
            }
        });
        // Dragging and the add button exist only for an editable story; the scroll listener below
        // checks canEdit again before forwarding to the drag helper.
        if(canEdit()){
            progressList.addItemDecoration(dragSortRecycler);
            progressList.addOnItemTouchListener(dragSortRecycler);
            v.findViewById(R.id.fab).setVisibility(View.VISIBLE);
            v.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddProgressAction();
                }
            });
        }
        // Scroll events feed the load-more detection in the superclass and, when editable, the
        // drag helper's own scroll listener.
        progressList.setOnScrollListener(new BottomLoadMoreOnScrollListener(layoutManager){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(canEdit()){
                    dragSortRecycler.getScrollListener()
                            .onScrollStateChanged(recyclerView,newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll cancels a visible refresh spinner.
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
                if(canEdit()){
                    dragSortRecycler.getScrollListener()
                            .onScrolled(recyclerView, dy, dy);
                }
            }

            @Override
            public void onLoadMore() {
                // The loadMore flag keeps one page query in flight at a time; it is set here and
                // cleared when onEvent receives StoryQueryProgress.
                if (!mAdapter.loadMore
                        && ProgressAction.getInstance().hasMore(story)){
                    logd("loadMore");
                    mAdapter.setLoadMore(true);
                    loadMore();
                }
            }

        });
        return v;
    }

    /**
     * Starts a full reload; the result arrives later as an event handled in onEvent.
     */
    boolean doRefresh(){
        ProgressAction.getInstance().freshProgress(story);
        return true;
    }

    /**
     * Option lists for the three selectors, each pairing a DisplaySet constant with its label.
     * Being static, they are filled once by the initializer below and shared by every instance.
     */
    static List<OptionDialogBuilder.Option> mTimeOptions = new ArrayList<>();
    static List<OptionDialogBuilder.Option> mOrderOptions = new ArrayList<>();
    static List<OptionDialogBuilder.Option> mPmOptions = new ArrayList<>();
    static {
        mTimeOptions.add(new OptionDialogBuilder.Option(BodyObj.DisplaySet.TM_BOTTOM,"放在底部"));
        mTimeOptions.add(new OptionDialogBuilder.Option(BodyObj.DisplaySet.TM_TIMELINE,"左边时间线"));
        mTimeOptions.add(new OptionDialogBuilder.Option(BodyObj.DisplaySet.TM_INVISIBLE,"不显示"));
        mOrderOptions.add(new OptionDialogBuilder.Option(BodyObj.DisplaySet.OM_TIME,"创建顺序"));
        mOrderOptions.add(new OptionDialogBuilder.Option(BodyObj.DisplaySet.OM_SOCIAL,"最近优先"));
        mPmOptions.add(new OptionDialogBuilder.Option(BodyObj.DisplaySet.PM_CONTINUE,"连续"));
        mPmOptions.add(new OptionDialogBuilder.Option(BodyObj.DisplaySet.PM_PART,"分段"));
    }
    View mDisplaySetView;
    /**
     * Set by any selector change and cleared once the story is saved in onDisplaySetAction.
     */
    boolean mDisplayChanged;
    /**
     * Binds the three selectors to the story's DisplaySet, starting each at the stored value. A
     * change edits the story in memory and rebinds the list; saving waits for onDisplaySetAction.
     */
    void initDisplaySet(View v){
        SelectLine timeSl = (SelectLine)v.findViewById(R.id.timeDisplay);
        timeSl.initOptions(mTimeOptions, story.bodyObj.getDisplaySet().tm, new SelectLine.OnSelChange() {
            @Override
            public void onSelChange(String newVal, String oldVal) {
                mDisplayChanged = true;
                story.bodyObj.getDisplaySet().tm = newVal;
                // The time layout changes which views an entry row shows, so attached and cached
                // rows are discarded so that rows built for the old layout are not reused.
                progressList.getLayoutManager().removeAllViews();
                progressList.removeAllViews();
                try {
                    // drop cached item views so they are rebuilt for the new time layout
                    Class recyclerClass = RecyclerView.class;
                    // RecyclerView.Recycler is reached through the private mRecycler field by
                    // reflection; if the field cannot be found or read, the stack trace is printed
                    // and the pool clear below still runs.
                    Field mRecyclerField = recyclerClass.getDeclaredField("mRecycler");
                    mRecyclerField.setAccessible(true);
                    RecyclerView.Recycler mRecycler = (RecyclerView.Recycler)mRecyclerField.get(progressList);
                    mRecycler.clear();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                progressList.getRecycledViewPool().clear();
                headAdapter.notifyDataSetChanged();
            }
        });
        SelectLine orderSl = (SelectLine)v.findViewById(R.id.orderAsc);
        orderSl.initOptions(mOrderOptions, story.bodyObj.getDisplaySet().om, new SelectLine.OnSelChange() {
            @Override
            public void onSelChange(String newVal, String oldVal) {
                mDisplayChanged = true;
                story.bodyObj.getDisplaySet().om = newVal;
                // An order change rebuilds the list through resetProgressList, whereas time and
                // spacing changes only rebind the existing rows.
                resetProgressList();
                headAdapter.notifyDataSetChanged();
            }
        });
        SelectLine pmSl = (SelectLine)v.findViewById(R.id.pmMode);
        pmSl.initOptions(mPmOptions, story.bodyObj.getDisplaySet().pm, new SelectLine.OnSelChange() {
            @Override
            public void onSelChange(String newVal, String oldVal) {
                mDisplayChanged = true;
                story.bodyObj.getDisplaySet().pm = newVal;
                // Spacing is applied as item margins in onBindViewHolder, so a rebind is enough.
                headAdapter.notifyDataSetChanged();
            }
        });
        mDisplaySetView = v.findViewById(R.id.display_set);
    }

    /**
     * Toggles the settings panel. Closing it saves the story through StoryAction only if a
     * selector changed since the last save, so opening and closing without changes writes nothing.
     */
    public void onDisplaySetAction(){
        if (mDisplaySetView.getVisibility() == View.VISIBLE){
            mDisplaySetView.setVisibility(View.GONE);
            if (mDisplayChanged){
                StoryAction.getInstance().createOrUpdateStory(story);
                mDisplayChanged = false;
            }
        }else{
            mDisplaySetView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks a sort order for a new entry one Order_Gap beyond an end of the list: the last entry
     * when the story is ordered by time, otherwise the first. For example, an end entry with
     * sorder 500 gives 500 plus Order_Gap; an empty list gives 0.
     */
    public void onAddProgressAction(){
        long sorder = 0;
        if(mAdapter.progresses.size()>0){
            if(story.isOrderByTime()){
                Progress top = mAdapter.progresses.get(mAdapter.progresses.size()-1);
                sorder = top.sorder+Progress.Order_Gap;
            }else {
                Progress top = mAdapter.progresses.get(0);
                sorder = top.sorder+Progress.Order_Gap;
            }
        }
        startCreateProgressActivity(sorder);
    }


    /**
     * Replaces the adapter's list with the one from ProgressAction, then collects the story keys
     * of entries that reference other stories and asks ReferStoryAction to refresh them in one
     * call; no call is made when there are none.
     */
    void resetProgressList(){
        mAdapter.progresses = ProgressAction.getInstance().getProgress(story);
        List<LocalKey> sids = new ArrayList<>();
        for (Progress progress : mAdapter.progresses){
            // view types from 256 up reference another story
            if (progress.getViewType() >= Content_StoryRef) {
                sids.add(progress.getImageText().getStoryKey());
            }
        }
        if (sids.size() > 0){
            ReferStoryAction.getInstance().refresh(sids);
        }
    }

    /**
     * The limit is checked against a fresh count from ProgressAction, not the adapter. The test is
     * greater-than, so a story holding exactly the limit may still get one more entry.
     */
    private void startCreateProgressActivity(long sorder) {
        List<Progress> progresses = ProgressAction.getInstance().getProgress(story);
        if (progresses.size() > Setting.ProgressNumInStoryLimit){
            showToast(getString(R.string.progress_limit_tips));
            return;
        }
        Intent in = new Intent(getActivity(), CreateProgressActivity.class);
        // The story key and the chosen sort order are passed to CreateProgressActivity as extras.
        in.putExtra(Story.class.getCanonicalName(),story.getKey());
        in.putExtra(CreateProgressActivity.Param_SOrder,sorder);
        startActivity(in);
    }

    void loadMore(){
        ProgressAction.getInstance().queryMore(story);
    }

    /**
     * Editing needs both conditions: the current user created the story, and the owner's menu was
     * supplied through setMenuId.
     */
    boolean canEdit(){
        return story.cuid == UserAction.getInstance().getUserId()
                && mStoryMenuId == R.menu.story_mine;
    }

    /**
     * Moves an entry within the in-memory list, gives only the moved entry a new sort order from
     * its new neighbours, and saves that one entry; the other entries keep their sorder. A move
     * onto itself, a target outside the list, or a one-entry list does nothing.
     */
    void moveProgress(int from,int to){
        if(from == to || (to < 0 || to > mAdapter.progresses.size()-1))return;
        ProgressAdapter adapter = mAdapter;
        if (adapter.progresses.size() == 1)
            return;
        Progress progress = adapter.progresses.get(from);
        adapter.progresses.add(to,adapter.progresses.remove(from));
        calcOrder(to);
        ProgressAction.getInstance().createOrUpdateProgress(story, progress);
    }

    /**
     * Derives sorder for the entry at position from its neighbours. At either end it steps one
     * Order_Gap past its single neighbour, in a direction that depends on isOrderByTime; in the
     * middle it takes the midpoint with long division, so neighbours 400 and 200 give 300.
     * Position 0 reads index 1, so the list needs at least two entries, which moveProgress
     * ensures.
     */
    void calcOrder(int position){
        ProgressAdapter adapter = mAdapter;
        Progress progress = adapter.progresses.get(position);
        if(position == 0){
            Progress down = adapter.progresses.get(1);
            if (!story.isOrderByTime()) {
                progress.sorder = down.sorder + progress.Order_Gap;
            }else{
                progress.sorder = down.sorder - progress.Order_Gap;
            }
        }else if(position == adapter.progresses.size() -1){
            Progress up = adapter.progresses.get(position-1);
            if (!story.isOrderByTime()) {
                progress.sorder = up.sorder - progress.Order_Gap;
            }else{
                progress.sorder = up.sorder + progress.Order_Gap;
            }
        }else{
            Progress down = adapter.progresses.get(position+1);
            Progress up = adapter.progresses.get(position-1);
            progress.sorder = (down.sorder + up.sorder)/2;
        }
    }

    int leftMargin;
    /**
     * Binds entries to rows and, through the header and footer interfaces, supplies the story
     * header and load-more footer that HeaderRecyclerViewAdapter places around them.
     */
    class ProgressAdapter extends RecyclerView.Adapter
        implements HeaderRecyclerViewAdapter.HeaderRecyclerView, HeaderRecyclerViewAdapter.FooterRecyclerView {

        List<Progress> progresses;
        Gson gson = new Gson();
        LayoutInflater inflater;
        Context context;

        public ProgressAdapter(Context context) {
            // progresses is still null when the constructor runs, so a new empty list is always
            // made here.
            if(progresses == null){
                progresses = new ArrayList<>();
            }
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {
            // Each entry supplies its own view type, and onCreateViewHolder hands that type to
            // Progress to build the matching holder.
            return progresses.get(position).getViewType();
        }

        @Override
        public ProgressViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            return Progress.createViewHolderFromType(context, viewGroup, i, story);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
            final Progress progress = progresses.get(i);
            final ProgressViewHolder vh = (ProgressViewHolder)holder;
            progress.bindViewHolder(context, vh);
            final BodyObj.DisplaySet displaySet = story.bodyObj.displaySet;
            // Rows get an overflow menu only when the story is editable. In that menu, delete is
            // hidden for entries made by other users, and date editing is offered only when the
            // story has a time display other than invisible.
            if (canEdit()) {
                vh.overFlow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(context, v);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_progress,
                                popupMenu.getMenu());
                        if (progress.cuid != UserAction.getInstance().getUserId()){
                            popupMenu.getMenu().findItem(R.id.action_del).setVisible(false);
                        }
                        if (displaySet != null && !displaySet.tm.equals(BodyObj.DisplaySet.TM_INVISIBLE)){
                            popupMenu.getMenu().findItem(R.id.action_eidt_date).setVisible(true);
                        }else popupMenu.getMenu().findItem(R.id.action_eidt_date).setVisible(false);
                        popupMenu.setOnMenuItemClickListener(new ProgressMenuListener(ProgressAdapter.this,progress));
                        popupMenu.show();
                    }
                });
            }else {
                vh.overFlow.setVisibility(View.GONE);
            }
            if (vh.bodyViewHolder instanceof ImageTextBody.ImageTextHolder){
                ImageTextBody.ImageTextHolder imageTextHolder = (ImageTextBody.ImageTextHolder) vh.bodyViewHolder;
                imageTextHolder.images.setRippleView(vh.itemView);
                imageTextHolder.images.setListener(new ImageGroup.OnItemClickListener() {
                    @Override
                    public void onItemClick(Model.DisplayImageInfo[] displayImageInfos, int i) {
                        Intent in = new Intent(context, ImagePagerActivity.class);
                        in.putExtra(Story.class.getCanonicalName(),story.getKey());
                        in.putExtra(Progress.class.getCanonicalName(),progress.getKey());
                        in.putExtra(ImagePagerActivity.Param_Image,progress.getImageText().imgs);
                        in.putExtra(ImagePagerActivity.Start_Position,i);
                        context.startActivity(in);
                        ((Activity)context).overridePendingTransition(R.anim.enter_in,R.anim.enter_out);
                    }
                });
                // A long press on the entry text copies it to the clipboard as plain text.
                imageTextHolder.brief.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager cManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        //创建ClipData对象
                        ClipData cData = ClipData.newPlainText("text", ((TextView)v).getText());
                        //添加ClipData对象到剪切板中
                        cManager.setPrimaryClip(cData);
                        showToast("text copied");
                        return true;
                    }
                });
            }

            // The sync indicator explains the entry's state: a time error shows a toast, a
            // conflict opens ProgressConflictAct for this entry, and an entry not yet synced shows
            // a toast saying that syncing happens automatically.
            vh.syncIndi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (progress.isSyncError()){
                        if(progress.error == Error_Time){
                            App.showToast("时间设置错误");
                        }else if(progress.error == Error_Conflict){
                            Intent intent = new Intent(context, ProgressConflictAct.class);
                            intent.putExtra(Story.class.getCanonicalName(),story.getKey());
                            intent.putExtra(Progress.class.getCanonicalName(),progress.getKey());
                            context.startActivity(intent);
                        }
                    }else if (!progress.isSynced()){
                        App.showToast("应用会自动同步");
                    }
                }
            });

            if (displaySet != null){
                // Timeline mode shows the year, month and day beside the entry. createTime is in
                // seconds, hence the multiplication by 1000, and Calendar.MONTH counts from 0,
                // hence the plus 1.
                if (BodyObj.DisplaySet.TM_TIMELINE.equals(displaySet.tm)){
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(progress.createTime*1000);
                    ViewUtil.setText(vh.pTimeYear,String.valueOf(cal.get(Calendar.YEAR)),"");
                    ViewUtil.setText(vh.pTimeMonth,String.valueOf(cal.get(Calendar.MONTH)+1)+"月 ","");
                    ViewUtil.setText(vh.pTimeDay,String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),"");
                    // Consecutive entries on the same calendar day share one date: later ones hide
                    // their date frame with INVISIBLE, which keeps the column width. Entries at
                    // 10:00 and 18:00 on the same day show the date only on the first; the first
                    // row always shows it.
                    if (i >= 1){
                        Progress last = progresses.get(i-1);
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTimeInMillis(last.createTime*1000);
                        if (cal2.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                                && cal2.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                                && cal2.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)){
                            vh.timeFrame.setVisibility(View.INVISIBLE);
                        }else vh.timeFrame.setVisibility(View.VISIBLE);
                    }else vh.timeFrame.setVisibility(View.VISIBLE);
                }else {
                    // Outside timeline mode, the entry text is padded by leftMargin on both sides.
                    if(vh.bodyViewHolder instanceof ImageTextBody.ImageTextHolder){
                        ImageTextBody.ImageTextHolder imageTextHolder = (ImageTextBody.ImageTextHolder) vh.bodyViewHolder;
                        if (imageTextHolder.brief != null){
                            imageTextHolder.brief.setPadding(leftMargin,imageTextHolder.brief.getPaddingTop(),
                                    leftMargin,imageTextHolder.brief.getPaddingBottom());
                        }
                    }
                    // Bottom mode shows the formatted time under the entry and other modes hide
                    // it; both branches set visibility because holders are recycled between rows.
                    if (BodyObj.DisplaySet.TM_BOTTOM.equals(displaySet.tm)){
                        if (vh.pTime != null){
                            vh.pTime.setVisibility(View.VISIBLE);
                            ViewUtil.setText(vh.pTime, TimeUtil.getTimeStrFromSecs(progress.createTime), "");
                        }
                    }else{
                        if (vh.pTime != null){
                            vh.pTime.setVisibility(View.GONE);
                        }
                    }
                }
                // Continuous mode removes the top and bottom margins so rows touch, while
                // segmented mode leaves a leftMargin gap below each row. Both branches write the
                // margins, so a recycled row never keeps the other mode's spacing.
                if (BodyObj.DisplaySet.PM_CONTINUE.equals(displaySet.pm)){
                    ViewGroup.LayoutParams lp = vh.itemView.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams){
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        mlp.setMargins(mlp.leftMargin,0,mlp.rightMargin,0);
                        vh.itemView.setLayoutParams(mlp);
                    }
                }else{
                    ViewGroup.LayoutParams lp = vh.itemView.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams){
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        mlp.setMargins(mlp.leftMargin,0,mlp.rightMargin, leftMargin);
                        vh.itemView.setLayoutParams(mlp);
                    }
                }
            }
        }

        public void removeItem(Progress progress){
            // The entry is found with indexOf, so by equals; an entry not in the list is ignored.
            int position = progresses.indexOf(progress);
            if (position != -1) {
                progresses.remove(position);
                notifyItemRemoved(position);
            }
        }

        public int getPosition(Progress progress){
            // Returns -1 when the entry is no longer in the list.
            return progresses.indexOf(progress);
        }

        @Override
        public int getItemCount() {
            return progresses.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // The header holder is built by the story itself.
            return story.createViewHoler(context, parent);
        }

        @Override
        public void onBindHeaderView(RecyclerView.ViewHolder holder, final int position) {
            StoryHolder hh = (StoryHolder)holder;
            // The header row does not react to taps as a whole; only its images and overflow
            // button do.
            hh.itemView.setClickable(false);
            story.bindViewHolder(context, hh);
            if (hh.bodyViewHolder instanceof ImageTextBody.ImageTextHolder){
                ImageTextBody.ImageTextHolder imagesHolder = (ImageTextBody.ImageTextHolder) hh.bodyViewHolder;
                imagesHolder.images.setRippleView(hh.itemView);
                imagesHolder.images.setListener(new ImageGroup.OnItemClickListener() {
                    @Override
                    public void onItemClick(Model.DisplayImageInfo[] displayImageInfos, int i) {
                        Intent in = new Intent(context, ImagePagerActivity.class);
                        in.putExtra(Story.class.getCanonicalName(), story.getKey());
                        in.putExtra(ImagePagerActivity.Param_Image, story.getImageText().imgs);
                        context.startActivity(in);
                        ((Activity) context).overridePendingTransition(R.anim.enter_in, R.anim.enter_out);
                    }
                });
            }
            // The story menu appears only when setMenuId supplied a resource.
            if (mStoryMenuId != -1){
                hh.overFlow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popupMenu = new PopupMenu(context, view);
                        popupMenu.getMenuInflater().inflate(mStoryMenuId, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new StoryMenuListener());
                        popupMenu.show();
                    }
                });
            }else{
                hh.overFlow.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.loadmore_progress,
                    parent,false);
            return new LoadMoreHolder(v);
        }

        @Override
        public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
            // The footer row stays in the list but is visible only while a page query is running.
            holder.itemView.setVisibility(loadMore? View.VISIBLE: View.GONE);
        }

        boolean loadMore = false;
        public void setLoadMore(boolean loadMore){
            // Rebinds only on an actual change, so repeated calls with the same value trigger no
            // rebind.
            if(this.loadMore != loadMore){
                this.loadMore = loadMore;
                notifyDataSetChanged();
            }
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder{

        public HeaderHolder(View itemView) {
            super(itemView);
        }

        public StoryHolder storyHolder;
        public View add;
    }

    /**
     * Handles the story's overflow menu: each handled item returns true, and unknown items return
     * false.
     */
    class StoryMenuListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()){
                case R.id.action_del:{
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity())
                            .setTitle("确认删除?")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the story and closes the hosting activity, leaving
                                    // nothing on the page to show.
                                    StoryAction.getInstance().deleteStory(story);
                                    getActivity().finish();
                                }
                            });
                    ab.show();
                }
                return true;
                case R.id.action_edit:{
                    Intent in = new Intent(getActivity(),CreateStoryActivity.class);
                    in.putExtra("EditMode",true);
                    in.putExtra(Story.class.getCanonicalName(),story.getKey());
                    startActivity(in);
                }
                return true;

                case R.id.action_copy_address:{
                    // Copies an in-app reference built from the story's address.
                    App.getApp().copyToClipboard("@@story/" + story.getAddr());
                }
                return true;

                case R.id.action_follow:{
                    // The progress dialog stays until onEvent receives the matching follow or
                    // archive event.
                    showProgress("");
                    FollowStoryAction.getInstance().followStory(story);
                }
                return true;

                case R.id.action_archive:{
                    showProgress("");
                    StoryAction.getInstance().archiveStory(story,true);
                }
                return true;

                case R.id.action_share:{
                    // Sharing needs a real login, a server id above zero (meaning the story has
                    // been synced) and a story that is not private; each failed check stops with a
                    // dialog or toast.
                    if(!UserAction.getInstance().isReallyLogin()){
                        (new RegisterDialog(getActivity())).show();
                        return true;
                    }
                    if (story.sid <= 0){
                        App.showToast("同步后才可以分享");
                        return true;
                    }
                    if (story.isPrivate()){
                        showToast("私密创作不能分享");
                        return true;
                    }
                    // Shares a web page for the story's address through WXShare, passing the story
                    // text along with it.
                    WXShare.getInstance(App.getApp()).shareWebPage(true,"http://storyapp.example/story/"+story.getAddr(), story.getImageText().text,"");
                }
                return true;
            }
            return false;
        }
    }


   /**
    * Handles one entry's overflow menu. The entry is fixed when the menu opens, while its position
    * is looked up on each click.
    */
   class ProgressMenuListener implements PopupMenu.OnMenuItemClickListener{

       ProgressAdapter adapter;
       Progress progress;
        public ProgressMenuListener(ProgressAdapter adapter,Progress progress){
            this.adapter = adapter;
            this.progress = progress;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Looked up now, so moves or deletions since the row was bound are reflected.
            int position = adapter.getPosition(progress);
            switch (menuItem.getItemId()){
                case R.id.action_edit:{
                    Intent in = new Intent(getActivity(), CreateProgressActivity.class);
                    in.putExtra("EditMode",true);
                    in.putExtra(Story.class.getCanonicalName(),story.getKey());
                    in.putExtra(Progress.class.getCanonicalName(),progress.getKey());
                    startActivity(in);
                }
                break;

                // Adding above the first entry steps one Order_Gap past it, plus when the story is
                // not ordered by time and minus when it is. Elsewhere the new sorder is the
                // midpoint with the entry above; for example, 600 and 400 give 500.
                case R.id.action_add_up:{
                    if (position == 0) {
                        long sorder;
                        if (!story.isOrderByTime()) {
                            sorder = progress.sorder + progress.Order_Gap;
                        } else {
                            sorder = progress.sorder - progress.Order_Gap;
                        }
                        startCreateProgressActivity(sorder);
                        return true;
                    }
                    Progress upProgress = adapter.progresses.get(position - 1);
                    if (position > 0) {
                        long sorder = (upProgress.sorder + progress.sorder) / 2;
                        startCreateProgressActivity(sorder);
                        return true;
                    }
                }
                break;
                case R.id.action_move_up:{
                    // Moving needs at least two entries and a neighbour on that side; moveProgress
                    // then recomputes the moved entry's sorder.
                    if (adapter.progresses.size() > 1 && position > 0) {
                        moveProgress(position,position -1);
                    }
                }
                break;

                case R.id.action_move_down:{
                    if (adapter.progresses.size() > 1 && position < adapter.progresses.size()-1) {
                        moveProgress(position, position + 1);
                    }
                }
                break;

                // Mirror of adding above: past the last entry it steps one Order_Gap the opposite
                // way, otherwise it takes the midpoint with the entry below.
                case R.id.action_add_down:{
                    if (position == adapter.progresses.size()-1){
                        long sorder;
                        if (!story.isOrderByTime()) {
                            sorder = progress.sorder - progress.Order_Gap;
                        }else{
                            sorder = progress.sorder + progress.Order_Gap;
                        }
                        startCreateProgressActivity(sorder);
                        return true;
                    }
                    Progress downProgress = adapter.progresses.get(position + 1);
                    if (position < adapter.progresses.size()-1){
                        long sorder = (downProgress.sorder + progress.sorder)/2;
                        startCreateProgressActivity(sorder);
                        return true;
                    }
                }
                break;

                case R.id.action_eidt_date:{
                    Calendar calendar = Calendar.getInstance();
                    // The picker starts on the entry's current date, and createTime is stored in
                    // seconds.
                    calendar.setTimeInMillis(progress.createTime*1000);
                    final Progress editProgress = progress;
                    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Only the year, month and day are set on a calendar holding the
                            // present moment, so the new createTime takes the current time of day
                            // rather than the entry's old time.
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            editProgress.createTime = cal.getTimeInMillis() / 1000;
                            ProgressAction.getInstance().createOrUpdateProgress(story,editProgress);
                        }
                    };
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
                    dialog.show();
                }
                return true;

                case R.id.action_del:{
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity())
                            .setTitle("确认删除?")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After confirmation, the row is removed from the adapter at
                                    // once and the deletion is then passed to ProgressAction.
                                    mAdapter.removeItem(progress);
                                    ProgressAction.getInstance().delProgress(progress);
                                }
                            });
                    ab.show();
                }
               break;

                default:
                    return false;
            }
            // Items that break out of the switch return false here.
            return false;
        }
    }

    /**
     * Plain holder for the load-more footer row; onBindFooterView sets its visibility.
     */
    public static class LoadMoreHolder extends RecyclerView.ViewHolder{

        public LoadMoreHolder(View itemView) {
            super(itemView);
        }
    }

}
