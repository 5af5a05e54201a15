/*
 * Keeps an in-memory index of the device's external images, built from the media store and grouped
 * into folders by bucket. A single shared instance is used; init gives it a content resolver and
 * must run before any lookup, since an empty index is all the getters return until then. Each
 * build first reads the thumbnail table, then walks all images newest id first, filling the folder
 * map, the flat list and the path map together. A content observer on the images table triggers a
 * full rebuild on the main thread whenever the media store changes.
 */
package com.melbevia.images;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.util.Log;

import com.melbevia.util.SLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageInfoMgr {

    /**
     * 文件夹Map
     */
    HashMap<String, ImageFolder> folderMap = new HashMap<String, ImageFolder>();
    HashMap<String, String> thumbnailList = new HashMap<String, String>();
    List<ImageFolder> folderList = new ArrayList<ImageFolder>();
    List<ImageInfo> allImages = new ArrayList<ImageInfo>();
    Map<String, ImageInfo> pathToImgs = new HashMap<>();

    Context context;
    public static final String TAG = "ImageInfoMgr";
    boolean debug = false;
    ContentResolver cr;

    public static ImageInfoMgr getInstance() {
        // Double-checked locking creates the instance once even if several threads call this at
        // the same time.
        if (sIns == null) {
            synchronized (ImageInfoMgr.class) {
                if (sIns == null) {
                    sIns = new ImageInfoMgr();
                }
            }
        }
        return sIns;
    }

    static ImageInfoMgr sIns;

    /**
     * The observer is registered only on the first call; every call clears the indexes and scans
     * again, so a second call adds no image twice.
     */
    public void init(final Context context) {
        if (this.context == null) {
            this.context = context;
            cr = context.getContentResolver();
            // The main looper's handler makes observer callbacks, and so rebuilds, run on the main
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    rebuildImages();
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                }
            });
        }
        rebuildImages();
    }

    /**
     * All five indexes are emptied before scanning; without this, each change notification would
     * add every image again.
     */
    void rebuildImages() {
        SLog.logd(this, "rebuild images");
        // The getters return these collections themselves, not copies: allImages is refilled in
        // place, while folderList is swapped for a new list at the end of the build.
        folderMap.clear();
        thumbnailList.clear();
        folderList.clear();
        allImages.clear();
        pathToImgs.clear();
        buildImagesBucketList();
    }

    void buildImagesBucketList() {
        // Thumbnails are read first because each image looks up its thumbnail path by id during
        // the scan below.
        long startTime = System.currentTimeMillis();
        // 构造缩略图索引
        getThumbnail();
        // 构造相册索引
        String columns[] = new String[]{Media._ID, Media.BUCKET_ID,
                Media.PICASA_ID, Media.DATA, Media.DISPLAY_NAME, Media.TITLE,
                Media.SIZE, Media.BUCKET_DISPLAY_NAME};
// 得到一个游标
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, "_id desc");
        // An empty result skips the loop and still closes the cursor and rebuilds the folder list,
        // which then comes out empty.
        if (cur.moveToFirst()) {
            int photoIDIndex = cur.getColumnIndexOrThrow(Media._ID);
            int photoPathIndex = cur.getColumnIndexOrThrow(Media.DATA);
            int photoNameIndex = cur.getColumnIndexOrThrow(Media.DISPLAY_NAME);
            int photoTitleIndex = cur.getColumnIndexOrThrow(Media.TITLE);
            int photoSizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
            int bucketDisplayNameIndex = cur.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
            int bucketIdIndex = cur.getColumnIndexOrThrow(Media.BUCKET_ID);
            int picasaIdIndex = cur.getColumnIndexOrThrow(Media.PICASA_ID);
            // 获取图片总数
            int totalNum = cur.getCount();
            // Rows come in descending _id order, so with ids 12, 9, 5 in buckets A, B, A, folder A
            // lists 12 then 5, folder B lists 9, and allImages is 12, 9, 5.
            do {
                String _id = cur.getString(photoIDIndex);
                String name = cur.getString(photoNameIndex);
                String path = cur.getString(photoPathIndex);
                String title = cur.getString(photoTitleIndex);
                String size = cur.getString(photoSizeIndex);
                String bucketName = cur.getString(bucketDisplayNameIndex);
                String bucketId = cur.getString(bucketIdIndex);
                String picasaId = cur.getString(picasaIdIndex);
                if (debug)
                    Log.i(TAG, _id + ", bucketId: " + bucketId + ", picasaId: "
                            + picasaId + " name:" + name + " path:" + path
                            + " title: " + title + " size: " + size
                            + " bucket: " + bucketName + "---");
                // Rows with no path, or whose path ends in .zip, .rar or .7z, are left out of
                // every index.
                if (TextUtils.isEmpty(path)) continue;
                if (path.endsWith(".zip") || path.endsWith(".rar") || path
                        .endsWith(".7z")) continue;
                // The first row seen for a bucket creates its folder and names it; later rows of
                // that bucket only append.
                ImageFolder folder = folderMap.get(bucketId);
                if (folder == null) {
                    folder = new ImageFolder();
                    folderMap.put(bucketId, folder);
                    folder.imageList = new ArrayList<ImageInfo>();
                    folder.folderName = bucketName;
                }
                ImageInfo imageItem = new ImageInfo();
                imageItem.imageId = _id;
                imageItem.imagePath = path;
                // Null when the thumbnail table has no entry for this image id.
                imageItem.thumbnailPath = thumbnailList.get(_id);
                folder.imageList.add(imageItem);
                allImages.add(imageItem);
                // If two rows share a path, the later row replaces the earlier one in this map,
                // while both stay in the lists.
                pathToImgs.put(imageItem.imagePath, imageItem);
            } while (cur.moveToNext());
        }
        cur.close();
        buildImageFolderList();
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "use time: " + (endTime - startTime) + " ms");
    }

    /**
     * 获取缩略图
     */
    private void getThumbnail() {
        String[] projection = {Thumbnails._ID, Thumbnails.IMAGE_ID,
                Thumbnails.DATA};
        Cursor cur = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, //要获取的数据字段范围
                null, //数据筛选条件，null表示获取所有数据
                null, //筛选参数
                null); //排序规则
        // 获取列的索引
        if (cur.moveToFirst()) {
            int _idColumn = cur.getColumnIndex(Thumbnails._ID);
            int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
            int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
            do {
                int _id = cur.getInt(_idColumn);
                int image_id = cur.getInt(image_idColumn);
                String image_path = cur.getString(dataColumn);
                // The id is turned into a string so it matches the _id string read from the images
                // cursor; if an image has several thumbnails, the last row read wins.
                thumbnailList.put("" + image_id, image_path);
                if (debug) Log.i(TAG, image_id + " " + image_path);
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * 根据构造的图片路径索引，构造图片文件夹索引
     */
    public void buildImageFolderList() {
        // Folder order follows HashMap iteration over bucket ids, so it is not tied to image order
        // or to folder names.
        List<ImageFolder> tmpList = new ArrayList<ImageFolder>();
        Iterator<Map.Entry<String, ImageFolder>> itr = folderMap.entrySet()
                .iterator();
        while (itr.hasNext()) {
            Map.Entry<String, ImageFolder> entry = itr.next();
            tmpList.add(entry.getValue());
        }
        folderList = tmpList;
    }

    public List<ImageFolder> getFolderList() {
        return folderList;
    }

    public List<ImageInfo> getAllImages() {
        return allImages;
    }

    /**
     * Returns null for a path not in the last scan, including ones skipped as empty or as
     * archives.
     */
    public ImageInfo queryByPath(String path) {
        return pathToImgs.get(path);
    }
}
