/*
 * Builds storage paths once, when the class loads: an xmstory folder on external storage with an
 * images subfolder, plus the image loader's disk-cache folder.
 */
package com.melbevia.conf;

import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class AppPath {
	// 应用根目录
	public static String AppRootPath = Environment.getExternalStorageDirectory() + File.separator + "xmstory" + File.separator;
	// 图片路径
	public static String ImgPath = ImageLoader.getInstance().getDiskCache().getDirectory().getAbsolutePath() + File.separator;
    // 拍摄路径
    public static String AppTakePhotoPath =AppRootPath + "images" + File.separator;
}
