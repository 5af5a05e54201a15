/*
 * Manages local and URL keys and decides which commands are encrypted. A 16-byte local key is read
 * from shared preferences as hex at construction, or created at random on the first encrypted
 * save. Aes then uses it to store strings encrypted under preference keys. The URL key is parsed
 * from ConfigAction's config on first use and cached.
 */
package com.melbevia.business;

import com.melbevia.net.Cmd;
import com.melbevia.net.Resp;
import com.melbevia.util.Aes;
import com.melbevia.util.Util;

import java.security.SecureRandom;

public class SecurityAction extends BaseAction{
	public static SecurityAction getInstance(){
		return SingletonRegistry.getInstance(SecurityAction.class);
	}
	private SecurityAction(){
		localKey16 = loadBytes(Key_Local_Key);
	}
	private static final String Key_Local_Key = "local_sk";

	private byte[] localKey16;
	private byte[] urlKey ;


	public byte[] getLocalKey16() {
		return localKey16;
	}

	/**
	 * Builds a new SecureRandom on each call and fills exactly len bytes.
	 */
	public byte[] getRandomKey(int len){
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Bytes are stored as a hex string; commit writes synchronously.
	 */
	public void saveBytes(String saveKey, byte[] bytes){
		app.getSp().edit().putString(saveKey, Util.bytesToHex(bytes)).commit();
	}

	public byte[] loadBytes(String saveKey){
		String hexStr = app.getSp().getString(saveKey, null);
		return hexStr == null ? null : Util.hexStringToByteArray(hexStr);
	}

	/**
	 * Returns null when no local key exists yet, when nothing is stored under saveKey, or when
	 * decryption throws.
	 */
	public String loadLocalInfoEncrypt(String saveKey){
		if (getLocalKey16() == null){
			return null;
		}
		byte[] data = loadBytes(saveKey);
		if (data != null){
			try {
				data = Aes.decrypt(data, 0, getLocalKey16());
				return new String(data, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Creates and persists a key before the first encryption, so later loads can decrypt; if
	 * encryption throws, the error is printed and nothing is saved.
	 */
	public void saveLocalInfoEncrypt(String saveKey, String str){
		if (getLocalKey16() == null){
			//save new key.
			localKey16 = getRandomKey(16);
			saveBytes(Key_Local_Key, localKey16);
		}

		byte[] data = str.getBytes();
		try {
			data = Aes.encrypt(data, getLocalKey16());
			saveBytes(saveKey, data);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public byte[] getUrlKey(){
		// Parsed from the config hex only on the first call, then reused.
		if (urlKey == null){
			String keyStr = ConfigAction.getInstance().getConfig().urlKey;
			urlKey = Util.hexStringToByteArray(keyStr);
		}
		return urlKey;
	}

	public boolean  shouldEncrypt(Cmd cmd){
		// Login, register and reset-password commands are never encrypted; all others are
		// encrypted only when UserId is above 1.
		if (UserLogin.equals(cmd.CmdId)
			|| UserRegister.equals(cmd.CmdId)
			|| UserResetPass.equals(cmd.CmdId))
			return false;
		return cmd.UserId > 1;
	}

	public boolean shouldDecrypt(Resp resp){
		if (UserLogin.equals(resp.CmdId)
			|| UserRegister.equals(resp.CmdId)
			|| UserResetPass.equals(resp.CmdId))
			return false;
		// Beyond the same three exempt commands, responses with UserId of 1 or less, or with
		// Result -1000, are left undecrypted.
		if (resp.UserId <= 1){
			return false;
		}
		if (resp.Result == -1000)
			return false;
		return true;
	}

}
