/*
 * Wraps the WeChat open SDK for link sharing. getInstance builds the single instance on its first
 * call, creating the IWXAPI and registering it with the app id. shareWebPage packs a URL, title
 * and description into a web page message and sends it to the chosen scene. Only the first
 * caller's context is used; later callers get the stored instance.
 */
package com.melbevia.itermaster.wxapi;

import android.content.Context;

import com.melbevia.demo.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares links to WeChat through its SDK. The app id is the string resource wx_app_id; the API
 * object is registered with it once, on first use.
 */
public class WXShare {
    /**
     * Created lazily under the class lock and kept for the life of the process.
     */
    private static WXShare sInstance;
    IWXAPI mApi;

    WXShare(Context context) {
        String appId = context.getString(R.string.wx_app_id);
        // The application context is passed, not the caller's, so the API holds no reference to an
        // activity.
        mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        mApi.registerApp(appId);
    }

    public static synchronized WXShare getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WXShare(context);
        }
        return sInstance;
    }

    /**
     * Sends a web page message to the timeline (timeline true) or to a chat. Returns false when
     * the SDK refuses it, e.g. when WeChat is not installed.
     */
    public boolean shareWebPage(boolean timeline, String url, String title, String description) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The SDK refuses a title or description over its limits, so long story texts are cut.
        msg.title = cut(title, WXMediaMessage.TITLE_LENGTH_LIMIT);
        msg.description = cut(description, WXMediaMessage.DESCRIPTION_LENGTH_LIMIT);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag only needs to differ per request; two shares in the same millisecond get the
        // same tag.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // The result tells whether the request was handed over to WeChat, not whether the user
        // finished sharing.
        return mApi.sendReq(req);
    }

    static String cut(String s, int max) {
        // Null passes through, and a string within max is returned as it is; otherwise only the
        // first max chars are kept, so cut("abcdef", 4) gives "abcd".
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }
}
