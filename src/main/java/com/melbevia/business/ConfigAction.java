/*
 * Reads the bundled raw config JSON once, when the singleton is created, and exposes it.
 * CataManager builds its categories from it, and isImageFromTmp checks images against its template
 * list.
 */
package com.melbevia.business;

import android.content.res.Resources;

import com.melbevia.act.App;
import com.melbevia.demo.R;
import com.melbevia.util.SLog;

import java.io.InputStream;

public class ConfigAction extends BaseAction{
    private Config config;
    public Config getConfig() {
        return config;
    }
    public static ConfigAction getInstance() {
        return SingletonRegistry.getInstance(ConfigAction.class);
    }
    private ConfigAction() {
        loadConfig();
    }

    private void loadConfig() {
        long t0 = System.currentTimeMillis();
        try {
            Resources res = App.getApp().getResources();
            InputStream in = res.openRawResource(R.raw.config);
            byte[] b = new byte[in.available()];
            in.read(b);
            in.close();
            String str = new String(b);
            config = App.sGson.fromJson(str, Config.class);
        }catch(Exception e) {
            e.printStackTrace();
            config = new Config();
        }
        SLog.logd(this, "loadConfig cost " + (System.currentTimeMillis() - t0));
    }

    public boolean isImageFromTmp(DisplayImageInfo info) {
        if(info == null) {
            return false;
        }
        if(config.imgsTmpl != null) {
            for(DisplayImageInfo i : config.imgsTmpl) {
                // Matches by md5 only; each template entry needs a non-null md5 or this throws.
                if(i.md5.equals(info.md5)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Gson fills these fields from the JSON keys of the same names.
     */
    public static class Config {
        public String urlKey;
        public CataManager.CataItem [] catas;
        public DisplayImageInfo[] imgsTmpl;
        public int v;
    }
}
