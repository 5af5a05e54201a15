/*
 * Holds a user row stored in the "user" table, unique by id. It also serves as an image upload
 * target: the uploader reads the current head value through getPreparedImgs, writes the uploaded
 * result back through onImgPrepared, and uploads the single pending imgInfo. head holds a JSON
 * array of image infos, and getHeadPath shows its first entry.
 */
package com.melbevia.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.melbevia.business.ImageUploader;
import com.melbevia.db.orm.DBObjBase;
import com.melbevia.db.orm.dsl.Table;
import com.melbevia.db.orm.dsl.Unique;
import com.melbevia.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

@Table(name = "user")
public class User extends DBObjBase implements ImageUploader.IImageUploadAble{
    /**
     * Transient, so it stays out of Gson JSON; it holds only the image waiting to be uploaded.
     */
    public transient Model.DisplayImageInfo imgInfo;
	@Unique	public long id;
	public String phone;
	public String head;
	public String nick;
	public String passmd5;
	public long ts;
	public User(){
		
	}
	/**
	 * Copies every field except ts and imgInfo; a null argument gives an empty user.
	 */
	public User(User u){
		if(u!=null){
			this.id = u.id;
			this.phone = u.phone;
			this.head = u.head;
			this.nick = u.nick;
			this.passmd5 = u.passmd5;
		}
		
	}
	/**
	 * Parses head as a JSON array of image infos. With two entries, the display URL of the first
	 * is returned; malformed JSON, an empty array or a null head all give null.
	 */
	public String getHeadPath(){
        Gson gson = new Gson();
        Model.DisplayImageInfo[] pimgs = null;
        if(this.head!=null){
            try{
                pimgs = gson.fromJson(this.head, Model.DisplayImageInfo[].class);
            }catch(Exception e){
                pimgs = new Model.DisplayImageInfo[0];
                e.printStackTrace();
            }
            if(pimgs!=null&&pimgs.length>0){
                return ViewUtil.getDisplayUrl(pimgs[0]);
            }
        }
        return null;
    }
	
	@Override
	public boolean equals(Object o) {
		if(this==o){
			return true;
		}else{
			if(o instanceof User){
				User that = (User)o;
				// ts and imgInfo do not take part in equality.
				return this.id == that.id && TextUtils.equals(this.phone, that.phone)
						&& TextUtils.equals(this.passmd5, that.passmd5) && TextUtils.equals(this.head, that.head)&& TextUtils.equals(this.nick, that.nick);
			}
		}
		return false;
	}
	@Override
	public long getCv() {
		return 0;
	}
	@Override
	public String getPreparedImgs() {
		return this.head;
	}
	@Override
	public void onImgPrepared(String imgs) {
		this.head = imgs;
	}
	@Override
	public List<Model.DisplayImageInfo> getUploadImageInfos() {
		// The list always has exactly one element, even when imgInfo is null.
		List<Model.DisplayImageInfo> imgs = new ArrayList<Model.DisplayImageInfo>(1);
		imgs.add(this.imgInfo);
		return imgs;
	}
}
