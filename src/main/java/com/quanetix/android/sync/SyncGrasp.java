/*
 * Downloads the flashcard database when the user's profile reports a grasp feature version that
 * differs from the stored one. downloadGraspDB fetches the profile on a background thread and
 * finds the feature entry named grasp. It stores that entry's screen name and passes its version
 * to downloadGraspDBASync, then signals the handler. downloadGraspDBASync writes the file to a
 * temporary path next to the target and renames it into place. Only then does it record the new
 * version in the properties and in the default shared preferences.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncGrasp {
    /**
     * Sent as the type parameter of the download URL.
     */
    private static final String GRASP_DB_TYPE = "flashcards";
    private String baseUrl;
    private String customerKey;
    private String creatorId; // not used; the sync URL always sends id=0
    /**
     * url is used as a prefix, so it must end where "syncdb/profile" can be appended directly.
     */
    public SyncGrasp(String url, String ck, String cid) {
        baseUrl = url;
        customerKey = ck;
        creatorId = cid;
    }

    public void downloadGraspDB(final Context context, final Handler postThreadHandler) {

        new Thread(new Runnable() {
            public void run() {
                Profile profile = new Profile(context, customerKey);
                profile.getProfileDataFromWeb(context, baseUrl);
                try {
                    JSONObject userProfileJson = new JSONObject(profile.getProfileString());
                    JSONObject obj = userProfileJson.getJSONObject("features");

                    Iterator ittr = obj.keys();
                    while (ittr.hasNext()) {
                        String currentKey = (String)ittr.next();
                        JSONObject featureObject = obj.getJSONObject(currentKey);
                        // Keys are compared ignoring case, and only the first grasp entry is used.
                        if (currentKey.equalsIgnoreCase("grasp")) {
                            String version = featureObject.getString("version");
                            String screenName = featureObject.getString("screenname");
                            // An empty screen name keeps the stored one.
                            if (screenName != null && ! screenName.isEmpty()) {
                                PropsLoader.getProperties(context).setGraspScreenName(screenName, context);
                            }
                            downloadGraspDBASync(context, version);
                            break;
                        }
                    }
                } catch (JSONException e) {
                        e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // The handler is signalled even when the profile did not parse or lacked these
                // entries.
                if (postThreadHandler != null)
                    postThreadHandler.sendEmptyMessage(0);

            }
        }).start();
    }

    public void downloadGraspDBASync(Context context, String version) {

        // id is always 0. Spaces in the whole URL become %20, so version "1 2" is sent as
        // ver=1%202.
        String urlText = baseUrl + "syncdb/profile" + "?key=" + customerKey + "&type=" + GRASP_DB_TYPE + "&id=0" + "&ver=" + version;
        urlText = urlText.replaceAll(" ", "%20");

        if (! PropsLoader.getProperties(context).getGraspVersion().equals(version)) {
            FileOutputStream resStream = null;
            try {
                // The file name comes from the FCD resource; without that resource nothing is
                // downloaded.
                ResourceRec resourceRec = ResourceDB.getResourceDB(context).getResourceByType(context, "FCD");
                if (resourceRec == null)
                    return;

                String extra = resourceRec.getExtra();
                // The file name is the text before the first "^" in extra, e.g. "cards^x" gives
                // cards.db.
                int charPos = extra.indexOf('^');
                String dbFile = charPos != -1 ? extra.substring(0, charPos) : extra;

                String path = UBActivity.getDataDir(context);
                String val = path+dbFile+".db";
                String tmpVal = val + ".tmp";

                // If the file cannot be opened, the data directory and an empty file are created
                // and the open is retried; a second failure goes to the outer catch.
                try {
                    resStream = new FileOutputStream(tmpVal);
                } catch(IOException i){

                    File dirFile = new File(path);
                    if(!dirFile.exists()){
                        dirFile.mkdirs();
                    }

                    File f = new File(tmpVal);
                    if(!f.exists()){
                        f.createNewFile();
                    }
                    resStream = new FileOutputStream(tmpVal);
                }

                // Writing to the .tmp file first means a failed download never replaces the
                // existing database.
                if (PalmHelper.readBinaryUrlToFile(resStream, urlText, null, -1, false)) {
                    flushAndClose(resStream);
                    // Nulled after closing, so the finally block does not close the stream twice.
                    resStream = null;
                    // If the rename fails, the version is not recorded, so the next call downloads
                    // again.
                    if (!new File(tmpVal).renameTo(new File(val)))
                        return;
                    Log.i("jjj", "wrote grasp db file: " + val + " from url: " + urlText);

                    // The version is stored both in the properties and in the preference under the
                    // grasp version key.
                    PropsLoader.getProperties(context).setGraspVersion(version, context);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(context.getString(R.string.pref_grasp_version_key), version);
                    editor.apply();
                }

            } catch(IOException e1){
                Log.i("jjj", "loading sqlitedbs: " + e1);
            } finally {
                if (resStream != null) {
                    flushAndClose(resStream);
                }
            }
        }
    }

    /**
     * Errors while flushing or closing are printed and not rethrown.
     */
    private static void flushAndClose(FileOutputStream resStream){
        try {
            resStream.flush();
            resStream.close();
        } catch(IOException e2){
            e2.printStackTrace();
        }
    }
}
