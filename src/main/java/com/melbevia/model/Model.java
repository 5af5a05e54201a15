/*
 * Shared constants and plain data types: content view-type codes, sync states with short labels,
 * error codes, and request, response and delta holders. DisplayImageInfo is the element type that
 * ImageTextBody parses from its image JSON.
 */
package com.melbevia.model;

public interface Model {
    /**
     * Labels are in the same order as the State_ values 1 to 4, so the label for state s sits at
     * index s - 1, e.g. 4 maps to "error".
     */
    public static final String[] StateDesc = new String[]{"cu", "rem", "idle", "error",};

    /**
     * Codes returned by getViewType and matched in fetchViewInContainer to pick a layout.
     */
    public static final int Content_Text = 17;
    public static final int Content_Image = 18;
    public static final int Content_ImageText = 19;

    public static final int Type_ImageText = 16;

    /**
     * Offset added to a referenced story's view type in ImageTextBody.getViewType. Sums such as
     * 256 + 19 = 275 cannot collide with the codes 17 to 19.
     */
    public static final int Content_StoryRef = 256;

    public static final int Error_Time = -2;
    public static final int Error_Conflict = -3;

    /**
     * Sync states. Their order matches the StateDesc labels.
     */
    public static final int State_CreateOrUpdate = 1;
    public static final int State_Remove = 2;
    public static final int State_Idle = 3;
    public static final int State_Error = 4;

    public static class SessionInfo {
        public String sk;
        public User user;
    }

    public static class LoginReq {
        public String phone;
        public String enc;
    }

    public static class EncodeDU {
        public String enc;
        public String key;
    }

    public static class UserIdenty {
        public String phone;
        public String passmd5;
    }

    public static class RegiseterBody {
        public User user;
        public String code;
    }

    public static class GetCode {
        public String account;
        public String purpose;
    }

    public static class SyncObjStamp {
        public long id;
        public long ts;
        public long cv;
    }

    public static class SyncUidStamp {
        public long uuid;
        public long cuid;
        public long ts;
    }

    public static class QueryStoryProgress {
        public long suuid;
        public long scuid;
        public int sseq;
        public int eseq;
        public long ts;
        public SyncObjStamp[] stamps;
        public int limit;
    }

    public static class QueryStoryComment {
        public long id;
        public int count;
        public long cid;
    }

    public static class ActionStory {
        public long sid;
        public long uid;
        public int action;
    }

    public static class CommentUser {
        public Comment[] comments;
        public User[] users;
    }

    /**
     * Updates carry whole objects, while deletions carry only ids.
     */
    public static class ProgressesDelta {
        public Progress[] updatedPros;
        public long[] deletedPros;
    }

    public static class StoriesDelta {
        public Story[] updatedStories;
        public long[] deletedStories;
        public long[] maySame;
    }

    public static class ClientInfo {
        public long uid;
        public float lat;
        public float lon;
    }

    public static class ImgUploadInfo {
        public String key;
        public String token;
    }

    /**
     * One entry of the imgs and localImgs JSON arrays. The array is handed to ImageGroup.setImages
     * for display.
     */
    public static class DisplayImageInfo {
        public long id;
        public String url;
        public String name;
        public int w;
        public int h;
        public String md5;
        public int size;
    }

}
