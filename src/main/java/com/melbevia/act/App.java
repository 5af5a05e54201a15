/*
 * Holds the process-wide application singleton. onCreate stores itself in sApp and builds two Gson
 * instances and a main-thread Handler, then init starts analytics, the shared managers and the
 * image loader, and finally restores the logged-in user. The location code keeps the newest fix in
 * mLastLocation and announces each change through UiObserverManager as a LocationUpdate event,
 * which getLastLocation reads back. The static helpers getApp, runOnUi and showToast depend on
 * onCreate having run, since they read sApp. restart broadcasts Logout, opens LoginActivity in a
 * new task and then kills the process.
 */
package com.melbevia.act;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tendcloud.tenddata.TCAgent;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.business.CmdEnum;
import com.melbevia.business.ConfigAction;
import com.melbevia.business.UserAction;
import com.melbevia.conf.AppPath;
import com.melbevia.db.orm.dsl.NotToServer;
import com.melbevia.images.AppFileNameGenerator;
import com.melbevia.images.ImageInfoMgr;
import com.melbevia.images.XMImageDownloader;
import com.melbevia.module.ThreadManager;
import com.melbevia.net.NetworkManager;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.FileUtil;
import com.melbevia.util.SLog;

/**
 * Application
 * 单例模式
 */
public class App extends Application {
    /**
     * Set in onCreate and null until then, so getApp, runOnUi and showToast must not be used
     * before the Application is created.
     */
    static App sApp;
    Location mLastLocation;
    public static DisplayImageOptions sDefaultOptions;

    /**
     * sGson serializes every field, while sSvrGson uses ExclStrat to drop fields annotated
     * NotToServer.
     */
    public static Gson sGson, sSvrGson;
    /**
     * Created in onCreate, which runs on the main thread, so runOnUi posts onto the main looper.
     */
    Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before init so the managers created there can already reach the app through
        // getApp.
        sApp = this;
        sGson = new Gson();
        sSvrGson = new GsonBuilder().setExclusionStrategies(new ExclStrat()).create();
        mHandler = new Handler();
        init();
    }

    void init() {
        // Start time for both cost logs; each measures from here, so the second figure includes
        // the first.
        long st = System.currentTimeMillis();
        SLog.logd(this, "init");
        TCAgent.init(this);
        TCAgent.setReportUncaughtExceptions(true);

        ConfigAction.getInstance();

        ThreadManager.getInstance();
        initImageLoader(this);
        SLog.logd(this, "iamge path:" + AppPath.ImgPath);
        UserAction.getInstance();
        NetworkManager.getInstance();
        ImageInfoMgr.getInstance().init(this);
        // 图库保存的图片不显示在系统图库中
        FileUtil.createFile(AppPath.ImgPath + ".nomedia");
        SLog.logd(this, "init1 cost " + (System.currentTimeMillis() - st));
        // Restoring the login user runs last, after the config, thread, network and image managers
        // have been created above.
        UserAction.getInstance().loadLoginUser();
        SLog.logd(this, "init2 cost " + (System.currentTimeMillis() - st));
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static App getApp() {
        return sApp;
    }


    public void initImageLoader(Context context) {
        // The disk cache is capped at 150 * 1024 * 1024 = 157,286,400 bytes; LIFO makes the most
        // recently queued image load first, and loader threads run two steps below normal
        // priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .diskCacheFileNameGenerator(new AppFileNameGenerator())
                .imageDownloader(new XMImageDownloader(this))
                .diskCacheSize(150 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // Shared default display options. RGB_565 uses 2 bytes per pixel instead of 4 for
        // ARGB_8888, halving bitmap memory but dropping alpha.
        sDefaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }


    /**
     * Takes the newest last known location of the enabled providers at once, then keeps listening
     * until stopLocation. Each location is kept and dispatched as location.update.
     */
    public void requestLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) returns only the enabled providers.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                // Keeps the newest cached fix by timestamp: with fixes at times 100 and 250 from
                // two providers, the one at 250 wins whatever the provider order.
                if (l != null && (mLastLocation == null || l.getTime() > mLastLocation.getTime())) {
                    mLastLocation = l;
                }
                // Asks for updates at most every 60000 ms and only after 100 m of movement,
                // registering the same listener once per provider.
                lm.requestLocationUpdates(provider, 60000, 100, mLocationListener);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The event is sent only when some location exists, whether just read or kept from an
        // earlier call.
        if (mLastLocation != null) {
            UiObserverManager.getInstance().dispatchEvent(CmdEnum.LocationUpdate, true, null);
        }
    }

    /**
     * Removes this listener from every provider it was registered with.
     */
    public void stopLocation() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
    }

    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Replaces the stored fix without the timestamp comparison used in requestLocation.
            mLastLocation = location;
            UiObserverManager.getInstance().dispatchEvent(CmdEnum.LocationUpdate, true, null);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void exit() {
        restart();
    }

    /**
     * Posts to the Handler created in onCreate; delay is in milliseconds.
     */
    public static void runOnUi(Runnable rn, long delay) {
        getApp().mHandler.postDelayed(rn, delay);
    }

    public static void showToast(String msg) {
        Toast tt = Toast.makeText(App.getApp(), msg, Toast.LENGTH_SHORT);
        tt.setGravity(Gravity.CENTER, 0, 0);
        tt.show();
    }


    /**
     * Observers receive Logout first, so BaseActivity screens finish. LoginActivity then starts in
     * a new task, a flag required when starting from a non-Activity context, and killing the
     * process drops all in-memory state.
     */
    public void restart() {
        SLog.logd(this, "restart");
        UiObserverManager.getInstance().dispatchEvent(CmdEnum.Logout, true, null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Private preferences file named "user".
     */
    public SharedPreferences getSp() {
        return getSharedPreferences("user", MODE_PRIVATE);
    }

    public void copyToClipboard(String addr) {
        // Below API 11 only android.text.ClipboardManager exists; newer levels set a plain-text
        // ClipData labelled "addr".
        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(addr);
        }else{
            android.content.ClipboardManager cmb =
                    (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clipData = android.content.ClipData.newPlainText("addr", addr);
            cmb.setPrimaryClip(clipData);
        }
    }

    /**
     * Strategy behind sSvrGson: no class is skipped, only fields that carry NotToServer.
     */
    public class ExclStrat implements ExclusionStrategy {
        @Override
        public boolean shouldSkipClass(Class<?> arg0) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(NotToServer.class) != null;
        }
    }

}
