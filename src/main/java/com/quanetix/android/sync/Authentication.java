/*
 * Registers this device with the sync server on a background thread, then loads the user's profile
 * and reports the outcome to a handler. run() calls setKeyWithRegistration(), which posts
 * registration details twice and decrypts each reply with decrypt(); the second reply becomes
 * customerKey. That key is then used to build a Profile. A Message whose arg1 is 0 carries the
 * Profile; an arg1 of 1 carries an error string.
 */
package com.quanetix.android.sync;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Blowfish;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.util.HashMap;

public class Authentication implements Runnable {
	/**
	 * Exclusive upper bound: accepted keys are 1 to 12 characters long.
	 */
	private static final int MAX_KEY_LENGTH = 13;
	private UBActivity activity;
	private String firstName = null;
	private String lastName;
	private String email;
	private String profession;
	private String baseUrl;
	private boolean isIAP = false;
	/**
	 * Stays null until a valid key arrives; if registration is skipped, the Profile is built with
	 * null.
	 */
	private String customerKey = null;
	private Handler postThreadHandler = null;

	public Authentication(UBActivity activity, String baseUrl, 
			String firstName, String lastName, 
			String email, String profession, Handler postThreadHandler) {
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.profession = profession;
		this.postThreadHandler = postThreadHandler;
	}

	@Override
	public void run() {
		String errorMessage = null;
		// register only when a name was supplied
		if(firstName != null) {
			errorMessage = setKeyWithRegistration();
		}
		// Without a handler neither the profile fetch nor any report happens.
		if(postThreadHandler != null) {
			Message message = new Message();
			if(errorMessage != null) {
				message.arg1 = 1;
				message.obj = new String(errorMessage);
			} else {
				Profile profile = new Profile(activity, customerKey);
				profile.getProfileDataFromWeb(activity, baseUrl);
				Profile.Result result = profile.getResult();
				// REDIRECT counts as success, so the caller still receives the Profile.
				if (result == Profile.Result.OK || result == Profile.Result.REDIRECT) {
					message.arg1 = 0;
					message.obj = profile;
				} else {
					message.arg1 = 1;
					message.obj = new String(Profile.getResultErrorMessage(
							activity, result, profile.getResponse()));
				}
			}
			postThreadHandler.sendMessage(message);
		}
	}

	// return null for success, error message result for failure
	private String setKeyWithRegistration() {
		String registerUrl = PropsLoader.getProperties(activity).getBaseUrl(
				activity)
				+ "register/gks?";
		// The same map is reused for both posts, so the second carries every first-round field
		// plus itid.
		HashMap<String, String> map = new HashMap<String, String>();
		String inventoryId = UBActivity.getInventoryId(activity);
		String deviceID = UBActivity.getDeviceID(activity);
		map.put("iuid", deviceID);
		map.put("ivid", inventoryId);
		map.put("firstname", firstName);
		map.put("lastname", lastName);
		map.put("email", email);
		map.put("profession", profession);
		Log.i("ub", "sending inv id url");

		int tries = 0;
		customerKey = null;
		// Up to three attempts. An IOException on the third returns the no-connection message;
		// three undecodable or out-of-range replies end in the no-key message instead.
		while (tries < 3) {
			byte[] buf = new byte[200];
			try {
				HttpConnectivity.httpsPost(buf, registerUrl, map);
				// Sized 202 while decrypt asks for 202 / 8 = 25 blocks, i.e. the 200 bytes read
				// into buf.
				byte[] decryptResp = new byte[202];
				decrypt(buf, decryptResp, deviceID, inventoryId);
				String stk = new String(decryptResp);
				// The decrypted text is cut at its first zero byte.
				stk = stk.substring(0, stk.indexOf(0));
				map.put("itid", stk);

				// The second post reuses buf and decryptResp, overwriting the first reply.
				HttpConnectivity.httpsPost(buf, registerUrl, map);
				decrypt(buf, decryptResp, deviceID, inventoryId);
				String userKey = new String(decryptResp);
				userKey = userKey.substring(0, userKey.indexOf(0));

				// key must be within acceptable bounds to be valid
				if (userKey.length() > 0
						&& userKey.length() < MAX_KEY_LENGTH) {
					customerKey = userKey.toLowerCase();
					break;
				}
			} catch (IOException e) {
				if(tries == 2) {
					return activity.getString(R.string.no_connection_short_msg);
				}
			}
			tries++;
		}
		if (customerKey == null) {
			return activity.getString(R.string.no_key_msg);
		}
		return null;
	}

	// key is device id + inventory id, cut or padded to 56 chars
	public void decrypt(byte[] in, byte[] decryptedBytes, String deviceId, String inventoryId) {
		// The IV is a fixed eight bytes, matching Blowfish's 8-byte block.
		byte[] iv = new String("catinhat").getBytes();
		
		String key = deviceId + inventoryId;
		// For example, a 40-character combined id needs 16 padding characters; 60 characters are
		// cut to 56. A 56-byte key is Blowfish's largest when every character encodes to one byte.
		int keyLengthRequired = 56 - key.length();
		if(keyLengthRequired <= 0) {
			key = key.substring(0, 56);
		} else if(keyLengthRequired > 0) {
			final String terms = "Northwind Health develops next-generation knowledge management systems for healthcare. The company's handheld and Web-based technology platform and information architecture services provide the infrastructure and tools to deploy advanced systems for acquiring, managing, and sharing knowledge.";
			key = key + terms.substring(0, keyLengthRequired);
		}
		try {
			byte[] keyBytes = key.getBytes();
			Blowfish crypt2 = new Blowfish();
			crypt2.setup(2, keyBytes);
			crypt2.setIV(iv);
			// Results reach the caller only through decryptedBytes; any exception is logged and
			// leaves that buffer as it was.
			crypt2.decryptCBC(in, 0, decryptedBytes, 0, decryptedBytes.length / 8);
			String unencryptedTdk = new String(decryptedBytes);
			unencryptedTdk = unencryptedTdk.substring(0, 56);  
		} catch (Exception e) {
			Log.e("ub", "problem in isOK decryption: " + e);
		}
	}
}
