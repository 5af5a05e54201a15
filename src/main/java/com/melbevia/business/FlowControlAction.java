/*
 * Decides whether a request may go out. A fully logged-in user may send anything. Otherwise only
 * the commands in cmdNoLimitSet pass, plus progress queries for stories whose scuid is not the
 * local user id.
 */
package com.melbevia.business;

import com.melbevia.model.Model;
import com.melbevia.net.NetReq;

import java.util.HashSet;
import java.util.Set;

public class FlowControlAction extends BaseAction implements CmdEnum {
    Set<String> cmdNoLimitSet = new HashSet<String>();
    public static FlowControlAction getInstance() {
        return SingletonRegistry.getInstance(FlowControlAction.class);
    }

    /**
     * These are the commands allowed before a full login: three story list queries plus login,
     * registration, code, password reset and user query.
     */
    private FlowControlAction() {
        cmdNoLimitSet.add(CmdEnum.StoryQueryPop);
        cmdNoLimitSet.add(CmdEnum.StoryQuerySame);
        cmdNoLimitSet.add(CmdEnum.StoryQueryOfficial);
        cmdNoLimitSet.add(CmdEnum.UserLogin);
        cmdNoLimitSet.add(CmdEnum.UserRegister);
        cmdNoLimitSet.add(CmdEnum.UserGetCode);
        cmdNoLimitSet.add(CmdEnum.UserResetPass);
        cmdNoLimitSet.add(CmdEnum.UserQuery);
    }

    /**
     * 没有登陆不允许和其他用户同步数据
     */
    public boolean canSync() {
        return UserAction.getInstance().isReallyLogin();
    }

    public boolean canSendCmd(NetReq req) {
        if(UserAction.getInstance().isReallyLogin()) {
            return true;
        }
        if(cmdNoLimitSet.contains(req.cmdId)) {
            return true;
        }
        if(CmdEnum.StoryQueryProgress.equals(req.cmdId)) {
            // The cast requires StoryQueryProgress requests to carry a Model.QueryStoryProgress
            // payload.
            Model.QueryStoryProgress qsp = (Model.QueryStoryProgress)req.busiProto;
            if(qsp.scuid != UserAction.getInstance().getLocalUserId()){
                return true;
            }
        }
        return false;
    }
}
