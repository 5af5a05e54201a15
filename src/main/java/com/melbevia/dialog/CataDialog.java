/*
 * Shows the category list from CataManager in a full-width dialog and records which category the
 * user picks. A click on a row's card stores that category's name and dismisses the dialog, so a
 * caller reads getSelectName once the dialog is dismissed. A click on the row's go button opens
 * SameStoryActivity for the category's tag and leaves the dialog open. The list is read once in
 * the constructor, and StoryCataAdapter serves every row straight from it.
 */
package com.melbevia.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevia.act.SameStoryActivity;
import com.melbevia.business.CataManager;
import com.melbevia.demo.R;
import com.melbevia.util.ViewUtil;

import java.util.List;

public class CataDialog extends BaseDialog{
    /**
     * Backs every adapter call, and adapter positions index straight into it.
     */
    List<CataManager.CataItem> items;
    ListView mCataList;
    /**
     * Stays null until a card is clicked, so a null after dismissal means the dialog was closed
     * some other way, without a choice.
     */
    String mSelectName;
    public CataDialog(Context context) {
        super(context);
        items = CataManager.getInstance().getCatas();
        mSelectName = null;
        init();
    }

    public CataDialog(Context context, int themeResId) {
        super(context, themeResId);
        items = CataManager.getInstance().getCatas();
        mSelectName = null;
        init();
    }

    public String getSelectName(){
        return mSelectName;
    }
    void init(){
        // Must come before setContentView, because Android refuses window features requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_cata_layout);
        Window win = getWindow();
        // The width fills the screen and the height wraps the list; this is applied to the window
        // after the content is in place.
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        mCataList = (ListView)findViewById(R.id.cata_list);
        StoryCataAdapter adapter = new StoryCataAdapter();
        mCataList.setAdapter(adapter);
    }

    public static class CataHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView tvCataName;

        public TextView tvBrief;

        public ImageView ivSelect;

        public View card;

        public TextView btGo;
        public CataHolder(View view) {
            super(view);
        }
    }

    public class StoryCataAdapter extends BaseAdapter {
        /**
         * Not a BaseAdapter override. getView calls it only when no recycled view is passed in, so
         * each row is inflated and its children are looked up once.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.cata_item, parent, false);
            final CataHolder h = new CataHolder(itemView);
            h.tvCataName = (TextView) itemView.findViewById(R.id.cata_name);
            h.btGo = (TextView)itemView.findViewById(R.id.example);
            h.tvBrief = (TextView)itemView.findViewById(R.id.brief);
            h.card = itemView.findViewById(R.id.item_view);
            h.itemView = itemView;
            return h;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            CataHolder h ;
            // A recycled row carries its holder as the tag set in the else branch, so the
            // findViewById lookups are skipped.
            if(convertView != null){
                h = (CataHolder)convertView.getTag();
            }else{
                h = (CataHolder)onCreateViewHolder(parent,0);
                h.itemView.setTag(h);
            }

            ViewUtil.setText(h.tvCataName,items.get(position).displayName,"");
            ViewUtil.setText(h.tvBrief,items.get(position).brief,"");
            // Both listeners are rebound on every call, because a recycled row would otherwise
            // still act on the position it showed before.
            h.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectName = items.get(position).name;
                    dismiss();
                }
            });
            h.btGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getContext(),SameStoryActivity.class);
                    in.putExtra(SameStoryActivity.Param_Tag,items.get(position).tagName);
                    getContext().startActivity(in);
                }
            });
            return h.itemView;
        }
    }
}
