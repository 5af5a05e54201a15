/* Stand-in for the Qiniu upload SDK's upload options (see UploadManager); callers pass none. */
package com.qiniu.android.storage;

/**
 * Holds no options, unlike Qiniu's class.
 */
public class UploadOptions {
}
