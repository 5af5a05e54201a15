/*
 * Single callback receiving a NetReq together with its NetResp.
 */
package com.melbevia.net;

public interface INetCallback {
	public void onResp(NetReq req, NetResp resp);
}
