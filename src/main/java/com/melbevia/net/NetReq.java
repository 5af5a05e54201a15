/*
 * Holds one request's command id, payload, callback and timing as it moves through NetEngine,
 * which fills in cacheCmd and inQueueTs when it queues the request.
 */
package com.melbevia.net;

/**
 * 网络框架的基础服务对象
 * 打包封装的请求对象，在网络通信队列中流通。
 * 超时，重试机制以及回调给业务层的闭包
 */
public class NetReq {
    public static final long DefaultTimeout = 90000L;

    public INetCallback callback;
    public String cmdId;
    public Object busiProto;
    public Object busiData;

    byte[] cachingData;
    public long timeOut = DefaultTimeout;

    /* 流通过程中的时间消耗 */
    public long inQueueTs;//入队时间
    public long writeFinTs;// 看是否发送很慢

    /**
     * 返回这个req的剩余超时
     */
    public long getDelay(){
        // Negative once expired. For example, timeOut 90000 with inQueueTs 30000 ms ago gives
        // 60000.
        return timeOut - (System.currentTimeMillis() - inQueueTs);
    }

    Cmd cacheCmd;
    @Override
    public String toString() {
        StringBuilder build = new StringBuilder();
        if(cacheCmd != null){
            build.append("cmd:"+cacheCmd.toString());
        }
        build.append(" queue:");
        build.append(inQueueTs);
        return build.toString();
    }

}
