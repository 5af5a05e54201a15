/*
 * Keeps a synced record in two forms: the JSON text in body (plus offlineStr) that the ORM and
 * server see, and the parsed bodyObj that the app uses. preSave serializes bodyObj back into those
 * strings, while afterLoad and fromServer rebuild bodyObj from them, so the two forms agree at
 * every database or network boundary. A non-empty cmd marks a change still pending, and state and
 * error track its progress. A conflicting copy can be held as JSON in conflictObjStr and rebuilt
 * lazily. getAddr and parseAddr convert the (cuid, uuid) pair to and from a hex AES token.
 */
package com.melbevia.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melbevia.act.App;
import com.melbevia.business.SecurityAction;
import com.melbevia.business.UserAction;
import com.melbevia.db.orm.DBObj;
import com.melbevia.db.orm.DBObjBase;
import com.melbevia.db.orm.dsl.ForceDB;
import com.melbevia.frag.ProgressViewHolder;
import com.melbevia.frag.StoryHolder;
import com.melbevia.util.Aes;
import com.melbevia.util.Util;

public class SyncableObj extends DBObjBase implements
		DBObj {
    /**
     * Shared Gson used by saveBody and parseBody; getConflictObj builds its own instance instead.
     */
    static Gson gson = App.sGson;

    public long sid;
    
    public long cuid;
    @ForceDB
	public transient String cmd;
    public long uuid;
    public long cv;
    public long ts;
    public long createTime;
    /**
     * Starts at Integer.MAX_VALUE until a real sequence number is assigned.
     */
    public int seq = Integer.MAX_VALUE;
    
    public int rm = 0;
    @ForceDB
    public transient int state = Model.State_Idle;
    @ForceDB
    public transient int error = 0;
    
    public transient boolean isNetFree = true;
    public transient int gapSeq = -1;
    
    public int ot = Model.Type_ImageText;
    
    public String body;
    
    public LocalKey getKey(){
    	return new LocalKey(this.cuid, this.uuid);
    }
    
    public boolean isSynced() {
        // Null and empty cmd are treated alike as synced.
        return TextUtils.isEmpty(cmd);
    }

    public boolean isSyncError() {
        return state == Model.State_Error;
    }
    
    public boolean isSystem(){
        return this.cuid<100000L;
    }

    public transient SyncableObj conflictObj;
    @ForceDB
    public transient String conflictObjStr;
    /**
     * The result is cached after the first call. It is deserialized into the runtime class so
     * subclass fields survive, and it is parsed with force so its bodyObj is ready; it returns
     * null when neither the cache nor the string is set.
     */
    public SyncableObj getConflictObj() {
        if (conflictObj != null) {
            return conflictObj;
        }
        if (!TextUtils.isEmpty(conflictObjStr)) {
            Gson gson = new Gson();
            conflictObj = gson.fromJson(conflictObjStr, this.getClass());
            conflictObj.parseBody(true);
        }
        return conflictObj;
    }

    public String getState() {
        StringBuilder sb = new StringBuilder();
        sb.append(" sid:" + this.sid);
        sb.append(" cmd:" + this.cmd);
        sb.append(" uuid:" + this.uuid);
        sb.append(" cv:" + this.cv);
        sb.append(" ts:" + this.ts);
        sb.append(" free:" + this.isNetFree);
        // StateDesc is indexed by state - 1, so state values are expected to start at 1.
        sb.append(" state:" + Model.StateDesc[this.state - 1]);
        return sb.toString();
    }

    /**
     * Only saveBody sets this to true; after that, non-forced saveBody and parseBody calls do
     * nothing.
     */
    private transient boolean bodySynced = false;
	public void saveBody(boolean force){
		if(force||!this.bodySynced){
	    	if(this.bodyObj!=null){
				// body is rebuilt as the JSON of bodyObj, and offlineStr comes from the body
				// object's own offline data.
				this.body = gson.toJson(bodyObj);
				this.offlineStr = this.bodyObj.saveOfflineData();
	    	}else{
	    		
	    		// Without a bodyObj, both strings are cleared so stale content is not stored.
	    		this.body = "";
	    		this.offlineStr = "";
	    	}
	    	this.bodySynced = true;
		}
	}

	public void parseBody(boolean force) {
		if(force||!this.bodySynced){
	    	// Only the Type_ImageText type is parsed here; for other ot values, bodyObj is left as
	    	// it was before offline data is applied.
	    	if(this.ot==Model.Type_ImageText){
	    		 if(!TextUtils.isEmpty(this.body)){
	    	            try{
	    	            	this.bodyObj = gson.fromJson(this.body, ImageTextBody.class);
	    					this.bodyObj.container = this;
	    	            }catch(JsonSyntaxException jse){
		    	            jse.printStackTrace();
		    	            this.bodyObj = new ImageTextBody();
		    	            this.bodyObj.container = this;
		            }
	    	    }else{
	    	    	this.bodyObj = new ImageTextBody();
	    	    	this.bodyObj.container = this;
	    	    }
	    	}
	    	this.bodyObj.parseOfflineData(this.offlineStr);
		}
	}

	protected void createBody() {
		if(this.ot==Model.Type_ImageText){
			this.bodyObj = new ImageTextBody();
			this.bodyObj.container = this;
		}
	}
    public transient BodyObj bodyObj;
	@ForceDB
    public transient String offlineStr;

	@Override
	public void preSave() {
		// Forced, so the stored body always reflects the current bodyObj even if it was saved
		// before.
		this.saveBody(true);
	}
	@Override
	public void afterLoad() {
		this.parseBody(true);
	}
	public void fromServer() {
		this.parseBody(true);
	}
	public ImageTextBody getImageText(){
		// Returns null unless the type is image-text and the body has been parsed or created.
		if(this.ot==Model.Type_ImageText&&this.bodyObj!=null)
			return (ImageTextBody) this.bodyObj;
		return null;
	}
	public int getViewType(){
		// Needs bodyObj to be set first by parseBody or createBody.
		return this.bodyObj.getViewType();
	}
	/**
	 * Story and Progress build and bind their own holders; the base has none.
	 */
	public RecyclerView.ViewHolder createViewHoler(Context ctx, ViewGroup parent){
		return null;
	}
	public RecyclerView.ViewHolder createViewHolder(Context ctx, ViewGroup parent){
		return null;
	}
	public void bindViewHolder(Context ctx, StoryHolder viewHolder){
	}
	public void bindViewHolder(Context ctx, ProgressViewHolder viewHolder){
	}
	public Model.DisplayImageInfo[] getPImages(){
		return null;
	}
	public boolean isMine(){
		// Compares the owner id with the currently signed-in user id.
		return this.cuid == UserAction.getInstance().getUserId();
	}
	public String getAddr(){
		// Encrypts the text "cuid:uuid" with the URL key and hex-encodes it; for example, cuid 5
		// and uuid 7 encrypt "5:7". Any failure is printed and the method returns null.
		String ret = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(this.cuid);
			sb.append(":");
			sb.append(this.uuid);
			ret=Util.bytesToHex(Aes.encrypt(sb.toString().getBytes(), SecurityAction.getInstance().getUrlKey()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public static String parseAddr(String enc){
		// Reverses getAddr and gives back the decrypted text; empty input or any decode or decrypt
		// failure yields null.
		String ret = null;
		if(TextUtils.isEmpty(enc)){
			
		}else{
			try {
	            ret = new String(Aes.decrypt(Util.hexStringToByteArray(enc),0,SecurityAction.getInstance().getUrlKey()),"utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
