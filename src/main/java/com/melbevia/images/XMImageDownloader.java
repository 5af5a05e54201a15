/*
 * Downloads images for the image loader, treating URIs that start with the xmimg scheme as keys.
 * For such a URI the last path segment, lowercased, names a file in the app's image folder; that
 * file is read when present, and otherwise the same name is fetched over the network. Any other
 * URI is handled by the library's base downloader.
 */
package com.melbevia.images;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melbevia.conf.AppPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片优先本地，然后网络
 */
public class XMImageDownloader extends BaseImageDownloader {
    static final String xm_schema = "xmimg";

    public static String getXmUrl(String key) {
        return xm_schema + "://" + key;
    }

    public XMImageDownloader(Context context) {
        // Connect timeout 15000 ms and read timeout 20000 ms for network fetches.
        super(context, 15000, 20000);
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        // Only the prefix is checked, not "://", so any URI beginning with those letters takes
        // this branch.
        if (imageUri.startsWith(xm_schema)) {
            int index = imageUri.lastIndexOf("/");
            String md5 = imageUri.substring(index + 1).toLowerCase();
            String localPath = AppPath.ImgPath + md5;
            File f = new File(localPath);
            if (f.exists()) {
                // The local path is wrapped as a file URI because the base file reader expects
                // one.
                return getStreamFromFile(ImageDownloader.Scheme.FILE.wrap(localPath), extra);
            } else {
                return getStreamFromNetwork("http://img-cdn.example/" + md5, extra);
            }
        } else {
            return super.getStream(imageUri, extra);
        }

    }
}
