/*
 * Exercises four widgets under Robolectric without an activity. The header wrapper is called
 * directly on a three-row adapter. The load-more listener and the drag helper run on RecyclerViews
 * measured and laid out by hand, and the crop view is given a bitmap and a size. Adapters log each
 * bind into log, listeners record into events, and the assertions compare those lists in order;
 * JUnit makes a new instance for each test, so both start empty. A long press is made by idling
 * the main looper for a second between touch events.
 */
package com.melbevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The header adapter, the load-more trigger, drag reporting and the crop's output size. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<String> log = new ArrayList<>(), events = new ArrayList<>();

    /** n rows of the given height, logging what is bound. */
    class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int n, height;

        Rows(int n, int height) {
            this.n = n;
            this.height = height;
        }

        public int getItemCount() {
            return n;
        }

        public int getItemViewType(int position) {
            // Every row has type 7, so the wrapper's header and footer types stand apart from it.
            return 7;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = new View(ctx);
            // The fixed height in pixels is what lets the scroll and drag tests tell which row
            // lies under a given y.
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new RecyclerView.ViewHolder(v) {
            };
        }

        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            // Logs the position as received, so the log shows what the wrapper passed on after
            // removing its header shift.
            log.add("item " + position);
        }
    }

    /**
     * Implementing both interfaces makes the wrapper add a header row and a footer row; both reuse
     * the ordinary row holder.
     */
    class Framed extends Rows implements HeaderRecyclerViewAdapter.HeaderRecyclerView, HeaderRecyclerViewAdapter.FooterRecyclerView {
        Framed() {
            super(3, 10);
        }

        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int type) {
            return onCreateViewHolder(parent, type);
        }

        public void onBindHeaderView(RecyclerView.ViewHolder h, int position) {
            log.add("header");
        }

        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int type) {
            return onCreateViewHolder(parent, type);
        }

        public void onBindFooterView(RecyclerView.ViewHolder h, int position) {
            log.add("footer");
        }
    }

    @Test
    public void headerAdapterShiftsPositionsAndForwardsChanges() {
        Framed inner = new Framed();
        HeaderRecyclerViewAdapter a = new HeaderRecyclerViewAdapter(inner);
        // Three rows plus the header and the footer.
        assertEquals(5, a.getItemCount());
        assertEquals(Arrays.asList(HeaderRecyclerViewAdapter.TYPE_HEADER, 7, 7, 7, HeaderRecyclerViewAdapter.TYPE_FOOTER),
                Arrays.asList(a.getItemViewType(0), a.getItemViewType(1), a.getItemViewType(2), a.getItemViewType(3), a.getItemViewType(4)));
        RecyclerView.ViewHolder h = inner.onCreateViewHolder(null, 7);
        // Wrapper positions 0, 2 and 4 reach the header, inner row 1 and the footer; one holder
        // serves all three, so the routing rests on position alone.
        for (int p : new int[]{0, 2, 4}) a.onBindViewHolder(h, p);
        assertEquals(Arrays.asList("header", "item 1", "footer"), log);
        assertEquals(3, new HeaderRecyclerViewAdapter(new Rows(3, 10)).getItemCount()); // neither

        log.clear();
        // Only these three callbacks are overridden; the observer sits on the wrapper, so it sees
        // only what the wrapper forwards from the inner adapter.
        a.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                log.add("changed");
            }

            public void onItemRangeRemoved(int start, int count) {
                log.add("removed " + start);
            }

            public void onItemRangeMoved(int from, int to, int count) {
                log.add("moved " + from + ">" + to);
            }
        });
        inner.notifyItemRemoved(1);
        inner.notifyItemMoved(0, 2);
        inner.notifyDataSetChanged();
        // Inner positions arrive shifted by the header: the removal at 1 becomes 2 and the move
        // from 0 to 2 becomes 1 to 3, while a full change passes unchanged.
        assertEquals(Arrays.asList("removed 2", "moved 1>3", "changed"), log);
    }

    /** A laid-out list of n rows of 20 px in a 100 x 200 view. */
    RecyclerView list(int n) {
        RecyclerView rv = new RecyclerView(ctx);
        rv.setLayoutManager(new LinearLayoutManager(ctx));
        rv.setAdapter(new Rows(n, 20));
        // Measuring exactly and then laying out lets LinearLayoutManager place its children before
        // any scroll; with 20 px rows it shows rows 0 to 9.
        rv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 100, 200);
        return rv;
    }

    @Test
    public void loadMoreFiresOnlyWhenTheLastRowShows() {
        RecyclerView rv = list(30);
        BottomLoadMoreOnScrollListener l = new BottomLoadMoreOnScrollListener((LinearLayoutManager) rv.getLayoutManager()) {
            public void onLoadMore() {
                events.add("more");
            }
        };
        rv.addOnScrollListener(l);
        // 100 px down shows rows 5 to 14 of 30, so the last row is out of sight and nothing fires.
        rv.scrollBy(0, 100);
        assertEquals(0, events.size());
        // 1000 px is more than the 400 px of range (600 minus 200), so the list stops at its end
        // with row 29 shown, and load-more fires once.
        rv.scrollBy(0, 1000);
        assertEquals(Arrays.asList("more"), events);
        RecyclerView empty = list(0);
        l = new BottomLoadMoreOnScrollListener((LinearLayoutManager) empty.getLayoutManager()) {
            public void onLoadMore() {
                events.add("more");
            }
        };
        // Called directly with no movement, on a list with no rows.
        l.onScrolled(empty, 0, 0);
        // events still holds only the earlier entry, so an empty list does not ask for more.
        assertEquals(1, events.size());
    }

    @Test
    public void dragReportsFromAndToButNeverOntoOrFromTheHeader() {
        RecyclerView rv = list(10);
        DragSortRecycler d = new DragSortRecycler(rv) { // row 0 is a header, as in the story detail
            protected boolean canDrag(int position) {
                return position != 0;
            }

            protected boolean canDragOver(int position) {
                return position != 0;
            }
        };
        // Rows are 20 px tall, so y 50 is row 2, y 130 is row 6 and y 10 is row 0.
        d.setOnItemMovedListener((from, to) -> events.add(from + ">" + to));
        drag(d, rv, 50, 130); // row 2 onto row 6
        drag(d, rv, 50, 10);  // row 2 onto the header: lands below it
        drag(d, rv, 10, 90);  // the header doesn't move
        // Only two moves are reported, because canDrag refuses row 0 and the third drag never
        // starts.
        assertEquals(Arrays.asList("2>6", "2>1"), events);
    }

    static void drag(DragSortRecycler d, RecyclerView rv, float fromY, float toY) {
        // All three events share t as their down time, as one gesture must; the move and the up
        // carry the time after the wait.
        long t = SystemClock.uptimeMillis();
        // Events go straight to onInterceptTouchEvent, bypassing the view's dispatch; x stays at
        // 50, inside the 100 px width.
        d.onInterceptTouchEvent(rv, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        // Advancing the main looper's clock lets whatever the press scheduled run before the move
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // a long press
        long now = SystemClock.uptimeMillis();
        d.onInterceptTouchEvent(rv, MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE, 50, toY, 0));
        d.onInterceptTouchEvent(rv, MotionEvent.obtain(t, now, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void cropIsTheAskedSize() {
        CropImageView v = new CropImageView(ctx);
        assertNull(v.getCropImage()); // no picture
        v.setDrawable(new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)), 90, 60);
        // View 480 by 320 and bitmap 300 by 200 are both 3:2, like the asked 90 by 60; the crop
        // must come out at the asked size, not at the view's or the bitmap's.
        v.layout(0, 0, 480, 320);
        Bitmap out = v.getCropImage();
        assertEquals(90, out.getWidth());
        assertEquals(60, out.getHeight());
    }
}
