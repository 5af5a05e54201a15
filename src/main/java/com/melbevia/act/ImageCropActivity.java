/*
 * Crops the first image in AppState.selectedImages to a size given by the intent, 300 by 300 by
 * default, and stores the result as a local file named after its MD5. Confirm runs the crop on a
 * worker thread. There it writes a temporary file, renames it to the hash and puts a one-entry
 * list back into AppState.selectedImages. notifyBack then returns RESULT_OK or RESULT_CANCELED on
 * the UI thread, and CreateStoryActivity reads the list after RESULT_OK.
 */
package com.melbevia.act;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melbevia.conf.AppPath;
import com.melbevia.demo.R;
import com.melbevia.model.Model;
import com.melbevia.util.FileUtil;
import com.melbevia.util.Util;
import com.melbevia.widget.CropImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageCropActivity extends BaseActivity {
    CropImageView mCropImageView;
    /**
     * Used when the caller passes no size extras.
     */
    static int default_width = 300;
    static int default_height = 300;
    int cropWidth = default_width;
    int cropHeight = default_height;

    Model.DisplayImageInfo mImage;

    public final static String Param_CropWidth = "param_cropWidth";
    public final static String Param_CropHeight = "param_cropHeight";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cropWidth = this.getIntent().getIntExtra(Param_CropWidth, default_width);
        cropHeight = this.getIntent().getIntExtra(Param_CropHeight, default_height);

        setContentView(R.layout.act_imagecrop);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageCropActivity.this.finish();
            }
        });
        toolbar.setTitle("");

        mCropImageView = (CropImageView) findViewById(R.id.cropImg);
        // The input image comes from shared state, not the intent; if the list is null or empty,
        // nothing is loaded into the crop view.
        List<Model.DisplayImageInfo> images = AppState.selectedImages;
        if (images != null && images.size() > 0) {
            mImage = images.get(0);
            mCropImageView.setDrawable(BitmapDrawable.createFromPath(mImage.url), cropWidth, cropHeight);
        }
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //裁剪并保存到本地
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // The millisecond time only names the temporary file; renaming it to the
                        // content hash means two identical crops end up at the same path.
                        String newFilepath = AppPath.ImgPath + System.currentTimeMillis() + "_tmp";
                        try {
                            // Writes the cropped image at quality 70.
                            FileUtil.writeImage(mCropImageView.getCropImage(), newFilepath, 70);
                            String md5 = Util.fileMD5(newFilepath);
                            String md5Path = AppPath.ImgPath + md5;
                            FileUtil.rename(newFilepath, md5Path);

                            List<Model.DisplayImageInfo> cropImageInfo = new ArrayList<>(1);
                            Model.DisplayImageInfo imageInfo = new Model.DisplayImageInfo();
                            imageInfo.url = md5Path;
                            imageInfo.md5 = md5;
                            cropImageInfo.add(imageInfo);
                            // Replaces the shared selection, so the caller sees only the cropped
                            // file.
                            AppState.selectedImages = cropImageInfo;
                            notifyBack(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Clears the shared selection on any failure.
                            AppState.selectedImages = null;
                            notifyBack(false);
                        }
                    }
                };
                // The file write and hashing run off the UI thread.
                new Thread(task).start();
            }
        });
    }

    /**
     * Called from the worker thread, so the result is set and the screen finished on the UI
     * thread, with a toast when the crop failed.
     */
    void notifyBack(boolean ok) {
        final boolean success = ok;
        ImageCropActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageCropActivity.this.setResult(success ? RESULT_OK : RESULT_CANCELED);
                ImageCropActivity.this.finish();
                if (!success) {
                    showToast("裁剪失败");
                }
            }
        });
    }

}
