/*
 * Builds a single-choice AlertDialog from a list of value and label pairs. Labels appear in list
 * order, one option is preselected by its value, and the listener receives the clicked index,
 * which the caller maps back into the options list.
 */
package com.melbevia.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

public class OptionDialogBuilder {
    private Context context;
    private List<Option> options;
    private int defaultPosition = 0;
    private DialogInterface.OnClickListener listener;
    public OptionDialogBuilder(Context context, List<Option> options) {
        this.context = context;
        this.options = options;
    }
    public OptionDialogBuilder setDefaultVal(String val){
        // Scans the whole list, so with duplicate values the last match wins. An unmatched value
        // leaves the earlier default, which is 0 unless it was set before.
        for(int i  = 0; i < options.size(); i++){
            if(options.get(i).value.equals(val)){
                defaultPosition = i;
            }
        }
        return this;
    }

    public OptionDialogBuilder setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }
    public AlertDialog build(){
        // s[i] is the label of options.get(i), so the index the listener receives points at the
        // same entry in options.
        String[] s = new String[options.size()];
        int index = 0;
        for(Option option : options){
            s[index++] = option.disValue;
        }
        return new AlertDialog.Builder(context).
                setSingleChoiceItems(s,defaultPosition,listener).create();
    }
    public static class Option
    {
        public String value;
        public String disValue;
        public Option(){

        }
        public Option(String val,String disVal){
            value = val;
            disValue = disVal;
        }
    }
}
