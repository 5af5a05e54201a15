/*
 * Picture helpers for upload. computeInfo reads a picture's size from its header, and
 * compressBitmap uses that size to decide whether to scale. compressBitmap writes the result under
 * a temporary name in AppPath.ImgPath, hashes it with Util.fileMD5 and renames it to the hash.
 * Identical results therefore end up at one path.
 */
package com.melbevia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.melbevia.business.UserAction;
import com.melbevia.conf.AppPath;
import com.melbevia.model.User;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImgUtil {
    /**
     * Pictures whose longer side is above this are scaled down to it before upload.
     */
    static final int MaxSide = 1280;

    public static class CompressInfo {
        /**
         * After compressBitmap, the stored copy, or the source path when storing failed.
         */
        public String path;
        public String md5;
        public int width;
        public int height;
    }

    /**
     * The login user's head picture, or the default one; nothing without a login user.
     */
    public static void loadHeadImage(ImageView iv) {
        User user = UserAction.getInstance().getLoginUser();
        if (user != null) {
            ViewUtil.setImageAndNick(iv, null, user);
        }
    }

    /**
     * Reads only the picture's size; md5 is left null.
     */
    public static CompressInfo computeInfo(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds no pixels are decoded; only outWidth and outHeight are filled.
        BitmapFactory.decodeFile(path, opts);
        CompressInfo info = new CompressInfo();
        info.path = path;
        info.width = opts.outWidth;
        info.height = opts.outHeight;
        return info;
    }

    /**
     * Stores the picture in AppPath.ImgPath under its md5, where XMImageDownloader looks first: a
     * large one scaled down to MaxSide as JPEG, a smaller one as it is. On failure the info keeps
     * the original path and has no md5.
     */
    public static CompressInfo compressBitmap(String path) {
        CompressInfo info = computeInfo(path);
        // The time stamp only names the file until its md5 is known.
        String tmp = AppPath.ImgPath + System.currentTimeMillis() + "_tmp";
        try {
            int side = Math.max(info.width, info.height);
            if (side > MaxSide) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A coarse first cut that the decoder rounds down to a power of two. A 4000x3000
                // photo gives 4000 / 1280 = 3, decoded with 2 as 2000x1500.
                opts.inSampleSize = side / MaxSide;
                Bitmap bm = BitmapFactory.decodeFile(path, opts);
                // Finishes the scale exactly: 1280 / 2000 = 0.64 turns 2000x1500 into 1280x960.
                // The min with 1 keeps a decode that is already within MaxSide from being
                // enlarged.
                float scale = Math.min(1f, (float) MaxSide / Math.max(bm.getWidth(), bm.getHeight()));
                bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
                FileUtil.writeImage(bm, tmp, 80);
                info.width = bm.getWidth();
                info.height = bm.getHeight();
            } else {
                // A small picture is copied byte for byte, keeping its format and quality.
                copy(path, tmp);
            }
            // md5 and path are set only once the file is complete, so any failure above leaves the
            // values the method comment describes.
            info.md5 = Util.fileMD5(tmp);
            info.path = AppPath.ImgPath + info.md5;
            FileUtil.rename(tmp, info.path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    private static void copy(String from, String to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            // Copies in 8 KB blocks until read reports the end of the file with -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
