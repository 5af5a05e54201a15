/*
 * Tracks the device's network type and reacts when it changes. The singleton reads the type once
 * at construction. It then reads it again on each connectivity-change broadcast and every two
 * minutes through checkRun on the main looper, starting one minute after creation. When the type
 * differs from the last reading, notifyNetChange tells UI observers and nudges NetEngine to send
 * queued requests. For a logged-in user it also lets StoryAction retry pending operations.
 */
package com.melbevia.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.melbevia.act.App;
import com.melbevia.business.CmdEnum;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.SLog;

public class NetworkManager {
    static NetworkManager sIns = null;
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final int NET_NONE = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;
    public static final int NET_WIFI = 5;
    public static NetworkManager getInstance(){
        if(sIns == null){
            synchronized (NetworkManager.class){
                if(sIns == null){
                    sIns = new NetworkManager();
                }
            }
        }
        return sIns;
    }

    int mNetworkType = NET_NONE;
    private String mApnType = "";
    private NetworkManager(){
        mHandler.postDelayed(checkRun,DateUtils.MINUTE_IN_MILLIS);
        // Calls getNetInfo rather than updateNetInfo, so the first reading never notifies.
        getNetInfo();
        registerNetStatReceiver();
    }

    void getNetInfo(){
        int oldType = mNetworkType;
        // mNetworkType is the only state updated here; the extra info read below is only logged.
        this.mNetworkType = NetworkUtil.getSystemNetwork(App.getApp());

        ConnectivityManager connectivityManager = (ConnectivityManager)App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        String exId = null;
        if(activeNetInfo != null){
            exId = activeNetInfo.getExtraInfo();
        }
        SLog.logd(this,"net event:"+mNetworkType+" "+exId
                +" oldtype "
                +oldType);
    }

    public void updateNetInfo(){
        synchronized (this){
            // 如果netType变化了
            int oldType = mNetworkType;
            getNetInfo();
            // Only a change of type notifies. Moving between two networks of the same type stays
            // silent.
            if(mNetworkType != oldType){
                notifyNetChange();
            }
        }
    }

    /**
     * updateNetInfo takes the same monitor again, which Java's reentrant locks allow.
     */
    public void onNetChange(){
        synchronized (this){
            updateNetInfo();
        }
    }

    /**
     * Reads the last stored value without locking; it is one of the NET_ constants 1 to 5.
     */
    public int getNetType(){
        return mNetworkType;
    }

    public String getApnType(){
        synchronized (this){
            return mApnType;
        }
    }

    private void registerNetStatReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE_ACTION);

        App.getApp().registerReceiver(new NetStatReceiver(), filter);
    }

    public class NetStatReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SLog.logd("netStatReciever","action:"+action);
            // Only the connectivity-change action triggers a new reading.
            if (TextUtils.equals(action, CONNECTIVITY_CHANGE_ACTION)) {
                updateNetInfo();
            }
        }
    }

    void notifyNetChange(){
        // Runs while updateNetInfo still holds this manager's lock.
        UiObserverManager.getInstance().dispatchEvent(CmdEnum.NetworkChange, true, null);

        //触发一次网络发送
        NetEngine.getInstance().trySendingOne();

        // Pending story operations are retried only for a logged-in user.
        if( UserAction.getInstance().isLogin()){
            StoryAction.getInstance().tryDoPendingOperations();
        }

    }

    private Runnable checkRun = new Runnable() {
        @Override
        public void run() {
            onNetChange();
            // Reschedules itself, so after the first one-minute delay the type is polled every two
            // minutes.
            mHandler.postDelayed(this,DateUtils.MINUTE_IN_MILLIS * 2);
        }
    };

    private Handler mHandler= new Handler(Looper.getMainLooper());

}
