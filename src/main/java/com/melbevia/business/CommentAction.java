/*
 * Sends requests to create comments and to fetch pages of comments, and merges returned comments
 * into the Story objects held by StoryAction. When a comment is created, the story's comment count
 * goes up and both MyStoryListUpdate and CommentCreate are dispatched. When a page is queried, its
 * comments are appended, its users are passed to UserAction and CommentQuery is dispatched.
 * Failures still dispatch their command name with success false.
 */
package com.melbevia.business;

import com.melbevia.model.Comment;
import com.melbevia.model.Model;
import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

import java.util.Arrays;

public class CommentAction extends BaseAction {
    public static CommentAction getInstance() {
        return SingletonRegistry.getInstance(CommentAction.class);
    }
    public CommentAction() {
    }

    public void createComment(Comment c) {
        c.cuid = UserAction.getInstance().getUserId();
        sendReq(CmdEnum.CommentCreate, c, null);
    }

    public void queryComment(Story story, int count) {
        Model.QueryStoryComment qsc = new Model.QueryStoryComment();
        // cid is the id of the last comment the story already holds, or 0 when none are loaded
        // yet.
        qsc.id = story.sid;
        if(story.comments.size() > 0) {
            Comment last = story.comments.get(story.comments.size() - 1);
            qsc.cid = last.id;
        } else {
            qsc.cid = 0;
        }
        qsc.count = count;
        sendReq(CmdEnum.CommentQuery, qsc, null);
    }
    @Override
    public void onResp(NetReq req, NetResp resp) {
        if(CmdEnum.CommentCreate.equals(req.cmdId)) {
            if(resp.isSuccess()) {
                Comment comment = gson.fromJson(resp.resp.Data, Comment.class);
                // queryById must find the story; a null result would throw on the increment.
                Story story = StoryAction.getInstance().queryById(comment.sid);
                story.cnum ++;
                UiObserverManager.getInstance().dispatchEvent(CmdEnum.MyStoryListUpdate, true, null);
            }
            UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), null);
        } else if(CmdEnum.CommentQuery.equals(req.cmdId)) {
            if(resp.isSuccess()) {
                Model.CommentUser cu = gson.fromJson(resp.resp.Data, Model.CommentUser.class);
                onRecvComment(cu.comments);
                UserAction.getInstance().onUpdateUsers(cu.users);
            }
            UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), null);
        }
    }

    // 需要合并评论
    void onRecvComment(Comment[] cs) {
        if(cs == null || cs.length <= 0) {
            return;
        }
        Story story = StoryAction.getInstance().queryById(cs[0].sid);
        if(story.comments.size() > 0) {
            Comment last = story.comments.get(story.comments.size() - 1);
            // Appends only a page whose first id is below the last held id. Example: with 10, 9, 8
            // held, a page 7, 6 is appended, but a repeated page 8, 7 is dropped whole because 8
            // is not below 8.
            if(cs[0].id < last.id) {
                story.comments.addAll(Arrays.asList(cs));
            }
        } else {
            story.comments.addAll(Arrays.asList(cs));
        }
    }
}
