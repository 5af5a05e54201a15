/*
 * Queues outgoing requests, writes them one at a time through a DUTransfer connection, and matches
 * replies back to them by sequence number. sendReq builds a Cmd with the next seq, serializes
 * busiProto with Gson and queues the request. trySendingOne moves the head of pendingReqs into
 * waitForResps once the transfer accepts it, and onWriteDuFin frees the single sending slot for
 * the next one. Replies, timeouts and errors all reach the request's callback through a UiRun
 * posted on handler. On transfer errors the unanswered requests are pushed back to the queue front
 * and resent, and one checkTimeout runnable, guarded by timeoutHasSet, expires requests whose
 * timeOut has passed.
 */
package com.melbevia.net;

import android.os.Handler;

import com.google.gson.Gson;
import com.melbevia.act.App;
import com.melbevia.business.FlowControlAction;
import com.melbevia.business.UserAction;
import com.melbevia.module.ThreadManager;
import com.melbevia.util.SLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 网络引擎，处理Cmd发送和响应
 * 包含超时和重试等。
 */
public class NetEngine implements IDUCallback {
    final static public String Tag = "NetEngine";
    String serverIp = "app-server.example";
    /**
     * Lazily created singleton; volatile so that the double-checked lock in getInstance publishes
     * a fully built engine.
     */
    static volatile NetEngine sEngine;
    /* 等待发送或者等待重发的请求 */
    List<NetReq> pendingReqs = new LinkedList<NetReq>();
    /* 发送完毕，已经写入内核的请求 */
    HashMap<Integer,NetReq> waitForResps = new HashMap<Integer, NetReq>();
    /**
     * Set to null by onError and rebuilt by trySendingOne on the next attempt.
     */
    DUTransfer duTransfer;
    /**
     * The one request whose write is in progress. While it is non-null, trySendingOne does
     * nothing, so at most one write is outstanding.
     */
    NetReq sending;

    public NetEngine(){
        makeDuTransfer();
        // Seq numbers start at a random value seeded from the clock, and a negative start is
        // negated.
        seq = new Random(System.currentTimeMillis()).nextInt();
        if( seq < 0) seq = -seq;
    }

    int seq;

    public static NetEngine getInstance(){
        if(sEngine == null){
            synchronized (NetEngine.class){
                if(sEngine == null){
                    sEngine = new NetEngine();
                }
            }
        }
        return sEngine;
    }

    /**
     * Drops every queued and awaiting request without calling their callbacks. Removing all
     * handler messages also cancels the pending timeout check (hence the timeoutHasSet reset), any
     * scheduled error retry and any UiRun not yet run.
     */
    public void clearAllPending(){
        synchronized (this){
            handler.removeCallbacksAndMessages(null);
            timeoutHasSet = false;
            waitForResps.clear();
            pendingReqs.clear();
        }
    }

    public void sendReq(NetReq req){
        synchronized (this){
            req.inQueueTs = System.currentTimeMillis();
            // A new request resets the consecutive-failure count, so later errors get the full
            // retry budget again.
            mContinueFail = 0;
            Cmd cmd = new Cmd();
            cmd.CmdId = req.cmdId;
            /* seq最大为正数的max,溢出则重新开始 */
            cmd.Seq = seq++;
            cmd.UserId = UserAction.getInstance().getUserId();
            req.cacheCmd = cmd;
            // A request refused by FlowControlAction is never queued. Its seq is already used, and
            // its callback gets an Error_NOLOGINUSER (1001) reply.
            if(!FlowControlAction.getInstance().canSendCmd(req)){
                SLog.logd(this,"bad req,ignore."+req.toString());
                if(req.callback != null){
                    handler.post(new UiRun(req,NetResp.getErrorResp(req,Resp.Error_NOLOGINUSER,"user problem")));
                }
                return;
            }
            // Once seq++ wraps past Integer.MAX_VALUE it restarts at 0, so later requests keep
            // non-negative seqs.
            if(seq < 0){
                seq = 0;
            }
            cmd.Data = gson.toJson(req.busiProto);
            req.cacheCmd = cmd;
            SLog.logd(this, req.toString() + cmd.Data + " add to queue."
                    + " queue size:" + pendingReqs.size());

            // Queued at the tail, then sent at once if possible; trySendingOne does nothing while
            // another write is in progress.
            pendingReqs.add(req);
            trySendingOne();
            setCheckTimeout();
        }
    }

    void trySendingOne(){
        synchronized (this){
            SLog.logd(Tag,"trySendingOne "+pendingReqs.size());
            // If send returns false, the request stays at the head of pendingReqs and is tried
            // again on the next call.
            if(pendingReqs.size() > 0 && sending == null){
                NetReq next = pendingReqs.get(0);
                if(duTransfer == null) makeDuTransfer();
                Cmd cmd = next.cacheCmd;
                if( duTransfer != null ){
                    if(duTransfer.send(cmd)){
                        SLog.logd(Tag,cmd.CmdId+" seq "+cmd.Seq +" sending ");
                        sending = next;
                        pendingReqs.remove(0);
                        // Registered under its seq as soon as send accepts it, so dispatchResp can
                        // match a reply even before onWriteDuFin runs.
                        waitForResps.put(cmd.Seq,next);
                    }
                }
                setCheckTimeout();
            }

        }
    }

    @Override
    public void onRecvDu(Resp resp) {
        synchronized (this) {
            // Any received reply counts as a working connection and resets the failure count.
            mContinueFail = 0;
            dispatchResp(resp);
        }
    }

    void dispatchResp(Resp resp){
        // Push messages are not replies to requests and are dropped. A seq not in waitForResps,
        // for example one that already timed out, is ignored too.
        if(resp.CmdId.startsWith("push")) return;
        if(waitForResps.containsKey(resp.Seq)){
            NetReq req = waitForResps.remove(resp.Seq);
            NetResp netResp = new NetResp();
            netResp.resp = resp;
            netResp.req = req;

            // Result -1000 logs the user out, and the request's callback is not called.
            if(resp.Result == -1000){
                // 服务端返回seskey过期，需要重新登录
                UserAction.getInstance().logoutAndStartAct();
            }else{
                if(req.callback != null){
                    handler.post(new UiRun(req,netResp));
                }
            }
        }
    }

    /**
     * Carries a request and its reply to handler's looper, so callbacks run outside the engine's
     * lock.
     */
    class UiRun implements Runnable{
        NetReq req;
        NetResp resp;
        public UiRun(NetReq req,NetResp resp){
            this.req = req;
            this.resp = resp;
        }
        @Override
        public void run() {
            SLog.logd(Tag,"dispatch req "+
                req.toString()
                +" resp:"+resp.toString()
                +" dispatch to ui "+System.currentTimeMillis()
            );
            if(req.callback != null){
                req.callback.onResp(req,resp);
            }
        }
    }

    @Override
    public void onWriteDuFin() {
        synchronized (this){
            // The current write has finished, so the sending slot is freed and the next queued
            // request is started.
            SLog.logd(Tag,"seq "+sending.cacheCmd.Seq +" sendFin");
            sending.writeFinTs = System.currentTimeMillis();
            mContinueFail = 0;
            sending = null;
            trySendingOne();
        }
    }

    /**
     * Counts consecutive errors since the last finished write, received reply or new request.
     */
    int mContinueFail = 0;
    int ContinueFailLimit = 5; /* 如果连续出错多次，则不再重连 */
    @Override
    public void onError(Throwable e) {
        synchronized (this){
            sending = null;
            duTransfer = null;
            mContinueFail ++;
            // Up to ContinueFailLimit (5) consecutive errors each schedule a retry 5 s later.
            // removeCallbacks keeps only one retry pending.
            if(mContinueFail <= ContinueFailLimit){
                handler.removeCallbacks(onError);
                handler.postDelayed(onError,5000);
            }else{
                // Giving up: the dead connection's unanswered requests go back to the queue, which
                // the next trySendingOne (network back, a new sendReq) sends.
                reArrange();
            }
        }

    }

    /**
     * The retry requeues unanswered requests, then calls trySendingOne, which rebuilds the nulled
     * duTransfer.
     */
    void onErrorInternal(){
        reArrange();
        trySendingOne();
    }

    Runnable onError = new Runnable() {
        public void run() {
            onErrorInternal();
        }
    };

    Runnable checkTimeout = new Runnable() {
        @Override
        public void run() {
            checkTimeout();
            // The next check is set for the first deadline among the requests still waiting for a
            // reply or queued, so each of them times out.
            synchronized (NetEngine.this){
                timeoutHasSet = false;
                long delay = Long.MAX_VALUE;
                for(NetReq req:waitForResps.values()){
                    delay = Math.min(delay, req.getDelay());
                }
                for(NetReq req:pendingReqs){
                    delay = Math.min(delay, req.getDelay());
                }
                // With both collections empty nothing is scheduled and timeoutHasSet stays false,
                // so the next setCheckTimeout arms the check again.
                if(delay != Long.MAX_VALUE){
                    timeoutHasSet = true;
                    handler.postDelayed(this, delay);
                }
            }
        }
    };
    /**
     * True while a checkTimeout run is posted, which keeps at most one scheduled at a time.
     */
    boolean timeoutHasSet = false;
    /**
     * 最近有一个需要超时检查
     */
    void setCheckTimeout(){
        synchronized (this){
            // Only the sending request or the queue head is measured here. The rescheduling inside
            // checkTimeout then covers the rest.
            if(timeoutHasSet == false){
                if(sending != null){
                    timeoutHasSet = true;
                    handler.postDelayed(checkTimeout,sending.getDelay());
                }else if(pendingReqs.size() > 0){
                    timeoutHasSet = true;
                    handler.postDelayed(checkTimeout,pendingReqs.get(0).getDelay());
                }
            }
        }
    }

    Gson gson = App.sSvrGson;
    void makeDuTransfer(){
        synchronized (this){
            SLog.logd(this,"makeDuTransfer");
            // Connects to port 6666 on serverIp; the engine itself receives the replies, write
            // completions and errors.
            duTransfer = new DUTransfer(serverIp,6666,this);
        }
    }

    /**
     * 将已经发送但没有返回响应的放回发送队列，后面重新发送.
     */
    void  reArrange(){
        synchronized (this){
            SLog.logd(this,"put has send to pending queue "+waitForResps.size());

            List<NetReq> reqs = new ArrayList<NetReq>(waitForResps.values());
            /* 按照时间顺序重排回发送队列的前面 */
            Collections.sort(reqs, new Comparator<NetReq>() {
                @Override
                public int compare(NetReq netReq, NetReq netReq2) {
                    // Sorted newest first, then each is inserted at index 0, which leaves them
                    // oldest first ahead of the existing queue. For example, inQueueTs 100, 300,
                    // 200 sort to 300, 200, 100 and end up as [100, 200, 300, ...old pending].
                    return netReq.inQueueTs == netReq2.inQueueTs ? 0 : netReq.inQueueTs < netReq2.inQueueTs ? 1:-1;
                }
            });

            for(NetReq req:reqs){
                pendingReqs.add(0,req);
            }

            waitForResps.clear();
        }
    }

    /**
     * 检查是否有超时的消息
     */
    void checkTimeout(){
        synchronized (this){
            SLog.logd(this,"checkTimeout.wait resp "+ waitForResps.size()
                + " queue:"+pendingReqs.size());
            Set<Integer> timeOuts = new HashSet<Integer>();
            Iterator< HashMap.Entry<Integer,NetReq>> iter = waitForResps.entrySet().iterator();
            while(iter.hasNext()){
                HashMap.Entry<Integer,NetReq> ent = iter.next();
                NetReq req = ent.getValue();
                // Timeout counts from inQueueTs, so queue time and reply wait share one budget.
                // Matches are collected first because removing from the map during entry iteration
                // would throw ConcurrentModificationException.
                if(System.currentTimeMillis() - req.inQueueTs > req.timeOut){
                    timeOuts.add(ent.getKey());
                }
            }
            for(Integer seq:timeOuts){
                NetReq req = waitForResps.remove(seq);
                if(req.callback != null){
                    handler.post(new UiRun(req,NetResp.getTimeoutResp(req)));
                }
            }

            timeOuts.clear();

            // The queue is swept with the iterator's own remove, so requests that were never sent
            // also time out.
            Iterator<NetReq> queIter = pendingReqs.iterator();
            while(queIter.hasNext()){
                NetReq req = queIter.next();
                if(System.currentTimeMillis() - req.inQueueTs > req.timeOut){
                    queIter.remove();
                    if(req.callback != null){
                        handler.post(new UiRun(req,NetResp.getTimeoutResp(req)));
                    }
                }
            }

        }
    }

    /**
     * Every callback, retry and timeout check runs on the looper that ThreadManager returns as its
     * worker looper.
     */
    Handler handler = new Handler(ThreadManager.getInstance().getWorkerLooper());

}
