/*
 * Two-way sync of the user's favorites with a server. Local changes since the last sync time are
 * sent as "unfav" and "fav" form values, and the server's reply is applied back to the local
 * favorites database and its tags. sync starts a background thread that calls the synchronized
 * syncUnthreaded. That method gathers deleted keys from the deleted-favorites store and favorites
 * by date, packs them into requests with put, and posts each one through syncFavorites until one
 * fails. Each reply's favorites_sync object is applied by unfavorites and then favorites, which
 * calls syncTags for each entry. Only after every request succeeds is the deleted store cleared
 * and the last sync time moved to the moment the sync began.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.Savable;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class does the work for sync functionality in the user's
 * Favorites.
 * 
 *
 */

public class SyncFavorites {

    final public static String TAG = "UB_SyncFavs";

    /**
     * Appended to the configured base URL to form the endpoint that every sync request is posted
     * to.
     */
    final public static String DEFAULT_BASE_URL_APPEND = UBActivity.getMainServletName();
    final private static String API_FAV = "favapi";
    final private static String CMD_UNFAV = "unfav";
    final private static String CMD_FAV = "fav";
    private FavoritesDeletedDB ddb;
    private LastFavoritesSyncTime lfst;
    private String baseUrl;
    /**
     * Formats outgoing entry dates and parses the server's favorite dates as yyyy-MM-dd HH:mm:ss
     * in UTC, independent of the device's time zone.
     */
    private SimpleDateFormat dateFormat;
    private Context context;
    private String key;
    /**
     * The device ID, URL-encoded and sent as clid; it stays empty if encoding fails.
     */
    private String clientID;
    /**
     * True only while a forced initial sync runs. syncFavorites clears it after the first
     * successful reply wipes the local favorites, so the wipe happens at most once per sync.
     */
    private boolean removeAllOnSuccess = false;

    /**
     * The shared instance, created by getSyncFavorites and dropped by resetInstance.
     */
    private static SyncFavorites instance;

    /**
     * Reads the base URL and device ID once, so later changes to them only take effect after
     * resetInstance.
     */
    private SyncFavorites(Context c){
        context = c;
        ddb = FavoritesDeletedDB.getFavoritesDeletedDB(context);
        lfst = LastFavoritesSyncTime.getLastFavoritesSyncTime(context);
        String urlbase = PropsLoader.getProperties(context).getBaseUrl(context);
        baseUrl = urlbase+DEFAULT_BASE_URL_APPEND;
        key =  PropsLoader.getProperties(context).getCustomerKey();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        clientID = "";
        try {
            clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "SyncFavorites()-> " + e.getMessage());
        }
    }

    /**
     * Public method for calling classes
     * to trigger sync.  Runs on background thread.
     * @param forceInitial clears the local favorites and requests an initial sync
     * @param postThreadHandler notified when the sync is done, may be null
     */
    public void sync(final boolean forceInitial, final Handler postThreadHandler) {

        // The network work runs off the calling thread. The handler gets message 0 even when no
        // customer key is set, so a caller waiting on it is always signalled.
        new Thread(new Runnable() {
            public void run() {

                // The key is read again on each sync, so a key set after this instance was built
                // is still used.
                String key = PropsLoader.getProperties(context).getCustomerKey();
                if ((key != null) && (key.length() > 0)) {
                    syncUnthreaded(key, forceInitial);
                }

                if(postThreadHandler != null){
                    postThreadHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Creates the instance lazily with the first context passed; later contexts are ignored until
     * resetInstance.
     */
    public static SyncFavorites getSyncFavorites(Context c){
        if(instance == null){
            instance = new SyncFavorites(c);
        }
        return instance;
    }

    /**
     * Joins all lines of the stream with the line breaks dropped, so "a\nb" becomes "ab", then
     * closes the stream. It reads with the platform default charset.
     */
    private static String convertString(InputStream i) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(i));
        String response = "";
        String inputLine;
        while ((inputLine = reader.readLine()) != null) {
            response += inputLine;
        }
        i.close();
        return response;
    }

    /**
     * Synchronized internal method to do actual
     * work of sync.
     * @param key
     */
    synchronized private void syncUnthreaded(String key, boolean forceInitial){
        // A form holds one value per key, so the changes go out as several requests, each with
        // at most one "unfav" and one "fav".
        ArrayList<HashMap<String, String>> requests = new ArrayList<HashMap<String, String>>();

        boolean isInitial = false;

        // The last successful sync time in ms. A value of 0 means the favorites were never synced,
        // which makes this an initial sync. The value is also the cutoff for the deleted keys and
        // the favorites gathered below.
        long l = lfst.getLastSync();
        if(l == 0){
            isInitial = true;
        }

        if(forceInitial){
            isInitial = true;
        }

        // Taken before any request is sent, so changes made while the sync runs fall after the
        // next cutoff.
        long syncDate = System.currentTimeMillis();

        // Each deleted key is its own "unfav" value. For example, three deletions and two
        // favorites give three requests: {unfav, fav}, {unfav, fav}, {unfav}.
        ArrayList<String> unfavorites = ddb.getRecordsAfterDate(l);
        for(int i=0; i<unfavorites.size(); i++){
            put(requests, CMD_UNFAV, unfavorites.get(i));
        }

        ArrayList<FavMedRecord> favorites = FavoritesDB.getInstance(context).getFavMedRecordsByDate(context, l);
        for(FavMedRecord r : favorites){

            // A Record is used when present; otherwise only citation and search savables are sent,
            // and other entries are skipped.
            Record rr = r.getRecord();
            MedlineDBSavable ms = r.getMedlineSavable();

            if(rr != null){
                String t = createTumbler(rr);
                put(requests, CMD_FAV, t);
            } else if(ms != null){
                if(ms.getSavableType() == SavableContract.SavableType.citation){
                    String t = createTumbler(ms);
                    put(requests, CMD_FAV, t);
                } else if(ms.getSavableType() == SavableContract.SavableType.search){
                    String t = createTumbler(ms);
                    t = t.replace("^", "&");
                    put(requests, CMD_FAV, t);
                }
            }
        }

        // A forced initial sync wipes the local favorites once the server first reports success,
        // so the server's list alone rebuilds them.
        removeAllOnSuccess = forceInitial;
        // With nothing to send, one empty request still goes out, so the server's changes are
        // fetched and applied.
        if(requests.isEmpty()){
            requests.add(new HashMap<String, String>());
        }
        // 1 is the success status. After the first failure the remaining requests are skipped and
        // their status is not checked.
        int getSyncResult = 1;
        for(HashMap<String, String> params : requests){
            if(getSyncResult == 1){
                // Only the first request is flagged initial, because params is compared by
                // identity with the first list element.
                getSyncResult = syncFavorites(params, isInitial && params == requests.get(0), key);
            }
        }
        removeAllOnSuccess = false;

        // Only full success clears the stored deletions and moves the cutoff forward. On failure
        // both stay, so the same changes are sent again next time.
        if(getSyncResult == 1){
            ddb.removeAll();
            lfst.setLastSync(syncDate);
            Log.i(TAG, "Synced Favorites Success");
        } else {
            Log.i(TAG, "Synced Favorites FAILURE!!!");
        }
    }

    /** Puts the change into the first request that has no value under cmd yet (also for SyncNotes). */
    static void put(ArrayList<HashMap<String, String>> requests, String cmd, String value){
        // First fit. With requests [{unfav}, {unfav, fav}], a new fav goes into the first map, and
        // a new unfav starts a third map.
        for(HashMap<String, String> params : requests){
            if(!params.containsKey(cmd)){
                params.put(cmd, value);
                return;
            }
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(cmd, value);
        requests.add(params);
    }

    /**
     * Adds the fixed API fields to the caller's map, posts it and returns the reply's status. The
     * status is 0 for an empty body, a reply without status, unparsable JSON or an unknown host.
     * When it is 1, the reply's favorites_sync is applied locally before returning.
     */
    public int syncFavorites(HashMap<String, String> params, boolean isInitial, String key){

        params.put("cmd", API_FAV);
        params.put("clid", clientID);
        params.put("ck", key);
        params.put("subcmd", "sync");
        if(isInitial){
            params.put("initial", "true");
        }

        Log.i(TAG, "syncFavorites base url: " + baseUrl);
        Log.i(TAG, "syncFavorites parameters:");
        // Every parameter is logged, with the customer key masked.
        for(String k : params.keySet()){
            // the customer key is not written to the log
            Log.i(TAG, " " + k + " = " + ("ck".equals(k) ? "***" : params.get(k)));
        }

        int status = 0;

        try{
            String json = HttpConnectivity.httpPost(baseUrl, params);
            String q = json;
            Log.i(TAG, "syncFavs JSON: " + q);
            Log.i(TAG, "syncFavs JSON size: " + q.length());

            if(!q.equals("")){
                JSONObject syncFavoritesResponse = new JSONObject(q);

                if(syncFavoritesResponse.has("status")){
                    status  = syncFavoritesResponse.getInt("status");
                } 
                // The wipe comes before the reply is applied, so the server's favorites are added
                // to an empty table.
                if((status == 1) && removeAllOnSuccess){
                    FavoritesDB.getInstance(context).removeAll();
                    removeAllOnSuccess = false;
                }

                // A missing or null favorites_sync still counts as success but changes nothing
                // locally.
                if((status == 1) && (syncFavoritesResponse.has("favorites_sync")) && (!syncFavoritesResponse.isNull("favorites_sync"))){
                    JSONObject favoritesSyncObj = syncFavoritesResponse.getJSONObject("favorites_sync");
                    unfavorites(favoritesSyncObj);
                    favorites(favoritesSyncObj);
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
            status = 0;
        } catch (UnknownHostException e) {
            // status is still 0 here, so an unknown host counts as failure.
            e.printStackTrace();
        }

        return status;
    }

    /** Handles getting remote unfavorites out of returned JSON object from Sync */
    private void unfavorites(JSONObject obj) throws JSONException{

        if(obj.has("unfavorites")){

            JSONObject unfavorites = obj.getJSONObject("unfavorites");

            JSONArray unfavoritesArray = new JSONArray();
            // "favorite" may be a single object or an array; a single object is wrapped so the
            // loop handles both. Any other value leaves the array empty.
            Object unfavoriteO = unfavorites.get("favorite");
            if(unfavoriteO instanceof JSONObject){
                unfavoritesArray.put((JSONObject)unfavoriteO);
            } else if(unfavoriteO instanceof JSONArray){
                unfavoritesArray = (JSONArray)unfavoriteO;
            }

            new JSONTokener(unfavorites.toString()); 

            for(int i=0; i<unfavoritesArray.length(); i++){
                JSONObject unFav = unfavoritesArray.getJSONObject(i);

                String type = unFav.getString("type");

                if(type.equals("FTD")){

                    int code = unFav.getInt("code");
                    int cat = unFav.getInt("catcode");

                    // The tag key joins type, category code and item code, e.g. code 345 in
                    // category 12 gives "FTD-12-345".
                    String fkey = String.format("%s-%d-%d", type, cat, code);

                    FavoritesDB.getInstance(context).removeRecord(code);

                    FavoritesDB.getInstance(context).removeRecFromAllTags(fkey);

                } else if(type.equals("MLU")){

                    unFav.getInt("code");
                    // The citation is rebuilt from the JSON entry and used to remove both the
                    // savable and its tags.
                    Citation cit = new Citation(unFav);

                    FavoritesDB.getInstance(context).removeSavable(cit);

                    FavoritesDB.getInstance(context).removeRecFromAllTags(cit);

                } else if(type.equals("MLS") || type.equals("MLC")){

                    //MLS-12-68683443032333949330994
                    String id = unFav.has("id") ? unFav.getString("id") : "";
                    // The lookup key is the third dash-separated part of the id. A missing id, or
                    // one without exactly three parts, removes nothing.
                    String[] idStringArr = id.split("-");
                    String tims = null;
                    if(idStringArr.length == 3){
                        tims = idStringArr[2];
                    }

                    if(tims != null){
                        FavMedRecord fmr = FavoritesDB.getInstance(context).getFavMedRecord(tims);
                        if(fmr != null){
                            SearchData sd = (SearchData)fmr.getMedlineSavable();
                            if(sd != null){
                                FavoritesDB.getInstance(context).removeSavable(sd);
                                FavoritesDB.getInstance(context).removeRecFromAllTags(sd);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds each server favorite locally and then syncs its tags. The server date, parsed as UTC,
     * becomes the save time, or 0 if it does not parse.
     */
    private void favorites(JSONObject obj) throws JSONException{

        if(obj.has("favorites")){

            JSONObject favorites = obj.getJSONObject("favorites");

            JSONArray favoritesArray = new JSONArray();
            Object favoriteO = favorites.get("favorite");
            if(favoriteO instanceof JSONObject){
                // A single object is wrapped, as in unfavorites.
                favoritesArray.put(favoriteO);
            } else if(favoriteO instanceof JSONArray){
                favoritesArray = (JSONArray)favoriteO;
            }

            for(int i=0; i<favoritesArray.length(); i++){
                FavMedRecord fmr = null;
                JSONObject fav = favoritesArray.getJSONObject(i);
                Log.i(TAG, "fav obj: " + fav.toString());
                String type = fav.getString("type"); 
                String dt = fav.getString("date");

                long t = 0;
                try {
                    Date dd = dateFormat.parse(dt);
                    t = dd.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(type.equals("FTD")){

                    fav.getString("id");

                    int code = fav.getInt("code");
                    String title = fav.getString("title");

                    int catId = fav.getInt("catcode");

                    // The record key is the code as text, e.g. 345 gives "345".
                    String key = code+"";

                    //make the record
                    Category cat = CategoriesDB.getCategoriesDB(context).getCategory(context, catId);
                    Record actualRecord = Record.createRecord(context, key, (ContentCategory)cat, title, t);

                    //Adding the real record
                    if(!FavoritesDB.getInstance(context).containsRecordCode(code)){
                        FavoritesDB.getInstance(context).addRecord(actualRecord, title, catId);
                    }

                    //The FavMedRecord by definition has a Record obj in it
                    fmr = new FavMedRecord(context, actualRecord);

                } else if(type.equals("MLU")){

                    int pmid = fav.getInt("code");
                    String title = fav.getString("title");
                    Citation cit = new Citation(pmid, title);
                    cit.setTime(t);
                    FavoritesDB.getInstance(context).addSavable(cit, false);
                    fmr = new FavMedRecord(context, cit);

                } else if(type.equals("MLS") || type.equals("MLC")){

                    String qm = (fav.has("querymobile")) ? fav.getString("querymobile") : "";
                    String title = (fav.has("title")) ? fav.getString("title") : "";

                    SearchData searchData = null;
                    try{
                        Log.i(TAG, "creating new searchData, title: " + title + ", queryMobile: " + qm);
                        // A search that fails to build is logged and skipped, and its tags are
                        // left untouched.
                        searchData = new SearchData(qm, t, 0, title);
                    } catch(ParseException e){
                        Log.e(TAG, e.getMessage());
                    }
                    if(searchData != null){
                        FavoritesDB.getInstance(context).addSavable(searchData, false);
                        fmr = new FavMedRecord(context, searchData);
                    } else {
                        Log.e(TAG, "MLS -> searchData is null");
                    }
                }

                //Now we handle tags && adding the record to the proper tags
                if(fmr != null){ syncTags(fav, fmr); }

            }
        }
    }

    /**
     * Makes the record's local tags match the server's list. Local tags missing from the list are
     * removed and the listed tags are added. If the entry has no usable tag list, every tag is
     * removed.
     */
    private void syncTags(JSONObject fav, FavMedRecord fmr) throws JSONException{

        FavoritesDB.getRecParamsForTagTable(fmr.getRecord(), fmr.getMedlineSavable());

        boolean clearTags = true;

        //If no tags element is sent, all tags of the record are cleared
        if(fav.has("tags") && !fav.isNull("tags")){

            JSONObject tagsObj = fav.getJSONObject("tags");

            if(tagsObj != null){

                // A tag element whose text contains "[null]" counts as no tags, so all tags are
                // cleared.
                if(tagsObj.has("tag") && !tagsObj.isNull("tag") && !tagsObj.toString().contains("[null]")) {

                    clearTags = false;

                    ArrayList<String> tags = new ArrayList<String>();
                    JSONArray tagsRaw = tagsObj.getJSONArray("tag");
                    for(int j=0; j<tagsRaw.length(); j++){
                        String tagRaw = tagsRaw.getString(j);
                        tags.add(tagRaw);
                    }

                    //see which of the tags already exist, that are not already applied, and remove them from those tags
                    ArrayList<String> tagsVals = TagDialogView.getTagsForFavMedRec(context, fmr);
                    ArrayList<String> tagsToRemove = new ArrayList<String>();
                    for(String s : tagsVals){
                        if(!tags.contains(s)){
                            tagsToRemove.add(s);
                        }
                    }
                    // false: the server's tags are no local change to send back
                    FavoritesDB.getInstance(context).removeRecFromSpecificTags(fmr.getSavable(), tagsToRemove, false);

                    //add the ones sent back
                    FavoritesDB.getInstance(context).addTagsToDB(fmr.getSavable(), tags, false);
                }
            }
        }

        if(clearTags){
            FavoritesDB.getInstance(context).removeRecFromAllTags(fmr.getSavable());
        }
    }

    /** Returns the medical content types(ML + U, S, or C) */
    public static ArrayList<String> getMedlContentTypes(){

        // A new list is built on each call, so callers may change it.
        ArrayList<String> temp = new ArrayList<String>();
        temp.add("MLU");
        temp.add("MLS");
        temp.add("MLC");
        return temp;
    }

    /**
     * Maps a favorite to its type code. Any Record gives "FTD" and a citation gives "MLU". A
     * search gives "MLC" when its parameters contain "st=C" and "MLS" otherwise. Anything else
     * gives "UNKNOWN_CONTENT_TYPE".
     */
    public static String getContentTypeString(Record r, MedlineDBSavable mds){
        String cType = "UNKNOWN_CONTENT_TYPE";
        if(r != null){
            cType = "FTD";
        } else if(mds != null){
            if(mds.getSavableType() == SavableContract.SavableType.citation){
                cType = "MLU";
            } else if(mds.getSavableType() == SavableContract.SavableType.search){
                String params = mds.getParamsString();
                String queryString = (params.contains("st=C")) ? "MLC" : "MLS";
                cType = queryString;
            }
        }
        return cType;
    }

    /**
     * Dispatches on the runtime type, checking Record first; any other savable gives "".
     */
    public String createTumbler(Savable s){

        String t = "";
        if(s instanceof Record){
            t = createRecordTumbler((Record)s);
        } else if(s instanceof MedlineDBSavable){
            t = createTumbler((MedlineDBSavable)s);
        }
        return t;
    }

    /**
     * Format is "key|UTC date|title|tags", e.g. "FTD-12-345|2020-01-31 09:05:00|Title|a,b". Returns ""
     * when the category is not a ContentCategory. A "|" inside the title is not escaped.
     */
    public String createRecordTumbler(Record r){

        String ret = "";
        Category cat = r.getCategory(context);

        if(cat instanceof ContentCategory){
            ContentCategory c = (ContentCategory)cat;
            String key = r.getKeyString();
            Date saveDate = new Date(r.getTime());
            String formattedDate = dateFormat.format(saveDate);
            String subtitle = r.getTitle(context);

            String tumbler = getTagsForTumbler(r);

            ret =   key    + "|" +
            formattedDate  + "|" +
            subtitle       + "|" +
            tumbler;
        }

        return ret;
    }

    /**
     * Builds "code-364-value|date|title|tags", where code is the name of the savable type code.
     * The value is the PMID for a citation and the key string for a search, and stays empty for
     * other types.
     */
    public String createTumbler(MedlineDBSavable m){

        String contentType = m.getSavableTypeCode().name();
        String p = "";

        if(m.getSavableType() == SavableContract.SavableType.citation){
            Citation c = (Citation)m;
            p = c.getPMID();
            Log.i(TAG, "createTumblr params; " + p);
        } else if(m.getSavableType() == SavableContract.SavableType.search){
            p = m.getKeyString();
            Log.i(TAG, "createTumblr; " + p);
        }

        String id = contentType + "-364-" + p;
        // Unlike records, the date comes from getSaveDate.
        Date saveDate = new Date(m.getSaveDate());
        String formattedDate = dateFormat.format(saveDate);
        String subtitle = m.getDisplayString();

        String tumbler = getTagsForTumbler(m);

        String ret =   id          + "|" +
        formattedDate   + "|" +
        subtitle        + "|" +
        tumbler;

        return ret;
    }

    /**
     * Builds a FavMedRecord only to look up its tags, then joins them with commas: [a, b] gives
     * "a,b" and no tags give "". An object that is not a MedlineDBSavable is cast to Record.
     */
    private String getTagsForTumbler(Object o){

        FavMedRecord fmr;

        if(o instanceof MedlineDBSavable){
            fmr = new FavMedRecord(context, (MedlineDBSavable)o);
        } else{
            fmr = new FavMedRecord(context, (Record)o);
        }

        ArrayList<String> tagsVals = TagDialogView.getTagsForFavMedRec(context, fmr);
        String tags = "";
        for(String s : tagsVals){
            tags += s + ",";
        }
        if(tags.length() > 0){
            // Removes the trailing comma left by the loop.
            tags = tags.substring(0, tags.length() - 1);
        }
        Log.i(TAG, "tags for tumbler: " + (tags.length() == 0 ? "(none)" : tags));
        return tags;
    }

    /**
     * The next getSyncFavorites call builds a new instance and reads the URL, key and device ID
     * again.
     */
    public static void resetInstance(){
        instance = null;
    }

}
