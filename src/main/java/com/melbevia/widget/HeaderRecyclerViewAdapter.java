/*
 * Shows the inner adapter's items at positions shifted by headerCount, taking the extra header and
 * footer rows from the inner adapter through the two optional interfaces. Each positional call
 * maps a wrapper position to an inner one by subtracting headerCount, and the observer registered
 * in the constructor maps the other way by adding it, so the two stay aligned. The two reserved
 * view types route creation and binding to the header or footer methods; every other type passes
 * through unchanged.
 */
package com.melbevia.widget;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Wraps an adapter and adds one header row before its items when it implements
 * HeaderRecyclerView, and one footer row after them when it implements FooterRecyclerView.
 * Changes the inner adapter notifies on itself reach the list shifted by the header row.
 */
public class HeaderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface HeaderRecyclerView {
        RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);

        void onBindHeaderView(RecyclerView.ViewHolder holder, int position);
    }

    public interface FooterRecyclerView {
        RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType);

        void onBindFooterView(RecyclerView.ViewHolder holder, int position);
    }

    // Far from any view type the inner adapters use.
    static final int TYPE_HEADER = Integer.MIN_VALUE;
    static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private RecyclerView.Adapter mInner;

    public HeaderRecyclerViewAdapter(RecyclerView.Adapter inner) {
        mInner = inner;
        // Without this forwarding, changes notified on the inner adapter would never reach the
        // list bound to the wrapper.
        mInner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A full change needs no shift.
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // With a header, inner positions 2 to 4 are reported as 3 to 5.
                notifyItemRangeChanged(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // RecyclerView only reports moves of a single item.
                notifyItemMoved(fromPosition + headerCount(), toPosition + headerCount());
            }
        });
    }

    /**
     * Always 0 or 1; there is never more than one header.
     */
    int headerCount() {
        return mInner instanceof HeaderRecyclerView ? 1 : 0;
    }

    boolean isFooter(int position) {
        // The footer is the last position, so with an empty inner adapter it sits right after the
        // header.
        return mInner instanceof FooterRecyclerView && position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        // Five inner items with both extras give 7 rows: header at 0, items 1 to 5, footer at 6.
        return headerCount() + mInner.getItemCount() + (mInner instanceof FooterRecyclerView ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount())
            return TYPE_HEADER;
        if (isFooter(position))
            return TYPE_FOOTER;
        // Inner types pass through as they are, so the inner adapter must not use the two reserved
        // values.
        return mInner.getItemViewType(position - headerCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER)
            return ((HeaderRecyclerView) mInner).onCreateHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_FOOTER)
            return ((FooterRecyclerView) mInner).onCreateFooterViewHolder(parent, viewType);
        return mInner.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header and footer binders get the wrapper position, not an inner one: the footer in
        // a 7-row list gets 6.
        if (position < headerCount())
            ((HeaderRecyclerView) mInner).onBindHeaderView(holder, position);
        else if (isFooter(position))
            ((FooterRecyclerView) mInner).onBindFooterView(holder, position);
        else
            mInner.onBindViewHolder(holder, position - headerCount());
    }
}
