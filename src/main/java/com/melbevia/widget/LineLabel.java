/*
 * A labeled row built by inflating a layout into itself: left and right text, an icon and two
 * divider views. XML attributes give the starting text, icon and divider, and the setters return
 * the row so calls can be chained.
 */
package com.melbevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevia.demo.R;
import com.melbevia.util.ViewUtil;

public class LineLabel extends LinearLayout{
    TextView tvLeft, tvRight;
    ImageView icon;
    View line1, line2;
    int lineLocation;

    public LineLabel(Context context) {
        super(context);
        init(null);
    }

    public LineLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    void init(AttributeSet attrs){
        View v= LayoutInflater.from(getContext()).inflate(R.layout.line_label_1, this);

        line1=v.findViewById(R.id.split);
        line2=v.findViewById(R.id.split2);
        icon=(ImageView)v.findViewById(R.id.icon);
        tvLeft=(TextView)v.findViewById(R.id.left);
        tvRight=(TextView)v.findViewById(R.id.right);

        // Only XML-created rows hide a missing icon and become clickable here; rows built in code
        // keep what the inflated layout declares.
        if(attrs!=null){
            TypedArray t=getContext().obtainStyledAttributes(attrs, R.styleable.LineLabel);
            String left=t.getString(R.styleable.LineLabel_leftText);
            String right=t.getString(R.styleable.LineLabel_rightText);
            Drawable drawable=t.getDrawable(R.styleable.LineLabel_leftIcon);
            boolean splitVisible=t.getBoolean(R.styleable.LineLabel_splitVisible, false);
            // All attributes are read into locals before the TypedArray is recycled, as reading
            // after recycling is not allowed.
            t.recycle();

            if(!TextUtils.isEmpty(left)) tvLeft.setText(left);
            if(!TextUtils.isEmpty(right)) tvRight.setText(right);
            if(drawable!=null) icon.setImageDrawable(drawable);
            else  icon.setVisibility(GONE);
            // A false value leaves the second divider as the layout declares it rather than hiding
            // it.
            if(splitVisible) line2.setVisibility(VISIBLE);
            setClickable(true);
        }
    }

    public LineLabel setLeftText(String left){
        ViewUtil.setText(tvLeft, left, "");
        return this;
    }

    public LineLabel setRightText(String right){
        ViewUtil.setText(tvRight, right, "");
        return this;
    }

    public TextView getTvLeft() {
        return tvLeft;
    }

    public TextView getTvRight() {
        return tvRight;
    }

    public LineLabel setIcon(Drawable drawable){
        icon.setImageDrawable(drawable);
        return this;
    }

    /**
     * Controls the divider with id split, while setSplitVisible controls split2.
     */
    public LineLabel setSplitPartVisible(int visibility){
        line1.setVisibility(visibility);
        return this;
    }

    public LineLabel setSplitVisible(int visibility){
        line2.setVisibility(visibility);
        return this;
    }
}
