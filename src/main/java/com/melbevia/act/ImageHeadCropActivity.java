/*
 * Crops an avatar at a fixed 300 by 300 from the first image in AppState.selectedImages and
 * submits it as the user's new head picture. Confirm shows a progress dialog, and a worker thread
 * saves the crop at quality 100, renames it to its MD5 under ImgPath and calls updatePhoto. The
 * result comes back as a UserUpdateInfo event, subscribed through getMonitorEvent; onEvent then
 * removes the progress dialog, shows a toast and closes the screen on success.
 */
package com.melbevia.act;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melbevia.business.UserAction;
import com.melbevia.conf.AppPath;
import com.melbevia.demo.R;
import com.melbevia.model.Model;
import com.melbevia.model.User;
import com.melbevia.util.FileUtil;
import com.melbevia.util.Util;
import com.melbevia.widget.CropImageView;

import java.util.List;

public class ImageHeadCropActivity extends BaseActivity {
    CropImageView mCropImageView;
    Model.DisplayImageInfo mImage;

    @Override
    protected String[] getMonitorEvent() {
        // Subscribes to the profile update event that updatePhoto's request produces.
        return new String[] { UserUpdateInfo };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_imagecrop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageHeadCropActivity.this.finish();
            }
        });
        toolbar.setTitle("");

        mCropImageView = (CropImageView) findViewById(R.id.cropImg);
        List<Model.DisplayImageInfo> images = AppState.selectedImages;
        if (images != null && images.size() > 0) {
            mImage = images.get(0);
            mCropImageView.setDrawable(BitmapDrawable.createFromPath(mImage.url), 300, 300);
        }
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until onEvent gets the update result or the crop
                // fails.
                ImageHeadCropActivity.this.showProgress("正在上传");

                //裁剪并完成上传
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        String tmpFilepath = AppPath.ImgPath + System.currentTimeMillis() + "_tmp";
                        try {
                            FileUtil.writeImage(mCropImageView.getCropImage(), tmpFilepath, 100);
                            String md5 = Util.fileMD5(tmpFilepath);
                            String md5Path = AppPath.ImgPath + md5;
                            FileUtil.rename(tmpFilepath, md5Path);

                            updatePhoto(md5Path);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgress();
                            showToast("fail");
                        }
                    }
                };
                new Thread(task).start();

            }
        });
    }

    /**
     * Edits a clone of the current user, not the live object. It gives the clone an image info
     * pointing at the local file and blanks head, then sends it to UserAction.updateInfo, whose
     * outcome arrives in onEvent.
     */
    void updatePhoto(String path) {
        User user = UserAction.getInstance().cloneUser();
        Model.DisplayImageInfo imageInfo = new Model.DisplayImageInfo();
        imageInfo.url = path;
        user.imgInfo = imageInfo;
        user.head = "";
        UserAction.getInstance().updateInfo(user);
    }

    @Override
    public void onEvent(String event, boolean ret, Object[] params) {
        super.onEvent(event, ret, params);
        // Other events are left to the superclass; for this one, success closes the screen and
        // failure keeps it open.
        if (UserUpdateInfo.equals(event)) {
            dismissProgress();
            showToast(ret ? "success" : "fail");
            if (ret) {
                finish();
            }
        }
    }

}
