/*
 * Pairs a server Resp with the NetReq it answers, for callbacks. The factories build local timeout
 * and error replies with cmd left null.
 */
package com.melbevia.net;

/**
 * 用于打包回复，业务层使用。包含接包和发包的引用
 */
public class NetResp {
    public Resp resp;
    public Cmd cmd;
    public NetReq req;

    public boolean isSuccess(){
        // Local timeout (1000) and error replies carry a non-zero Result, so they count as
        // failures.
        return resp != null && resp.Result == 0;
    }

    public static NetResp getTimeoutResp(NetReq req){
        NetResp resp = new NetResp();
        resp.cmd = null;
        resp.resp = Resp.getTimeoutResp(req);
        resp.req = req;
        return resp;
    }

    public static NetResp getErrorResp(NetReq req,int error,String errorDesc){
        NetResp resp = new NetResp();
        resp.cmd = null;
        resp.resp = Resp.getErrorResp(req,error,errorDesc);
        resp.req = req;
        return resp;
    }

    @Override
    public String toString() {
        return resp.toString();
    }
}
