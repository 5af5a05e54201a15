/*
 * Receives DUTransfer events, all called on its network thread.
 */
package com.melbevia.net;

public interface IDUCallback {
	public void onWriteDuFin();
	public void onError(Throwable e);
	public void onRecvDu(Resp resp);
}
