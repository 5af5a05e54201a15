/*
 * Stand-in for the Qiniu upload SDK's UploadManager (com.qiniu.android:qiniu-android-sdk 7.0.x).
 * The real SDK sends to fixed public upload hosts, which no run here may call; this one sends the
 * file with an HTTP PUT to the stub image cloud, http://img-cdn.example/<key>?token=<token>, and
 * reports the HTTP status on the main thread, as the real SDK does.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {
    private static final String HOST = "http://img-cdn.example/";

    /**
     * The options argument is ignored here, unlike the SDK, which applies its parameters, MIME
     * type and progress callback.
     */
    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler handler, UploadOptions options) {
        new Thread("qiniu-upload") {
            @Override
            public void run() {
                final ResponseInfo info = new ResponseInfo(send(filePath, key, token));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The response is always null here, whereas the SDK passes the server's
                        // JSON reply.
                        handler.complete(key, info, null);
                    }
                });
            }
        }.start();
    }

    static int send(String filePath, String key, String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HOST + key + "?token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(new File(filePath).length());
            InputStream in = new FileInputStream(filePath);
            OutputStream out = conn.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            out.close();
            return conn.getResponseCode();
        } catch (Exception e) {
            return ResponseInfo.NetworkError;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
