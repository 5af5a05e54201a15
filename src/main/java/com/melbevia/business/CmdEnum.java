/*
 * Names shared by network commands and UI events. Command strings are set as the NetReq cmdId in
 * sendReq, and responses are dispatched through UiObserverManager under that same name, which
 * onEvent handlers compare with equals. Values must stay distinct, or one event would reach the
 * other's handlers. The local event block holds names dispatched inside the app, such as
 * MyStoryListUpdate after a comment is created.
 */
package com.melbevia.business;

public interface CmdEnum {
    String NetworkChange = "local.netchange";
    String LocationUpdate = "location.update";


    //common
    String Logout = "logout";
    String FinishActivity = "activity.finish";

    //user
    String UserRegister = "user.register";
    String UserUpdateInfo = "user.updateinfo";
    String UserLogin = "user.login";
    String UserClient = "user.client";
    String UserGetCode = "user.getcode"; //获取验证码

    String UserResetPass = "user.resetpass";  //修改密码
    String UserQuery = "user.query"; //查询用户


    // story
    String StoryCreateOrUpdate = "story.cu"; // create or update story
    String StoryDel = "story.del";
    String StoryQueryMy = "story.querymy";
    String StoryQueryFollow = "story.queryfollow";
    String StoryQueryBySid = "story.querybysid";
    String StoryQueryPop = "story.querypop"; //查询流行故事
    String StoryQuerySame = "story.querysame";
    String StoryQueryNear = "story.querynear";
    String StoryQueryOfficial = "story.queryofficial";
    String StoryFollow = "story.follow";
    String StoryArchive = "story.archive";

    String StoryQueryProgress = "story.queryprogress";

    String LikeLike = "like.like";
    String LikeUnlike = "like.unlike";
    String ProgressCreateOrUpdate = "progress.cu"; // create or update progress
    String ProgressDel = "progress.del";
    String CommentCreate = "comment.create"; //评论
    String CommentQuery = "comment.query";


    //local event
    String MyStoryListUpdate = "story.mylistupdate"; // 本地更新，需要重新获取
    String ImgUploadReq = "images.requpload";
    String StoryInfoUpdate = "story.storyInfoUpdate"; // story的此处信息变更
    String ProgressListUpdate = "progress.listupdate";

}
