package com.melbevia.business;

import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;

/**
 * Sends like and unlike keyed by story sid. Responses only reach BaseAction.onResp.
 */
public class LikeAction  extends BaseAction {
    public static LikeAction getInstance() {
        return (LikeAction) SingletonRegistry.getInstance(LikeAction.class);
    }

    public void like(Story story) {
        sendReq("like.like", story.sid, null);
    }

    public void unlike(Story story) {
        sendReq("like.unlike", story.sid, null);
    }


    @Override
    public void onResp(NetReq req, NetResp resp) {
        super.onResp(req, resp);
        if ("like.like".equals(req.cmdId)) {
        } else if ("like.unlike".equals(req.cmdId)) {
        }
    }
}
