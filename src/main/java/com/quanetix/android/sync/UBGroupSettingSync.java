/*
 * Fetches a customer's group settings from the server on a background thread, saves any alert
 * images they point to, and reports the outcome to the caller through a Handler message. sync
 * starts the thread and checks the customer key. syncUnthreaded builds the request URL, posts it,
 * and hands the response to handleData, which parses it into an InfoFromServer. That object
 * travels back inside the message's Bundle. A single shared instance is used, and syncUnthreaded
 * is synchronized on it, so overlapping sync calls run one after another rather than rebuilding
 * the image directory at the same time.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UBGroupSettingSync {
	public static final String ALERT_IMG_DIR = "a_img"; //alert image directory
	
    /**
     * Created on the first call to getUBGroupSettingSync and reused after that.
     */
    private static UBGroupSettingSync instance;
    
    public static UBGroupSettingSync getUBGroupSettingSync() {
        if (instance == null) {
            instance = new UBGroupSettingSync();
        }
        
        return instance;
    }
    
    //private ctor
    private UBGroupSettingSync() {}

    
    /**
     * Returns at once, and the result arrives later on postThreadHandler. A null or empty customer
     * key skips the network entirely and sends an empty message with what 0 and no data.
     */
    public void sync(final UBGroupSettingsDB.SyncInfo info, final String dataDir, final Handler postThreadHandler) {
		Thread thread = new Thread(new Runnable() {
			public void run() { 
				if (info.customerKey == null || info.customerKey.length() <= 0)
					postThreadHandler.sendEmptyMessage(0);
				else 
					syncUnthreaded(info, dataDir, postThreadHandler);
			}
		}); 
		thread.start(); 
        
    }
    
    
    /**
     * The finally block sends the message even when an exception leaves the try. On success the
     * Bundle key "infofromserver" holds the parsed result, which is null if parsing failed. On
     * UnknownHostException there is no Bundle and obj carries the error text.
     */
    private synchronized void syncUnthreaded(UBGroupSettingsDB.SyncInfo info, String dataDir, Handler postThreadHandler) {
    	String urlStr = getSyncUrlStringWithAction(info);
    	Message message = new Message();
    	try {
    		Log.i("Ub_Alerts", "group settings syncing, url: " + urlStr);
    		String response = HttpConnectivity.httpPost(urlStr, new HashMap<String, String>());
    		InfoFromServer infoFromServer = handleData(response, dataDir);
    		Bundle bundle = new Bundle(); 
    		bundle.putParcelable("infofromserver", infoFromServer);
    		message.setData(bundle);
    	} catch (UnknownHostException uhe) {
    		String error = uhe.toString();
            message.obj = error;  
    	} finally {
    		postThreadHandler.sendMessage(message);
    	}
    }
    
    /**
     * For example, action first_time, customer key "abc", platform 1 and creator 7 give baseurl +
     * servlet name + "/sgsh/new?ck=abc&pl=1&cid=7". Any other action uses its enum constant name
     * as the path segment. Values are inserted without URL encoding.
     */
    private String getSyncUrlStringWithAction(UBGroupSettingsDB.SyncInfo info) {
    	String urlStr = info.baseurl + UBActivity.getMainServletName() + "/sgsh/";     
		if (info.syncAction == UBGroupSettingsDB.SyncAction.first_time) {
			urlStr = urlStr + "new";
		} else {
			urlStr = urlStr + info.syncAction.name();
		}
		
		urlStr = urlStr + String.format("?ck=%s", info.customerKey); //customer key
		
		urlStr = urlStr + String.format("&pl=%s", info.platform); //platform
				
		urlStr = urlStr + String.format("&cid=%s", info.creatorId); //creator ID 
    	
    	return urlStr;
    }
    
    /**
     * Returns null for a null or empty response, or when a JSONException or IOException is caught.
     * Otherwise it keeps every setting's JSON string, in server order, whatever the setting's
     * type.
     */
    private InfoFromServer handleData(String infoFromServerStr, String imagesPath) { 
		InfoFromServer infoFromServer = null;
		JSONObject jsonObject = null;
		if (infoFromServerStr != null && infoFromServerStr.length() > 0) {
			FileOutputStream fos = null;
			try {
				jsonObject = new JSONObject(infoFromServerStr);
				String key = jsonObject.optString("key");
				String result = jsonObject.optString("result");
				JSONArray settings = jsonObject.optJSONArray("settings"); 
				String logStr = "";
				List<String> jsonStrs = new ArrayList<String>();
				if (settings != null) {
					// The directory name is appended with no separator, so imagesPath must already
					// end with one. The directory is wiped and recreated only when a settings
					// array is present, which clears images left from the previous sync.
					String imageDirPath = imagesPath + ALERT_IMG_DIR;
			    	File imagesDir = new File( imageDirPath );
			    	if (imagesDir.exists()) 
			    		UBActivity.deleteDir(imagesDir);
				    imagesDir.mkdir();
				    
				    for (int i = 0, cnt = settings.length(); i < cnt; i++) {
				    	jsonObject = settings.optJSONObject(i);
				    	jsonStrs.add(jsonObject.toString());
				    	
				    	//get the image if any.
				    	UBUserSetting setting = new UBUserSetting(jsonObject);
				    	if (setting.getType() == UBUserSetting.GroupSettingType.alert.ordinal()) {
				    		UBAlert alert = setting.createAlertFromValueJSON();
				    		if (alert != null) {
				    			String imgURL = (String)alert.getField(UBAlert.Field.image_path);
					    		if (imgURL != null && imgURL.length() > 0) { 
					    			//try to get the image.
					    			int imgIdx = -1;
					    			try {
					    				// The image file is named after the setting name parsed as
					    				// an integer, so a setting named "3" saves to a_img/3. A
					    				// non-numeric name leaves imgIdx at -1, and the image is
					    				// skipped.
					    				imgIdx = Integer.parseInt(setting.getName());
					    			} catch (NumberFormatException nfe) {}
					    			if (imgIdx != -1) {
					    				fos = new FileOutputStream(imageDirPath + "/" + imgIdx);
					    				boolean succ = PalmHelper.readBinaryUrlToFile(fos, imgURL, null, -1, false);
					    				// Each saved index is logged in brackets, for example
					    				// "[3][5]".
					    				if (succ)
					    					logStr = logStr + "[" + imgIdx + "]";
					    			}
					    		}
				    		}
				    	} //if is alert type.
				    } //for each settings json.
				} //if settings array avail. 
				Log.i("Ub_Alerts", "group settings syncing, num group setting json strs: " + jsonStrs.size() + ", num alert images: " + logStr);
				
				// optString gives "" for a missing key or result, so a reply without "result"
				// yields false.
				infoFromServer = new InfoFromServer(key, result, jsonStrs);
			} catch (JSONException je) {
				je.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException fosError) {
						fosError.printStackTrace();
					}
				}
			}
		}
		return infoFromServer;
	}
    
    /**
     * Parcelable so the parsed reply can be put in a Bundle and handed from the worker thread to
     * the Handler.
     */
    public static class InfoFromServer implements Parcelable {

    	boolean result = false;
    	List<String> groupSettingJSONStrings = new ArrayList<String>();
    	String groupSyncKey;
    	
    	/**
    	 * Reads the fields in the same order writeToParcel writes them: list, then key, then an
    	 * int flag. Changing one method means changing the other to match.
    	 */
    	protected InfoFromServer(Parcel in) { 
    		in.readStringList(groupSettingJSONStrings = new ArrayList<String>());
    		groupSyncKey = in.readString();
    		result = in.readInt() != 0;
    	}
    	
    	protected InfoFromServer(String key, String result, List<String> jsonSettings) {
    		this.groupSyncKey = key; 
    		// Only the exact string "true" sets the flag; "TRUE", "1" or "" all give false.
    		this.result = (result == null ? false : (result.equals("true") ? true : false));
    		this.groupSettingJSONStrings = jsonSettings;
    	}
    	
    	public List<String> getGroupSettings() { return groupSettingJSONStrings; }
    	
    	public String getGroupSyncKey() { return groupSyncKey; }
    	
    	@Override
    	public int describeContents() { return 0; }

    	@Override
    	public void writeToParcel(Parcel dest, int flags) {
    		dest.writeStringList(groupSettingJSONStrings);
    		dest.writeString(groupSyncKey);
    		dest.writeInt(result ? 1 : 0);
    	}
    	
		public static final Parcelable.Creator<InfoFromServer> CREATOR = new Parcelable.Creator<InfoFromServer>() {
    		@Override
    		public InfoFromServer createFromParcel(Parcel in) { return new InfoFromServer(in); }
    		@Override
    		public InfoFromServer[] newArray(int size) { return new InfoFromServer[size]; }
    	};
    	
    	@Override
    	public String toString() {
    		String ret = "";
    		Iterator<String> iterator = groupSettingJSONStrings.iterator();
    		while (iterator.hasNext()) {
    			ret = ret + iterator.next() + ",";
    		}
    		if (ret.length() > 0)
    			ret = ret.substring(0, ret.length() - 1);
    		// For example, strings {a} and {b}, key k and result true give "[key:k, result:true,
    		// jsonStrs:({a},{b})]". The trailing comma is trimmed first.
    		return String.format("[key:%s, result:%s, jsonStrs:(%s)]", groupSyncKey == null ? "null" : groupSyncKey, result, ret);
    	}
	}

}
