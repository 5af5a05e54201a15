/*
 * Sends like or unlike for a story and applies the answer to the cached copy. Both commands share
 * onLikeResp, which finds the story through StoryAction.queryById and then notifies observers with
 * StoryInfoUpdate.
 */
package com.melbevia.business;

import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

/**
 * Sends like and unlike keyed by story sid. A successful answer carries the story's lnum and liked.
 */
public class LikeAction  extends BaseAction {
    public static LikeAction getInstance() {
        return SingletonRegistry.getInstance(LikeAction.class);
    }

    public void like(Story story) {
        sendReq(LikeLike, story.sid, null);
    }

    public void unlike(Story story) {
        sendReq(LikeUnlike, story.sid, null);
    }


    @Override
    public void onResp(NetReq req, NetResp resp) {
        super.onResp(req, resp);
        if (LikeLike.equals(req.cmdId)) {
            onLikeResp(resp);
        } else if (LikeUnlike.equals(req.cmdId)) {
            onLikeResp(resp);
        }
    }

    void onLikeResp(NetResp resp) {
        // A failed reply updates nothing and sends no event.
        if (!resp.isSuccess()) return;
        Story info = gson.fromJson(resp.resp.Data, Story.class);
        Story story = StoryAction.getInstance().queryById(info.sid);
        // A story missing from the cache is skipped, but the event below still goes out.
        if (story != null) {
            story.lnum = info.lnum;
            story.liked = info.liked;
        }
        UiObserverManager.getInstance().dispatchEvent(StoryInfoUpdate, true, null);
    }
}
