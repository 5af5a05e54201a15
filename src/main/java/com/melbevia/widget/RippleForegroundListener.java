/*
 * Mirrors touches on one view as pressed state and ripple position on another view set with
 * setCardView, which must be set before the first touch arrives.
 */
package com.melbevia.widget;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class   RippleForegroundListener implements View.OnTouchListener {
    View cardView;
    public RippleForegroundListener   setCardView(View view) {

        cardView = view;


        return this;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Shifts the touch point from the touched view's coordinates to its parent's by adding the
        // view's left and top offsets.
        float x = event.getX()+v.getLeft();
        float y = event.getY()+v.getTop();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cardView.drawableHotspotChanged(x, y);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:

                cardView.setPressed(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                cardView.setPressed(false);
        }

        // Returning false lets the touched view handle the event as usual.
        return false;
    }
}
