/*
 * Builds a dialog for choosing up to three tags. It shows a row of the chosen tags, each with a
 * remove control, a checkable list of all known tags, and a text field with an add button for new
 * tags. The chosen tags live in one list, selectTags, which the row, the checkboxes and the add
 * button all edit. After each change the row is rebuilt and the list adapter redraws, so both
 * views agree. The caller reads the result through getSelectTags once the dialog closes; cancel
 * turns it into null.
 */
package com.melbevia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevia.act.App;
import com.melbevia.business.TagsAction;
import com.melbevia.demo.R;
import com.melbevia.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class TagEditDialogBuilder {

    /**
     * Returns the list passed to the constructor, edited in place, or null once the dialog was
     * cancelled.
     */
    public List<String> getSelectTags() {
        return selectTags;
    }

    private Context context;

    FlowLayout selectLayout;

    ListView tagListView;

    /**
     * The constructor replaces this initial list with its argument, so the caller's list is edited
     * directly. That list must be non-null and modifiable, since addTag calls size and add on it.
     */
    List<String> selectTags = new ArrayList<>();

    /**
     * Read once when the builder is created. Tags typed into the text field join selectTags but
     * are never added here, so the checkbox list keeps its original rows.
     */
    List<String> allTags = TagsAction.getInstance().getTags();

    EditText editTag;

    public TagEditDialogBuilder(Context context, List<String> tags) {
        this.context = context;
        selectTags = tags;
    }

    /**
     * Inflates the layout and wires the add button, the list adapter and the tag row, then creates
     * the dialog. The positive button's own click handler is attached in onShow, where the button
     * exists. A handler set there lets the dialog stay open when its check fails.
     */
    public AlertDialog build() {

        View v = LayoutInflater.from(context).inflate(R.layout.dlg_edit_tag, null);
        selectLayout = (FlowLayout) v.findViewById(R.id.select_tag_list);
        tagListView = (ListView) v.findViewById(R.id.tag_list);

        editTag = (EditText) v.findViewById(R.id.edit_tag);
        View addBtn = v.findViewById(R.id.add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String addtag = editTag.getEditableText().toString();
                // Empty input is ignored. Any other text is offered to addTag and the field is
                // then cleared, even when addTag refused the tag at the limit.
                if (!TextUtils.isEmpty(addtag)) {
                    addTag(addtag);
                    editTag.setText("");
                    buildTagsView();
                    // A typed tag that is also listed gets its checkbox checked.
                    ((BaseAdapter) tagListView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        tagListView.setAdapter(new TagAdapter());

        buildTagsView();

        final AlertDialog alert = new AlertDialog.Builder(context).setView(v).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nulling the list marks cancellation for getSelectTags; buildTagsView treats null
                // as empty.
                selectTags = null;
                dialog.dismiss();
            }
        }).setPositiveButton("确定", null).create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String editStr = editTag.getEditableText().toString();
                        // Typed text that was never added, while nothing is selected, keeps the
                        // dialog open with a hint. For example, "travel" in the field with zero
                        // chosen tags shows the toast, while "travel" with one chosen tag closes
                        // the dialog and drops the typed text.
                        if (!TextUtils.isEmpty(editStr) && selectTags.size() == 0) {
                            App.showToast("点击+ 新建标签");
                        } else {
                            alert.dismiss();
                        }
                    }
                });
            }
        });

        return alert;
    }

    /**
     * Recreates every chip from selectTags, and a null or empty list just clears the row. Each
     * remove control carries its tag as the view tag, so a click removes that string by equality
     * and then redraws both the row and the list.
     */
    void buildTagsView() {
        if (selectTags == null || selectTags.size() == 0) {
            selectLayout.removeAllViews();
            return;
        }
        selectLayout.removeAllViews();
        for (final String tag : selectTags) {
            View v = LayoutInflater.from(context).inflate(R.layout.tag_edit_tv, selectLayout, false);
            selectLayout.addView(v, v.getLayoutParams());
            TextView tv = (TextView) v.findViewById(R.id.tag_tv);
            tv.setText(tag);
            View remove = v.findViewById(R.id.remove);
            remove.setTag(tag);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTags.remove(v.getTag());
                    buildTagsView();
                    ((BaseAdapter) tagListView.getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Refuses a fourth tag with a toast and ignores duplicates. With [a, b, c], adding d is
     * refused; with [a], adding a changes nothing.
     */
    void addTag(String tag) {
        if (selectTags.size() >= 3) {
            App.getApp().showToast("标签不能超过3个");
            return;
        }
        if (!selectTags.contains(tag)) {
            selectTags.add(tag);
            buildTagsView();
        }
    }

    /**
     * Holds each row's child views, stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    static class TagHolder {
        public View itemView;
        public TextView name;
        public CheckBox sel;
    }

    /**
     * Shows every entry of allTags with a checkbox that is checked exactly when selectTags
     * contains that tag.
     */
    class TagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allTags.size();
        }

        @Override
        public Object getItem(int position) {
            return allTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TagHolder holder;
            if (convertView != null) {
                holder = (TagHolder) convertView.getTag();
            } else {
                View v = LayoutInflater.from(context).inflate(R.layout.tag_list_item, parent, false);
                holder = new TagHolder();
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.sel = (CheckBox) v.findViewById(R.id.sel);
                holder.itemView = v;
                v.setTag(holder);
            }

            final String tag = allTags.get(position);
            holder.name.setText(tag);
            // The old listener is cleared before setChecked. Otherwise a recycled row setting its
            // new state would fire the previous row's listener and add or remove the wrong tag.
            holder.sel.setOnCheckedChangeListener(null);

            holder.sel.setChecked(selectTags.contains(tag));

            holder.sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // At the limit the box is unchecked again. That second setChecked
                        // re-enters this listener with false, where remove finds nothing and
                        // nothing is rebuilt.
                        if (selectTags.size() >= 3) {
                            App.getApp().showToast("标签不能超过3个");
                            buttonView.setChecked(false);
                        } else {
                            addTag(tag);
                            buildTagsView();
                        }
                    } else {
                        // The row is rebuilt only when the tag was actually in the list.
                        if (selectTags.remove(tag)) {
                            buildTagsView();
                        }
                    }
                }
            });


            return holder.itemView;
        }
    }
}
