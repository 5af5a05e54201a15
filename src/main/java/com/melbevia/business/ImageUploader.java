/*
 * Prepares and uploads the images of one IImageUploadAble, then reports the outcome through
 * IImageCallback. uploadImages posts ImgProcRunnable to a shared background Handler thread, which
 * compresses or measures each image unless prepared JSON already exists, hands the result back
 * through onImgPrepared and sends ImgUploadReq listing only images with a local url. The reply
 * carries a key and token per image, and uploadFile puts each file to the storage service, marking
 * a slot in uploadResp as each completes. checkAllFinished fires the callback once no slot is
 * still zero. If the object's cv changes during compression, the run stops and reports failure.
 */
package com.melbevia.business;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.melbevia.act.App;
import com.melbevia.conf.AppPath;
import com.melbevia.model.ImageTextBody;
import com.melbevia.model.Model;
import com.melbevia.model.User;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.ImgUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImageUploader extends  BaseAction {
    public static final String Tag = "ImageUploadAction";
    /**
     * Implemented by objects whose images get uploaded; an empty getPreparedImgs decides that
     * compression must run, and getCv is compared before and after it.
     */
    public interface IImageUploadAble {

        public List<Model.DisplayImageInfo> getUploadImageInfos();
        public void onImgPrepared(String prepardJson);
        public long getCv();
        public String getPreparedImgs();
    }

    interface IImageCallback {
        /**
         * uploadRet has one slot per uploaded image, 1 for done and below 0 for failed; it is null
         * when the run stops on a cv change.
         */
        public void onResult(IImageUploadAble uploadAble, boolean success,int[] uploadRet, ImageUploader uploader);
    }


    /**
     * One thread named img_proc, started when the class loads and shared by every uploader, so
     * posted jobs run one after another.
     */
    static Handler imgHander = null;

    static {
        HandlerThread ht = new HandlerThread("img_proc");
        ht.start();
        imgHander = new Handler(ht.getLooper());
    }

    ImageUploader( IImageUploadAble uploadAble,  IImageCallback callback) {
        this.uploadAble = uploadAble;
        this.callback = callback;
        // The image list and cv are captured here; the later cv check compares against this
        // snapshot.
        this.mImgInfos = uploadAble.getUploadImageInfos();
        this.recordCv = uploadAble.getCv();

    }

    private IImageUploadAble uploadAble;
    IImageCallback callback;
    /**
     * Same length and order as mImgInfos; entries without a url keep the original info.
     */
    Model.DisplayImageInfo[] computedimgInfos;
    List<Model.DisplayImageInfo> mImgInfos;
    /**
     * One key and token per entry of realUploadImgs, read by the same index.
     */
    Model.ImgUploadInfo[] uploadInfos;
    /**
     * Per-image state: 0 pending, 1 uploaded, below 0 failed.
     */
    int[] uploadResp;
    long recordCv;

    public long getRecordCv() {
        return recordCv;
    }

    /**
     * Only images with a non-empty url, in list order; the request and uploadInfos share this
     * order.
     */
    List<Model.DisplayImageInfo> realUploadImgs = new ArrayList<Model.DisplayImageInfo>();

    class ImgProcRunnable implements Runnable {

        @Override
        public void run() {
            // Empty prepared JSON means compression has not yet run for this object; otherwise the
            // stored result is parsed and reused.
            if (TextUtils.isEmpty(uploadAble.getPreparedImgs())) {
                computedimgInfos = new Model.DisplayImageInfo[mImgInfos.size()];
                compressImg();

                //内容被修改
				if (uploadAble.getCv() != recordCv) {
					logd("version changed when compress img");
					if (callback != null) {
						callback.onResult(uploadAble, false, null,ImageUploader.this);
					}
                    return;
				}

                // Stored before uploading, so a later run finds prepared JSON and skips
                // compression.
                uploadAble.onImgPrepared(gson.toJson(computedimgInfos));
                // Non-User objects are cast to ImageTextBody and their container row is saved.
                if (!(uploadAble instanceof User)) {
                    UserAction.getInstance().getDB().save(((ImageTextBody)uploadAble).container);
                }

                // The list events are posted to the UI thread with no delay.
                App.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        UiObserverManager.getInstance().dispatchEvent(MyStoryListUpdate, true, null);
                        UiObserverManager.getInstance().dispatchEvent(ProgressListUpdate, true, null);
                    }
                }, 0);
            } else {
                computedimgInfos = gson.fromJson(uploadAble.getPreparedImgs(), Model.DisplayImageInfo[].class);
            }

            for (int i = 0; i < mImgInfos.size(); i++) {
                if (!TextUtils.isEmpty(mImgInfos.get(i).url)) {
                    // Compressed entries lack a url, so the local path is copied on for the upload
                    // request and uploadFile.
                    computedimgInfos[i].url = mImgInfos.get(i).url;
                    realUploadImgs.add(computedimgInfos[i]);
                }
            }

            // With nothing to upload, the zero-length array makes checkAllFinished report success
            // at once and no request is sent.
            uploadResp = new int[realUploadImgs.size()];
            if (realUploadImgs.isEmpty()) {
                checkAllFinished();
                return;
            }
            sendReq(ImgUploadReq, realUploadImgs, uploadAble);
        }

        public void compressImg(){
            Log.d(Tag, "compress start");
            File f = new File(AppPath.ImgPath);
            if (!f.exists()) {
                f.mkdirs();
            }

            List<Model.DisplayImageInfo> imgInfos = uploadAble.getUploadImageInfos();
            for (int i = 0; i < imgInfos.size(); i++) {
                Model.DisplayImageInfo displayImageInfo = imgInfos.get(i);
                ImgUtil.CompressInfo info;
                // Entries without a url are kept as given and not compressed.
                if (TextUtils.isEmpty(displayImageInfo.url)) {
                    computedimgInfos[i] = displayImageInfo;

                    continue;
                }
                if (!TextUtils.isEmpty(displayImageInfo.md5)) {
                    // A known md5 skips compression: only the image's details are read, and the
                    // stored md5 is kept.
                    info = ImgUtil.computeInfo(displayImageInfo.url);
                    info.md5 = displayImageInfo.md5;
                } else {
                    info = ImgUtil.compressBitmap(imgInfos.get(i).url);
                }
                Model.DisplayImageInfo pimg = new Model.DisplayImageInfo();
                pimg.md5 = info.md5;
                pimg.w = info.width;
                pimg.h = info.height;
                // size is the byte length of the file at info.path, narrowed to int.
                pimg.size =(int)new File(info.path).length();
                computedimgInfos[i] = pimg;

            }
            Log.d(Tag, "compress end");
        }
    }

    public void uploadImages() {
        // Returns at once; the work runs later on the img_proc thread.
        imgHander.post(new ImgProcRunnable());

    }

    @Override
    public void onResp(NetReq req, NetResp resp) {
        super.onResp(req, resp);
        if (ImgUploadReq.equals(req.cmdId)) {
            if (resp.isSuccess()) {
                uploadInfos = gson.fromJson(resp.resp.Data, Model.ImgUploadInfo[].class);
                uploadFile();
            } else {
                // A failed request reports at once, with uploadResp still all zeros.
                if (callback != null) {
					callback.onResult(uploadAble, false, uploadResp, ImageUploader.this);
                }
            }

        }
    }

    void uploadFile() {

        UploadManager uploadManager = new UploadManager();

        for(int i = 0; i < realUploadImgs.size(); i++) {
            final int index = i;
            // Slots above zero are skipped, so a repeat call only sends images not yet uploaded.
            if (uploadResp[index] > 0) {
                continue;
            }
            // uploadInfos is indexed like realUploadImgs, so the reply must list one entry per
            // image in request order.
            uploadManager.put(realUploadImgs.get(i).url, uploadInfos[i].key, uploadInfos[i].token,
             new UpCompletionHandler() {
                 @Override
                 public void complete(String s, ResponseInfo info, JSONObject jsonObject) {
                     // Status 200 or 614 both count as success.
                     if ((info.statusCode == 200 || info.statusCode == 614)) {
                         uploadResp[index] = 1;

                     } else {
                         // Failure moves the slot below zero, which checkAllFinished counts as
                         // finished but not successful.
                         uploadResp[index]--;

                     }
                     Log.d(Tag, "upload index " + index +" " + uploadResp[index]);
                     // Checked after every completion; the callback fires once the last zero slot
                     // is filled.
                     checkAllFinished();

                 }

             }, null);

        }

    }

    void checkAllFinished() {
        boolean allFinish = true;
        boolean allSuccess = true;
        // The loop stops at the first zero slot. Example: [1, -1] is finished but not successful,
        // while [1, 0] keeps waiting.
        for (int j = 0; j < uploadResp.length; j++) {
            if (uploadResp[j] == 0) {
                allFinish = false;
                break;
            } else if (uploadResp[j] < 0) {
                allSuccess = false;
            }
        }

        if (allFinish) {
            Log.d(Tag, "allFinish,allSuccess:" + allSuccess);
            if (callback != null) {
				callback.onResult(uploadAble, allSuccess, uploadResp , ImageUploader.this);
            }
        }
    }

}
