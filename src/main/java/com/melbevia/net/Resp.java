/*
 * Carries a server reply with Result as its status code, and builds the locally made timeout and
 * error replies that NetEngine hands to callbacks.
 */
package com.melbevia.net;

/**
 * 和服务器交互使用的数据结构
 */
public class Resp {
    /**
     * Local codes: 1000 marks a request that timed out, and 1001 marks one that flow control
     * refused.
     */
    public static final int Error_Timeout = 1000;
    public static final int Error_NOLOGINUSER = 1001;
    public String CmdId;
    public int Result;
    public String Err;
    public int Seq;
    public String Data;
    public long UserId;

    public static Resp getTimeoutResp(NetReq req){
        return getErrorResp(req,Error_Timeout,"timeout");
    }

    public static Resp getErrorResp(NetReq req,int error,String errorDesc){
        // Local replies copy only cmdId; Seq and UserId stay 0 and Data is empty.
        Resp resp = new Resp();
        resp.CmdId = req.cmdId;
        resp.Result = error;
        resp.Err = errorDesc;
        resp.Data = "";
        return resp;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" cmd:");
        builder.append(CmdId);
        builder.append(" seq:");
        builder.append(Seq);
        builder.append(" UserId:");
        builder.append(UserId);
        builder.append(" ret:");
        builder.append(Result);
        builder.append(" error:");
        builder.append(Err);
        return builder.toString();
    }
}
