/*
 * Holds one outgoing command; DUTransfer copies it, sends UserId, CmdId and Seq as a JSON head,
 * and ships Data separately as the payload.
 */
package com.melbevia.net;

public class Cmd {
	public long UserId;
	public String CmdId;
	public int Seq;
	public String Data;
	/**
	 * Data is left out so log lines stay short.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(" cmd:"+CmdId);
		sb.append(" seq:"+Seq);
		sb.append(" UserId:"+UserId);
		return sb.toString();
	}
	public Cmd(){
		
	}
	public Cmd(Cmd copy){
		if(copy!=null){
			this.CmdId = copy.CmdId;
			this.Seq = copy.Seq;
			this.UserId = copy.UserId;
			this.Data = copy.Data;
		}
	}
}
