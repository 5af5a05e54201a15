/* Stand-in for the Qiniu upload SDK's upload result (see UploadManager): the HTTP status. */
package com.qiniu.android.http;

public class ResponseInfo {
    public static final int NetworkError = -1;
    /**
     * Only the status code is kept here, unlike the SDK's richer result.
     */
    public final int statusCode;

    public ResponseInfo(int statusCode) {
        this.statusCode = statusCode;
    }
}
