package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user-settings counterpart of UBGroupSettingSync. One call:
 * POST BASE + SERVLET + "/susr/<new|key|add|del>?ck=&pl=&cid=", with the pending changes as form
 * fields: one "add" field per setting to add ("type^name^value") and one "del" field per setting to
 * delete ("type^name"), both lists in every call. The reply is
 * {"key":"<user settings version key>","result":"true","settings":[{"type","name","value"},...]}.
 */
public class UBUserSettingSync {
    private static final String TAG = "UB_UserSetting";

    private static UBUserSettingSync instance;

    /**
     * There is a single instance, so the lock on syncUnthreaded holds all syncs to one at a time.
     */
    public static UBUserSettingSync getUBUserSettingSync() {
        if (instance == null) {
            instance = new UBUserSettingSync();
        }
        return instance;
    }

    private UBUserSettingSync() {}

    /**
     * Runs the call on its own thread and posts one message to the handler: the parsed reply under
     * "infofromserver" (null when the reply was empty or not JSON), or obj = the error text of an
     * unknown host. Without a customer key an empty message is posted.
     */
    public void sync(final UBUserSettingsDB.SyncInfo info, final Handler postThreadHandler) {
        // The HTTP call blocks, so it runs on a new thread and the result comes back only through
        // the handler.
        new Thread(new Runnable() {
            public void run() {
                // With no customer key, the handler gets what 0 with no data and no obj.
                if (info.customerKey == null || info.customerKey.length() <= 0)
                    postThreadHandler.sendEmptyMessage(0);
                else
                    syncUnthreaded(info, postThreadHandler);
            }
        }).start();
    }

    /**
     * Synchronized on the one instance, so two calls to sync run one after another.
     */
    private synchronized void syncUnthreaded(UBUserSettingsDB.SyncInfo info, Handler postThreadHandler) {
        String urlStr = getSyncUrlStringWithAction(info);
        // names and values are parallel lists: the i-th name goes with the i-th value. Adds come
        // before deletes, e.g. two adds and one delete give names ["add","add","del"].
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        if (info.getUserSettingsToAdd() != null)
            for (UBUserSetting us : info.getUserSettingsToAdd()) {
                names.add("add");
                values.add(us.toPostParamStr(true));
            }
        if (info.getUserSettingsToDel() != null)
            for (UBUserSetting us : info.getUserSettingsToDel()) {
                names.add("del");
                values.add(us.toPostParamStr(false));
            }
        // A default Message has what = 0. The handler tells the outcomes apart by data versus obj.
        Message message = new Message();
        try {
            Log.i(TAG, "user settings syncing, url: " + urlStr + ", fields: " + values.size());
            String response = HttpConnectivity.httpPost(urlStr, names, values);
            Bundle bundle = new Bundle();
            bundle.putParcelable("infofromserver", handleData(response));
            message.setData(bundle);
        } catch (IllegalArgumentException e) {
            // Only an IllegalArgumentException is caught, and its text goes to obj. Any other
            // exception still reaches finally, so a message with no data is posted before the
            // exception ends the thread.
            message.obj = e.toString();
        } finally {
            postThreadHandler.sendMessage(message);
        }
    }

    private String getSyncUrlStringWithAction(UBUserSettingsDB.SyncInfo info) {
        UBUserSettingsDB.SyncAction action = info.getSyncAction();
        // first_time becomes "new". Any other action goes into the path as its string form, e.g.
        // ".../susr/new?ck=..&pl=..&cid=..".
        String urlStr = info.baseurl + UBActivity.getMainServletName() + "/susr/"
                + (action == UBUserSettingsDB.SyncAction.first_time ? "new" : String.valueOf(action));
        // The key, platform and creator id are inserted exactly as given, with no encoding.
        return urlStr + String.format("?ck=%s&pl=%s&cid=%s", info.customerKey, info.platform, info.creatorId);
    }

    // null for an empty reply (a failed call) or one that is not JSON
    private InfoFromServer handleData(String response) {
        if (response == null || response.length() == 0)
            return null;
        try {
            JSONObject jo = new JSONObject(response);
            List<String> jsonStrs = new ArrayList<>();
            // A missing "settings" array gives an empty list, and entries that are not objects are
            // skipped.
            JSONArray settings = jo.optJSONArray("settings");
            if (settings != null)
                for (int i = 0; i < settings.length(); i++) {
                    JSONObject setting = settings.optJSONObject(i);
                    if (setting != null)
                        jsonStrs.add(setting.toString());
                }
            // optString returns "" for a missing key, so the key is "" rather than null.
            return new InfoFromServer(jo.optString("key"), jo.optString("result"), jsonStrs);
        } catch (JSONException je) {
            Log.e(TAG, "user settings reply is not JSON: " + je);
            return null;
        }
    }

    public static class InfoFromServer implements Parcelable {
        boolean result = false;
        List<String> userSettingJSONStrings = new ArrayList<>();
        String userSyncKey;

        /**
         * Must read in the order writeToParcel writes: the list, then the key, then the result as
         * 1 or 0.
         */
        protected InfoFromServer(Parcel in) {
            in.readStringList(userSettingJSONStrings = new ArrayList<>());
            userSyncKey = in.readString();
            result = in.readInt() == 1;
        }

        protected InfoFromServer(String key, String result, List<String> jsonSettings) {
            this.userSyncKey = key;
            // result is true only for the exact string "true".
            this.result = "true".equals(result);
            this.userSettingJSONStrings = jsonSettings;
        }

        public List<String> getUserSettings() { return userSettingJSONStrings; }

        public String getUserSyncKey() { return userSyncKey; }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(userSettingJSONStrings);
            dest.writeString(userSyncKey);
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
            return String.format("[key:%s, result:%s, jsonStrs:(%s)]", userSyncKey, result,
                    String.join(",", userSettingJSONStrings));
        }
    }
}
