/*
 * Lists story categories from CataManager as cards and opens SameStoryActivity for the tapped
 * category's tag. The category list is read once into a field when the fragment object is created,
 * and the inner BaseAdapter reads that same list for count, items and rows. Each row reuses
 * CataDialog's holder type, which is cached in the row view's tag so that recycled views skip the
 * lookups.
 */
package com.melbevia.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevia.act.SameStoryActivity;
import com.melbevia.business.CataManager;
import com.melbevia.demo.R;
import com.melbevia.dialog.CataDialog;
import com.melbevia.util.ViewUtil;

import java.util.List;

public class ReferFrag extends BaseFrag {
    ListView mCataList;

    /**
     * Read at construction, before onCreate. The adapter never fetches again, so it shows whatever
     * this list object holds.
     */
    List<CataManager.CataItem> items = CataManager.getInstance().getCatas();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dlg_cata_layout, container, false);

        mCataList = (ListView)v.findViewById(R.id.cata_list);

        StoryCataAdapter adapter = new StoryCataAdapter();
        mCataList.setAdapter(adapter);
        // Passing null removes the ListView's divider between cards.
        mCataList.setDivider(null);
        return v;
    }

    public class StoryCataAdapter extends BaseAdapter {

        /**
         * Not called by ListView itself: getView calls it to inflate a row and look up its views,
         * and the view type argument is ignored.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            //borrow from CataDialog. It's not means strange...
            View itemView = inflater.inflate(R.layout.cata_item_frag, parent, false);
            CataDialog.CataHolder ret = new CataDialog.CataHolder(itemView);
            ret.tvCataName = (TextView) itemView.findViewById(R.id.cata_name);
            ret.btGo = (TextView) itemView.findViewById(R.id.example);
            ret.tvBrief = (TextView) itemView.findViewById(R.id.brief);
            ret.card = itemView.findViewById(R.id.item_view);
            ret.itemView = itemView;
            return ret;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            CataDialog.CataHolder holder;
            // A non-null convertView was made by the else branch below, so its tag is always a
            // CataHolder.
            if(convertView != null) {
                holder = (CataDialog.CataHolder)convertView.getTag();
            } else {
                holder = (CataDialog.CataHolder) onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            ViewUtil.setText(holder.tvCataName, items.get(position).displayName, "");
            ViewUtil.setText(holder.tvBrief, items.get(position).brief, "");
            // Replaced on each bind so that a recycled card opens the tag of its current position,
            // not the one it first showed.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SameStoryActivity.class);
                    // SameStoryActivity receives the category's tagName, not its display name.
                    intent.putExtra(SameStoryActivity.Param_Tag, items.get(position).tagName);
                    getActivity().startActivity(intent);
                }
            });
            return holder.itemView;
        }
    }
}
