/*
 * Manages the signed-in account as a single shared instance. It builds the register, login, reset,
 * code, profile and user-lookup requests and sends them through the inherited sendReq. onResp
 * handles each reply and then dispatches a UI event under the same command id. All session state
 * (current user, session info, key bytes, per-user DBContext and a cache of other users) is
 * replaced as a whole by switchToNewUser, which every login, register, reset, logout and restore
 * path goes through. A built-in guest user lets the app run without an account, and when a real
 * account replaces it, migarateDb copies the guest's stories and progress into the new account's
 * database.
 */
package com.melbevia.business;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.melbevia.act.App;
import com.melbevia.act.account.LoginActivity;
import com.melbevia.alarm.AlarmMgr;
import com.melbevia.db.orm.DBContext;
import com.melbevia.model.Model;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.model.User;
import com.melbevia.net.NetEngine;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.Aes;
import com.melbevia.util.SLog;
import com.melbevia.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserAction extends BaseAction implements ImageUploader.IImageCallback
{
	/**
	 * Per-user database, recreated for the current user's id in onUserReadyInit and set to null by
	 * clear; it stays null until a user has been switched in.
	 */
	DBContext mDbContext;
	/**
	 * Bytes decoded from the hex session string si.sk in switchToNewUser and returned by getSk.
	 */
	byte[] sk;
	
	/**
	 * Written as JSON under "user_account" by saveLoginUser; whether its user is null decides if
	 * that entry is written or removed.
	 */
	private Model.SessionInfo si; 
	private User user;
	
	/**
	 * Holds the current user plus users fetched by queryUsers. A ConcurrentHashMap rejects null
	 * keys and values, so every user put here must be non-null.
	 */
	Map<Long, User> mUsers = new ConcurrentHashMap<Long, User>();
	
	/**
	 * Guest id: isReallyLogin and migarateDb compare against it, and loadLoginUser accepts a saved
	 * guest session even without a session key.
	 */
	long LOCALID = 1;
	User localUser = new User();
	private UserAction()
	{
		localUser.id = LOCALID;
		localUser.nick = "guest";
		localUser.phone = "";
		localUser.head = "[]";
		localUser.passmd5 = "";
	}
	private static UserAction sIns;
	/**
	 * Lazily creates the single instance; the second null check inside the lock keeps two threads
	 * that both saw null from each creating one.
	 */
	public static UserAction getInstance() 
	{  
        if(sIns == null)
        {  
            synchronized(NetEngine.class)
            {  
                if(sIns == null)
                {  
                	sIns = new UserAction();  
                }  
            }  
        }  
        return sIns;  
    }
	
	public long getLocalUserId()
	{
		return LOCALID;
	}
	
	/**
	 * The code and user go out as JSON encrypted under a fresh random 16-byte key, which is sent
	 * hex-encoded beside it. u rides along as busiData so onUserRegisterResp can decrypt the reply
	 * with u.passmd5.
	 */
	public void registerUser(User u, String code)
	{
		Model.EncodeDU ed = new Model.EncodeDU();
		ed.key = Util.bytesToHex(SecurityAction.getInstance().getRandomKey(16));
		
		
		Model.RegiseterBody body = new Model.RegiseterBody();
		body.code = code;
		body.user = u;		
		
		ed.enc = Aes.encrypt(gson.toJson(body), ed.key);
		sendReq(UserRegister, ed, u);		
	}
	
	/**
	 * The pass value is the AES key for the identity JSON, while phone is also set outside the
	 * encrypted part. iden is kept as busiData so onUserLoginResp can decrypt the reply with the
	 * same pass.
	 */
	public void login(String phone, String pass)
	{
		Model.UserIdenty iden = new Model.UserIdenty();
		iden.passmd5 = pass;
		iden.phone = phone;		
		Model.LoginReq req = new Model.LoginReq();
		req.phone = phone;
		String json = gson.toJson(iden);
		req.enc = Aes.encrypt(json, pass);
		sendReq(UserLogin, req, iden);
	}
	
	/**
	 * Same encoding as registerUser under another command; a successful reply is handled like
	 * registration through onResetPass.
	 */
	public void resetPass(User u, String code)
	{
		Model.EncodeDU ed = new Model.EncodeDU();
		ed.key = Util.bytesToHex(SecurityAction.getInstance().getRandomKey(16));
		
		
		Model.RegiseterBody body = new Model.RegiseterBody();
		body.code = code;
		body.user = u;		
		
		ed.enc = Aes.encrypt(gson.toJson(body), ed.key);
		sendReq(UserResetPass, ed, u);			
	}
	
	
	/**
	 * Reports the current user id with the last known latitude and longitude, narrowed to float.
	 */
	public void sendUserClient()
	{	
		Model.ClientInfo info = new Model.ClientInfo();
		info.uid = this.getUserId();
		Location loc = App.getApp().getLastLocation();
		info.lat = (float) loc.getLatitude();
		info.lon = (float) loc.getLongitude();
		
		sendReq(UserClient, info, null);
	}
		
	public DBContext getDBContext()
	{
		return mDbContext;
	}
	
	
	/**
	 * With no user it does nothing. The DB is opened before loadUsers because loadUsers reads the
	 * cached users from it.
	 */
	void onUserReadyInit()
	{
		if(this.user == null)
			return;
		mDbContext = new DBContext(App.getApp(), this.user.id);
		
		UserAction.getInstance().loadUsers();
		StoryAction.getInstance();
		AlarmMgr.getInstance().updateAlarm();
		
	}
		
	/**
	 * u must be a copy such as cloneUser returns, since it is compared with the current user;
	 * passing the live object throws. If the image info changed, images upload first and onResult
	 * sends the update. An unchanged user reports success with no request, and null is ignored.
	 */
	public void updateInfo(User u)
	{
		if(u != null)
		{
			if(u == user)
				throw new RuntimeException("更新用户信息时，user需要clone");
			
			if(u.imgInfo != null && !u.imgInfo.equals(user.imgInfo))
			{
				ImageUploader uploader = new ImageUploader(u, this);
				uploader.uploadImages();				
			}
			else
			{
				if(u.equals(user))
				{
					UiObserverManager.getInstance().dispatchEvent(UserUpdateInfo, true, null);
				}
				else
				{
					sendReq(UserUpdateInfo, u, null);
				}
			}
		}
	}
	
	/**
	 * Creator ids collapse in the set, so three stories by two creators query two ids.
	 */
	public void queryStoryUsers(Story[] storys)
	{
		if(storys != null && storys.length > 0)
		{
			Set<Long> uids = new HashSet<Long>();
			for(Story s : storys)
			{
				uids.add(s.cuid);
			}
			queryUsers(uids);
		}
	}
	
	/**
	 * A null or empty set sends nothing; otherwise the ids are copied into a primitive array in
	 * the set's iteration order.
	 */
	public void queryUsers(Set<Long> uids)
	{
		if(uids != null && uids.size() != 0)
		{
			long[] _uids = new long[uids.size()];
			int i = 0;
			for(long uid : uids)
			{
				_uids[i++] = uid;
			}
			sendReq(UserQuery, _uids, null);			
		}
	}
	
	public User getUser(long userId)
	{
		return mUsers.get(userId);
	}
	
	/**
	 * On upload failure no request is sent, and observers get a failed UserUpdateInfo event at
	 * once.
	 */
	@Override
	public void onResult(ImageUploader.IImageUploadAble obj, boolean ok, int[] uploadRet, ImageUploader uploader) 
	{
		if(ok)
		{
			User u = (User)obj;
			sendReq(UserUpdateInfo, u, null);			
		}
		else
		{
			UiObserverManager.getInstance().dispatchEvent(UserUpdateInfo, false, null);
		}
	}
	
	/**
	 * Routes by command id. Each branch changes state only on success but always dispatches the
	 * event with the success flag, so observers hear failures too. Register, login, get-code and
	 * reset pass the response itself.
	 */
	@Override
	public void onResp(NetReq req, NetResp resp) 
	{
		if(UserRegister.equals(req.cmdId))
		{	
			Log.d("userAction", req.cmdId + " result:" + resp.resp.Result + " " + resp.resp.Err);
			
			if(resp.isSuccess())
				onUserRegisterResp(req, resp);
			
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), new Object[]{resp});
		}
		else if(UserLogin.equals(req.cmdId))
		{
			Log.d("userAction", req.cmdId + " result:" + resp.resp.Result + " " + resp.resp.Err + " " + resp.resp.Data);
			
			if(resp.isSuccess())				
				onUserLoginResp(req, resp);
				
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), new Object[]{resp});
		}
		else if(UserUpdateInfo.equals(req.cmdId))
		{
			if(resp.isSuccess())
			{
				User u = gson.fromJson(resp.resp.Data, User.class);
				onUserUpdateInfoResp(u);
			}
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), null);
		}
		else if(UserClient.equals(req.cmdId))
		{
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), null);			
		}
		else if(UserQuery.equals(req.cmdId))
		{
			if(resp.isSuccess())
			{
				User[] users = gson.fromJson(resp.resp.Data, User[].class);
				onUpdateUsers(users);
			}
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), null);						
		}
		else if(UserGetCode.equals(req.cmdId))
		{
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), new Object[]{resp});	
		}
		else if(UserResetPass.equals(req.cmdId))
		{
			if(resp.isSuccess())
			{
				onResetPass(req, resp);
			}
			
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), new Object[]{resp});
		}
	}
	
	/**
	 * The reply data is encrypted with the same pass used in login; once decrypted, it becomes the
	 * new session.
	 */
	private void onUserLoginResp(NetReq req, NetResp resp)
	{
		Model.UserIdenty iden = (Model.UserIdenty) req.busiData;
		
		String json = resp.resp.Data;
		json = Aes.decrypt(json, iden.passmd5);
		Model.SessionInfo si = gson.fromJson(json, Model.SessionInfo.class);
		switchToNewUser(si);
	}
	
	/**
	 * Also serves reset replies, whose busiData is likewise the User sent.
	 */
	private void onUserRegisterResp(NetReq req, NetResp resp)
	{
		User u = (User) req.busiData;
		
		String json = resp.resp.Data;
		json = Aes.decrypt(json, u.passmd5);
		
		Model.SessionInfo si = gson.fromJson(json, Model.SessionInfo.class);
		switchToNewUser(si);
	}
	
	
	private void onResetPass(NetReq req, NetResp resp)
	{
		this.onUserRegisterResp(req, resp);
	}	
	
	
	/**
	 * True for the guest as well; isReallyLogin excludes the guest id.
	 */
	public boolean isLogin()
	{
		return this.user != null;
	}
	
	public boolean isReallyLogin()
	{
		return this.user != null && this.user.id != localUser.id;
	}
	
	public User getLoginUser()
	{
		return this.user;
	}
	
	/**
	 * Gives the copy updateInfo requires, since it rejects the live instance.
	 */
	public User cloneUser()
	{
		return new User(this.user);
	}
	
	
	/**
	 * 0 when nobody is switched in.
	 */
	public long getUserId()
	{
		return this.user == null ? 0 : this.user.id;
	}
	
	
	/**
	 * Restores the saved session without writing it back. It is accepted only with a positive id,
	 * no active user, and either a session key or the guest id.
	 */
	public void loadLoginUser()
	{
		long time1 = System.currentTimeMillis();
		
		String json = SecurityAction.getInstance().loadLocalInfoEncrypt("user_account");
		SLog.logd(this, "loadLoginUser cost " + (System.currentTimeMillis() - time1));
		if(!TextUtils.isEmpty(json))
		{
			Model.SessionInfo si = gson.fromJson(json, Model.SessionInfo.class);
			if(si != null && si.user.id > 0 && user == null && (!TextUtils.isEmpty(si.sk) || si.user.id == LOCALID))
			{
				switchToNewUser(si, false);
			}
		}
	}
	
	/**
	 * A random session key is made for the guest so switchToNewUser has a hex string to decode;
	 * this session is saved.
	 */
	public void useLocalUser()
	{
		this.user = this.localUser;
		this.si = new Model.SessionInfo();
		si.user = user;
		si.sk = Util.bytesToHex(SecurityAction.getInstance().getRandomKey(16));
		switchToNewUser(si, true);
	}
	
	/**
	 * After logout the session is an empty SessionInfo with no user, so the saved entry is removed
	 * instead of written.
	 */
	void saveLoginUser()
	{
		long time1 = System.currentTimeMillis();
		if(this.si.user != null)
		{
			String json = gson.toJson(this.si);
			SecurityAction.getInstance().saveLocalInfoEncrypt("user_account",json);
		}
		else
		{
			app.getSp().edit().remove("user_account").commit();			
		}
		SLog.logd(this, "saveLoginUser cost " + (System.currentTimeMillis() - time1));		
	}
	
	
	
	public void loadUsers()
	{
		List<User> us = getDB().listAll("", User.class);
		if(us != null)
		{
			for(User u : us)
			{
				mUsers.put(u.id, u);
			}
		}
	}
	
	/**
	 * Stores every cached user except the current one, who is kept in the saved session instead.
	 */
	void saveUsers()
	{
		List<User> us = new ArrayList<User>(mUsers.size());
		for(Map.Entry<Long, User> en : mUsers.entrySet())
		{
			long id = en.getKey();
			User u = en.getValue();
			if(id != this.user.id)
			{
				us.add(u);
			}
		}
		getDB().saveInTx("", us);
	}
	
	
	/**
	 * The current user is skipped so a lookup reply never replaces the logged-in user held in the
	 * cache.
	 */
	public void onUpdateUsers(User[] users)
	{
		if(users != null && users.length > 0)
		{			
			for(User u : users)
			{
				if(u.id == this.user.id)
					continue;			
				else				
					mUsers.put(u.id, u);
			}
			
			saveUsers();
		}		
	}	
	
	
	/**
	 * Switching to an empty session clears all state and removes the saved entry, so isLogin is
	 * false afterwards.
	 */
	public void logout()
	{
		switchToNewUser(new Model.SessionInfo());
		UiObserverManager.getInstance().dispatchEvent(Logout, true, null);
	}
	
	public void logoutAndStartAct()
	{		
		logout();
		
		Intent intent = new Intent(app, LoginActivity.class);
        // Starts a new task and clears the existing one, as the app context is used instead of an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    app.startActivity(intent); 
	    
	}
	
	void clear()
	{
		this.mUsers.clear();
		this.user = null;
		this.mDbContext = null;
	}
	
	void switchToNewUser(Model.SessionInfo si)
	{
		switchToNewUser(si, true);
	}
	
	/**
	 * oldUser is captured before clear so migarateDb can still see it. Pending network requests
	 * and every registered singleton are cleared before the new session is installed. Saving comes
	 * before onUserReadyInit, which opens the new user's DB that migration writes into.
	 */
	void switchToNewUser(Model.SessionInfo si, boolean saveToLocalDb)
	{
		User oldUser = this.user;
		
		if(oldUser != null)
		{
			mUsers.remove(oldUser.id);
		}
		
		NetEngine.getInstance().clearAllPending();
		
		this.clear();
		
		SingletonRegistry.clearAllInstances();
		
		this.user = si.user;
		this.si = si;
		if(user != null)
		{		
			mUsers.put(user.id, user);
		}
	
		this.sk = Util.hexStringToByteArray(si.sk);
		if(saveToLocalDb)
		{
			saveLoginUser();
		}
		
		onUserReadyInit();
		
		migarateDb(oldUser, this.user);
	}
	
	/**
	 * Replaces the user both here and in the session, then saves, so the stored session carries
	 * the updated profile.
	 */
	void onUserUpdateInfoResp(User user)
	{
		this.user = user;
		this.si.user = user;
		if(user != null)
		{
			mUsers.put(user.id, user);
		}
		saveLoginUser();
	}
	
	/**
	 * Runs only when the guest is replaced by a real account. It takes guest stories whose state
	 * is not 2 and, for each, the progress rows matching its creator and uuid with state not 2.
	 * Progress is saved before the stories, both under the new user's id, and then all story and
	 * progress rows are deleted from the guest DB.
	 */
	void migarateDb(User oldUser, User newUser)
	{
		// move the guest user's stories and progress into the newly logged-in account's db
		if(oldUser != null && newUser != null && oldUser.id == this.LOCALID && newUser.id != this.LOCALID)
		{
			long t1 = System.currentTimeMillis();
			DBContext guestDb = new DBContext(App.getApp(), this.LOCALID);
			DBContext userDb = getDBContext();
			List<Story> stories = guestDb.getDbInterface().find("", Story.class, "state != 2", null);
			int proCount = 0;
			for(Story s : stories)
			{
				List<Progress> ps = guestDb.getDbInterface().find("", Progress.class, "cuid=? and suuid=? and state != 2", new String[]{s.cuid + "",s.uuid +""});
				for(Progress p : ps)
				{
					p.cuid = newUser.id;
					p.scuid = newUser.id;
				}
				userDb.getDbInterface().saveInTx("", ps);
				proCount += ps.size();
			}	
			
			for(Story s : stories)
			{
				s.cuid = newUser.id;
			}
			userDb.getDbInterface().saveInTx("", stories);
			
			guestDb.getDbInterface().executeQuery("delete from story");
			guestDb.getDbInterface().executeQuery("delete from progress");
			
			SLog.logd(this, "migrate db cost " + (System.currentTimeMillis() - t1) + " copy stories " + stories.size() + " pros " + proCount);
		}
	}	
	
	public byte[] getSk()
	{
		return this.sk;
	}
	
	
	/**
	 * Asks the server for a reset code for the account, as getCode does for a phone.
	 */
	public void resetPass(String account)
	{
		getCode(account, "reset");
	}
	
	/**
	 * Uses the same random-key encoding as registration. No busiData is attached because the reply
	 * is only forwarded to observers.
	 */
	public void getCode(String account, String purpose)
	{		
		Model.GetCode gc = new Model.GetCode();
		gc.account = account;
		gc.purpose = purpose;		
		
		Model.EncodeDU ed = new Model.EncodeDU();
		ed.key = Util.bytesToHex(SecurityAction.getInstance().getRandomKey(16));
		
		ed.enc = Aes.encrypt(gson.toJson(gc), ed.key);
		sendReq(UserGetCode, ed, null);
	}
	
	
}
