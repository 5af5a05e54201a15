/*
 * Stand-in for the device's media store (MediaStore.Images and its thumbnails), which Robolectric
 * lacks: lists the pictures in the DCIM folder of external storage, as the media scanner would.
 * Each picture serves as its own thumbnail.
 */
package com.melbevia.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

public class MediaStoreStub extends ContentProvider {
    public static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        boolean thumbs = uri.getPath().contains("thumbnails");
        MatrixCursor c = new MatrixCursor(projection);
        File[] files = folder().listFiles();
        if (files == null) return c;
        Arrays.sort(files);
        // Rows come in descending file-name order, and selection, args and sort are ignored,
        // unlike Android's MediaStore, which filters and orders by them.
        for (int i = files.length - 1; i >= 0; i--) {
            File f = files[i];
            if (!f.getName().matches("(?i).*\\.(jpg|jpeg|png)")) continue;
            Object[] row = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) {
                row[k] = column(projection[k], f, i + 1, thumbs);
            }
            c.addRow(row);
        }
        return c;
    }

    static Object column(String name, File f, int id, boolean thumb) {
        if (name.equals(MediaStore.Images.Media._ID)) return id;
        if (name.equals(MediaStore.Images.Media.DATA)) return f.getAbsolutePath();
        if (thumb && name.equals(MediaStore.Images.Thumbnails.IMAGE_ID)) return id;
        if (name.equals(MediaStore.Images.Media.DISPLAY_NAME) || name.equals(MediaStore.Images.Media.TITLE)) return f.getName();
        if (name.equals(MediaStore.Images.Media.SIZE)) return f.length();
        if (name.equals(MediaStore.Images.Media.BUCKET_ID)) return f.getParent().hashCode();
        if (name.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) return f.getParentFile().getName();
        return null;
    }

    /**
     * The media scanner's scan_file (MediaStore.scanFile, also run on the file a camera is given):
     * only DCIM is listed, so the answer is the file's own Uri.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    /**
     * Inserts, deletes and updates change nothing here and give null or 0, unlike Android's
     * MediaStore, which adds or changes rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
