/*
 * Small helpers on java.io.File. Failures come back as false, except in writeImage, which throws.
 */
package com.melbevia.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Creates the file and its folders if missing; false when it cannot.
     */
    public static boolean createFile(String path) {
        File f = new File(path);
        try {
            // Folders first, since createNewFile fails when the parent is missing; a path that
            // already exists counts as success.
            mkdirs(f.getParent());
            return f.exists() || f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean mkdirs(String path) {
        File f = new File(path);
        // mkdirs returns false for a folder that already exists, so the isDirectory check makes
        // that case succeed.
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * Replaces any file already at to.
     */
    public static boolean rename(String from, String to) {
        // Passes on File.renameTo's result: false when the move cannot be made.
        return new File(from).renameTo(new File(to));
    }

    /**
     * Writes the bitmap as JPEG; throws when the file cannot be written.
     */
    public static void writeImage(Bitmap bitmap, String path, int quality) throws IOException {
        mkdirs(new File(path).getParent());
        OutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("compress fail " + path);
            }
        } finally {
            // Closed on every path, including when compress fails and the IOException goes on to
            // the caller.
            out.close();
        }
    }
}
