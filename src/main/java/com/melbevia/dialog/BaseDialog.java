package com.melbevia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.melbevia.business.CmdEnum;
import com.melbevia.model.Model;
import com.melbevia.uiobserver.IUiObserver;
import com.melbevia.uiobserver.UiObserverManager;

/**
 * Base for dialogs that receive UiObserverManager events; subclasses name the events in
 * getMonitorEvent and handle them in onEvent.
 */
public class BaseDialog extends Dialog implements IUiObserver,Model,CmdEnum{

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    /**
     * Null means no subscription. Called on each attach and again on detach, so it must return the
     * same names both times or some registrations are never removed.
     */
    protected String[] getMonitorEvent(){
        return null;
    }
    @Override
    public void onEvent(String name, boolean success, Object[] args) {

    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        logd("onAttachedToWindow");
        String[] es = getMonitorEvent();
        if(es != null)
        UiObserverManager.getInstance().registerEvent(es,this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        logd("onDetachedFromWindow");
        String[] es = getMonitorEvent();
        if(es != null)
            UiObserverManager.getInstance().unregisterEvent(es,this);
    }

    public void logd(String msg){
        Log.d(getClass().getSimpleName(),msg);
    }
}
