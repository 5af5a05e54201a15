/*
 * Base for the business action singletons. sendReq wraps a command id, request payload and extra
 * data in a NetReq whose callback is this object, so NetEngine responses come back to the
 * subclass's onResp override. It also offers worker-thread helpers and the current user's
 * database. Implementing Model and CmdEnum lets subclasses use their nested types and command
 * names unqualified.
 */
package com.melbevia.business;

import com.google.gson.Gson;
import com.melbevia.act.App;
import com.melbevia.db.orm.DBInterface;
import com.melbevia.model.Model;
import com.melbevia.module.ThreadManager;
import com.melbevia.net.INetCallback;
import com.melbevia.net.NetEngine;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.util.SLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BaseAction implements INetCallback, Model, CmdEnum{
    Gson gson = App.sGson;
    App app = App.getApp();
    Lock mLock = new ReentrantLock();
    void sendReq(String cmdId, Object busiProto, Object busiData) {
        NetReq req = new NetReq();
        req.cmdId = cmdId;
        req.busiProto = busiProto;
        req.busiData = busiData;
        req.callback = this;
        NetEngine.getInstance().sendReq(req);
    }
    /**
     * The default ignores responses; subclasses that send requests override it.
     */
    public void onResp(NetReq req, NetResp resp) {}

    public void logd(String log){
        SLog.logd(this, log);
    }

    void runOnWorker(Runnable runnable) {
        ThreadManager.getInstance().runOnWorkerThread(runnable, 0);
    }

    void runOnWorker(Runnable runnable, long delayMills) {
        ThreadManager.getInstance().runOnWorkerThread(runnable, delayMills);
    }

    boolean isOnWorker() {
        return Thread.currentThread().getId() ==
                ThreadManager.getInstance().getWorkerLooper().getThread().getId();
    }

    public DBInterface getDB() {
        return UserAction.getInstance().getDBContext().getDbInterface();
    }
}
