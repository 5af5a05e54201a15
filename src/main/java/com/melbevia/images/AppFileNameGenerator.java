/*
 * Names the disk-cache file for an image: an xmimg URI whose last path segment is exactly 32
 * characters uses that segment lowercased, matching the local file name XMImageDownloader looks
 * for; every other URI falls back to the MD5-based name.
 */
package com.melbevia.images;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class AppFileNameGenerator extends Md5FileNameGenerator {
    @Override
    public String generate(String imageUri) {
        if (imageUri.startsWith(XMImageDownloader.xm_schema)) {
            int index = imageUri.lastIndexOf("/");
            String sub = imageUri.substring(index + 1);
            if (sub != null && sub.length() == 32) {
                return sub.toLowerCase();
            }
        }
        return super.generate(imageUri);
    }
}
