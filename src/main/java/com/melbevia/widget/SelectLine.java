/*
 * A label row that opens an option dialog when tapped, shows the chosen option's display text on
 * the right and tells a listener when the value changes. The current value lives in def;
 * initOptions has to run before the first tap because the dialog is built from the stored options.
 */
package com.melbevia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.melbevia.dialog.OptionDialogBuilder;
import com.melbevia.util.Util;

import java.util.List;

public class SelectLine extends LineLabel implements DialogInterface.OnClickListener{
    private String def;
    private OnSelChange listener;
    private List<OptionDialogBuilder.Option> options;

    public SelectLine(Context context) {
        super(context);
    }

    public SelectLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the XML constructor installs the click handler that opens the dialog.
        init();
    }

    public interface OnSelChange{
        void onSelChange(String newVal, String oldVal);
    }

    public void initOptions(List<OptionDialogBuilder.Option> options, String defVal, OnSelChange listener){
        this.options=options;
        this.def=defVal;
        this.listener=listener;

        int i = Util.getOption(options, defVal);
        // The right text is set only when the found index is within the list.
        if(i>=0 && i<options.size()) setRightText(options.get(i).disValue);
    }

    void init(){
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLineClick();
            }
        });
    }

    void onLineClick(){
        new OptionDialogBuilder(getContext(), options).setDefaultVal(def)
                .setListener(this).build().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Choosing the value that is already current returns at once and does not call the
        // listener.
        if(options.get(which).value.equals(def)) return;
        dialog.dismiss();

        String oldVal=def;
        String newVal=options.get(which).value;

        int i = Util.getOption(options, newVal);
        if(i>=0 && i<options.size()) setRightText(options.get(i).disValue);

        def=options.get(which).value;
        // The listener gets the new value first, then the old one.
        if(listener!=null) listener.onSelChange(def, oldVal);

    }

    public String getVal(){
        return def;
    }
}
