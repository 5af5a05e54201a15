/*
 * Fills TextViews with fallback text, loads a user's avatar through Universal Image Loader, and
 * turns a DisplayImageInfo into a URL that loader can show. Null TextViews are skipped in the
 * setText helpers.
 */
package com.melbevia.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melbevia.act.App;
import com.melbevia.demo.R;
import com.melbevia.images.XMImageDownloader;
import com.melbevia.model.Model;
import com.melbevia.model.User;

public class ViewUtil {
    /**
     * An empty or null s shows def instead.
     */
    public static void setText(TextView tv, String s, String def) {
        if (tv != null) {
            if (TextUtils.isEmpty(s)) {
                tv.setText(def);
            } else {
                tv.setText(s);
            }
        }
    }

    /**
     * gone is the visibility applied only when s is empty, for example View.GONE. A non-empty s
     * always restores View.VISIBLE.
     */
    public static void setText(TextView tv, String s, String def, int gone) {
        if (tv != null) {
            if (TextUtils.isEmpty(s)) {
                tv.setText(def);
                tv.setVisibility(gone);
            } else {
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when cls equals "think" exactly. A null cls gives false.
     */
    public static boolean isVisible(String cls, String scls) {
        if ("think".equals(cls)) {
            return true;
        }

        return false;
    }

    public static void setImageAndNick(ImageView iv, TextView tv, User user) {
        ViewUtil.setText(tv, user.nick, "nick");
        String url = user.getHeadPath();
        if (TextUtils.isEmpty(url)) {
            url = "drawable://" + R.drawable.default_head;
        }
        ImageLoader.getInstance().displayImage(url, iv, App.sDefaultOptions);
    }

    /**
     * Resolution order: info.url first, then the md5-derived URL. If both are empty, info.url is
     * returned as it is, so the result may be null or "".
     */
    public static String getDisplayUrl(Model.DisplayImageInfo info) {
        if (info == null) {
            return "";
        }

        String url = info.url;
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http") && !url.startsWith("drawable://")) {
                url = "file://" + url;
            }
        } else {
            String md5= info.md5;
            if (!TextUtils.isEmpty(md5)) {
                url = XMImageDownloader.getXmUrl(md5);
            }
        }

        return url;
    }

    /**
     * Resolves exactly as the one-argument overload.
     */
    public static String getDisplayUrl(Model.DisplayImageInfo info, int album) {
        if (info == null) {
            return "";
        }

        String url = info.url;
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http") && !url.startsWith("drawable://")) {
                url = "file://" + url;
            }
        } else {
            String md5= info.md5;
            if (!TextUtils.isEmpty(md5)) {
                url = XMImageDownloader.getXmUrl(md5);
            }
        }

        return url;
    }
}
