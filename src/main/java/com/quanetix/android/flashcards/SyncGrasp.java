/*
 * Talks to the deck server and stores its replies in the local deck database and the app settings.
 * Each public request method starts its own background thread. That thread builds a parameter map
 * whose "subcmd" names the operation, posts it to the one URL built at construction, and parses
 * the JSON reply. It then reports the outcome to the caller through an optional Handler message.
 * Sync data in replies flows through the process* methods into GraspDatabaseHelper. Several
 * requests set the shared grasp_updating property to "true" before posting and reset it to "false"
 * in a finally block, so other code can see that an update is running.
 */
package com.quanetix.android.flashcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.GraspCourse;
import com.quanetix.android.flashcards.SyncDataModels.GraspDecksSyncSubsDataModel;
import com.quanetix.android.flashcards.SyncDataModels.GraspSyncDataModel;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.GsonPostProcessingEnabler;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class SyncGrasp {

    /**
     * The one shared instance, created lazily by getInstance.
     */
    private static SyncGrasp instance = null;
    private static final String TAG = "GRASP_NEW";

    /**
     * Context from the first getInstance call. Every thread started here uses it for properties,
     * the device id, the database and preferences.
     */
    private Context context;
    /**
     * Full endpoint URL, computed once in the constructor. Every request posts here and the
     * operation is chosen only by the "subcmd" parameter.
     */
    private String baseUrl;

    /**
     * Appended directly to the PropsLoader base URL with no separator added, so the base URL must
     * already end in whatever separator the path needs.
     */
    public static final String DEFAULT_BASE_URL_APPEND = "apis/graspdecksapi";


    /**
     * Only the Context passed on the very first call is kept. Later calls return the same instance
     * and ignore their argument, because the constructor runs only while instance is null.
     */
    public static SyncGrasp getInstance(Context context){
        if(instance == null){
            instance = new SyncGrasp(context);
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to build one. The base URL is read once here, so
     * later changes to the configured base URL do not reach this instance.
     */
    private SyncGrasp(Context context) {
        this.context = context;
        baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
    }


    /**
     * Asks the server for the text of card code on page. The handler's Message obj is the
     * "question" string from "data". It is null when the reply is empty or parsing throws, and ""
     * when "question" is absent, since optString returns "" for missing keys.
     */
    public void getQuestionText(final int code, final String page, final Handler postThreadHandler) {
        new Thread(new Runnable() {
            public void run() {
                String ck = PropsLoader.getProperties(context).getCustomerKey();
                // Without a customer key nothing is posted and the thread ends before the handler
                // block, so the caller gets no callback at all.
                if (ck == null || ck.length() <= 0) {
                    return;
                }

                String questionText = null;

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("subcmd", "get-question");
                params.put("ck", ck);
                // The int is turned into a string by concatenation, e.g. 42 becomes "42".
                params.put("code","" + code);
                params.put("page",page);

                try {
                    String json = HttpConnectivity.httpPost(baseUrl, params);
                    Log.i(TAG, "Get Question JSON: "+json);

                    if(!json.equals("")){
                        JSONObject jsonObject = new JSONObject(json);
                        jsonObject = jsonObject.getJSONObject("data");
                        questionText = jsonObject.optString("question");
                    }

                } catch (JSONException | UnknownHostException e) {
                    // Failures are only printed. The handler below still receives a message, with
                    // obj null.
                    e.printStackTrace();
                }

                // The message's what is left at its default of 0.
                if(postThreadHandler != null) {
                    Message msg = new Message();
                    msg.obj = questionText;
                    postThreadHandler.sendMessage(msg);
                }
            }
        }).start();
    }


    /**
     * Asks the server to create a profile with screenName for this device. On success the returned
     * screen name is saved through processScreenname and sent as obj with what 1. Otherwise what
     * is 0 and obj is the server's "message", or "" when the reply was empty or failed to parse.
     */
    public void createProfile(final String screenName, final Handler postThreadHandler) {
        new Thread(new Runnable() {
            public void run() {
                String ck = PropsLoader.getProperties(context).getCustomerKey();
                if (ck == null || ck.length() <= 0) {
                    return;
                }

                // A null or empty name is rejected before any request, and no handler message is
                // sent in that case.
                if (screenName == null || screenName.isEmpty()){
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("subcmd", "create-profile");
                params.put("ck", ck);
                params.put("clid", UBActivity.getDeviceID(context));
                params.put("screenName",screenName);

                boolean success = false;
                String message = "";
                String screennameResponse = null;

                try {
                    String json = HttpConnectivity.httpPost(baseUrl, params);
                    Log.i(TAG, "Create Profile: "+json);

                    if(!json.equals("")){
                        JSONObject jsonObject = new JSONObject(json);

                        // getBoolean throws JSONException when "success" is missing. That lands in
                        // the catch with success false and message "".
                        success = jsonObject.getBoolean("success");

                        if(success){
                            jsonObject = jsonObject.getJSONObject("data");
                            String screenname = jsonObject.optString("screenname");
                            // The stored name changes only when the server returns a non-empty
                            // screenname. Otherwise the handler still gets what 1, but with a null
                            // obj.
                            if (!screenname.isEmpty()){
                                // Update the saved screen name
                                processScreenname(screenname);
                                screennameResponse = screenname;
                            }
                        } else {
                            message = jsonObject.getString("message");
                        }
                    }

                } catch (JSONException | UnknownHostException e) {
                    e.printStackTrace();
                }

                if(postThreadHandler != null) {
                    Message msg = new Message();
                    // what carries the outcome (1 or 0) and obj carries the screen name or the
                    // error text, so receivers must check what before casting obj.
                    msg.what = (success) ? 1 : 0;
                    msg.obj = success ? screennameResponse : message;
                    postThreadHandler.sendMessage(msg);
                }
            }
        }).start();
    }


    public String getScreenName(){

        return null;
    }


    /**
     * Reads grasp_updating with a default of "false" and writes "true" only when it is not already
     * "true", so repeated calls do not rewrite the property.
     */
    public static void setGraspUpdatingIfNotAlready(Context context) {
        String grasp_updating = PropsLoader.getProperties(context).getProperty(PropsLoader.Property.grasp_updating, "false");
        if(!grasp_updating.equals("true")) {
            Log.i(TAG, "SETTING PROPERTY TRUE");
            PropsLoader.getProperties(context).setProperty(PropsLoader.Property.grasp_updating, "true");
        }
    }

    /**
     * Writes "false" unconditionally. Callers run this in finally blocks so the flag is cleared
     * whether the request succeeded or hit a caught exception.
     */
    public static void setGraspNotUpdating(Context context) {
        Log.i(TAG, "SETTING PROPERTY FALSE");
        PropsLoader.getProperties(context).setProperty(PropsLoader.Property.grasp_updating, "false");
    }


    /**
     * Creates a deck on the server. On success the "sync" section of "data" is applied without a
     * wipe, so the new deck lands in the local database, and deckKey is then read from data.deck.
     * The handler gets what 1 with the deck key, or what 0 with the server message.
     */
    public void createDeck(final String title, final String description, final GraspCourse newDeckCourse, final Handler postThreadHandler) {

        new Thread(new Runnable() {
            public void run() {
                setGraspUpdatingIfNotAlready(context);

                String ck = PropsLoader.getProperties(context).getCustomerKey();
                if (ck == null || ck.length() <= 0) {
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("subcmd", "create-deck");
                params.put("ck", ck);
                params.put("clid", UBActivity.getDeviceID(context));
                params.put("title", title);
                params.put("description", description);
                // A null course is sent as courseId "0". A course whose getId() is 7 sends "7".
                params.put("courseId", ""+(newDeckCourse == null ? 0 : newDeckCourse.getId()));

                boolean success = false;
                String message = "";
                String deckKey = null;

                try {
                    String json = HttpConnectivity.httpPost(baseUrl, params);
                    Log.i(TAG, "Create Deck: "+json);

                    if(!json.equals("")){
                        JSONObject jsonObject = new JSONObject(json);

                        success = jsonObject.getBoolean("success");

                        if(success){

                            // We processed what is in the sync portion, the deck you created should now
                            // be available in the app.
                            jsonObject = jsonObject.getJSONObject("data");
                            // optString gives "" when "sync" is absent. Gson returns null for
                            // empty input, and processSubscriptions treats a null model as nothing
                            // to apply.
                            String sync = jsonObject.optString("sync");
                            // Each parse builds a new Gson with GsonPostProcessingEnabler
                            // registered as a type adapter factory, the same setup used by every
                            // parse in this class.
                            GraspDecksSyncSubsDataModel syncSubsDataModel = new GsonBuilder()
                                    .registerTypeAdapterFactory(new GsonPostProcessingEnabler())
                                    .create()
                                    .fromJson(sync, GraspDecksSyncSubsDataModel.class);
                            // With wipeAll false, only listed subscriptions are added or updated
                            // and listed unsubscriptions removed. Other local decks stay as they
                            // are.
                            processSubscriptions(syncSubsDataModel, false);

                            // This runs after the sync data is already stored. If "deck" or
                            // "deckKey" is missing, the JSONException leaves success true and
                            // deckKey null, so the handler gets what 1 with a null obj.
                            jsonObject = jsonObject.getJSONObject("deck");
                            if(jsonObject != null) {
                                deckKey = jsonObject.getString("deckKey");
                            }

                        } else {
                            message = jsonObject.getString("message");
                        }
                    }

                } catch (JSONException | UnknownHostException e) {
                    e.printStackTrace();
                } finally {
                    // The flag is cleared here even when parsing throws partway through.
                    setGraspNotUpdating(context);
                }

                if(postThreadHandler != null) {
                    Message msg = new Message();
                    msg.what = (success) ? 1 : 0;
                    msg.obj = success ? deckKey : message;
                    postThreadHandler.sendMessage(msg);
                }
            }
        }).start();
    }


    /**
     * Adds a card to deck on the server. On success the reply's sync data is applied without a
     * wipe. The handler gets what 1 with a null obj, or what 0 with the server message.
     */
    public void createQuestion(final int catcode, final int code, final String page, final String question, final String note, final Deck deck, final Handler postThreadHandler) {

        new Thread(new Runnable() {
            public void run() {
                setGraspUpdatingIfNotAlready(context);

                String ck = PropsLoader.getProperties(context).getCustomerKey();
                if (ck == null || ck.length() <= 0) {
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("subcmd", "add-card");
                params.put("ck", ck);
                params.put("clid", UBActivity.getDeviceID(context));
                // deck must not be null, because its key is read here without a check.
                params.put("dk", deck.getDeckKey());
                params.put("catcode", "" + catcode);
                params.put("code", "" + code);
                params.put("page", page);
                params.put("question", question);
                // The "note" key is sent only for a non-empty note, so an empty note is simply
                // absent from the request.
                if(note != null && !note.isEmpty()) {
                    params.put("note", note);
                }

                boolean success = false;
                String message = "";

                try {
                    String json = HttpConnectivity.httpPost(baseUrl, params);
                    Log.i(TAG, "Create Card: "+json);

                    if(!json.equals("")){
                        JSONObject jsonObject = new JSONObject(json);

                        success = jsonObject.getBoolean("success");

                        if(success){

                            // We processed what is in the sync portion, the question you created should now
                            // be available in the app.
                            jsonObject = jsonObject.getJSONObject("data");
                            String sync = jsonObject.optString("sync");
                            GraspDecksSyncSubsDataModel syncSubsDataModel = new GsonBuilder()
                                    .registerTypeAdapterFactory(new GsonPostProcessingEnabler())
                                    .create()
                                    .fromJson(sync, GraspDecksSyncSubsDataModel.class);
                            processSubscriptions(syncSubsDataModel, false);

                        } else {
                            message = jsonObject.getString("message");
                        }
                    }

                } catch (JSONException | UnknownHostException e) {
                    e.printStackTrace();
                } finally {
                    setGraspNotUpdating(context);
                }

                if(postThreadHandler != null) {
                    Message msg = new Message();
                    msg.what = (success) ? 1 : 0;
                    msg.obj = success ? null : message;
                    postThreadHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Subscribes to deckKey when subscribe is true, otherwise unsubscribes. The sync data in any
     * non-empty reply is applied without reading a success field. The handler gets 1 once that
     * data is stored, and 0 when the reply was empty or parsing threw.
     */
    public void subscribeToggle(final boolean subscribe, final String deckKey, final Handler postThreadHandler) {

        new Thread(new Runnable() {
            public void run() {
                setGraspUpdatingIfNotAlready(context);

                String ck = PropsLoader.getProperties(context).getCustomerKey();
                if (ck == null || ck.length() <= 0) {
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("subcmd", subscribe ? "addsub" : "remsub");
                params.put("ck", ck);
                params.put("clid", UBActivity.getDeviceID(context));
                params.put("dk", deckKey);

                boolean needsRefreshSubs = false;
                try {
                    String json = HttpConnectivity.httpPost(baseUrl, params);
                    Log.i(TAG, "SubscribeToggle JSON: "+json);

                    if(!json.equals("")){
                        JSONObject jsonObject = new JSONObject(json);
                        // getJSONObject throws when "data" is missing. That sends control to the
                        // catch, so the handler receives 0.
                        jsonObject = jsonObject.getJSONObject("data");
                        String sync = jsonObject.optString("sync");
                        GraspDecksSyncSubsDataModel syncSubsDataModel = new GsonBuilder()
                                .registerTypeAdapterFactory(new GsonPostProcessingEnabler())
                                .create()
                                .fromJson(sync, GraspDecksSyncSubsDataModel.class);
                        processSubscriptions(syncSubsDataModel, false);
                        // Set only after processSubscriptions returns, so a 1 means the local
                        // database is already updated.
                        needsRefreshSubs = true;
                    }

                } catch (JSONException | UnknownHostException e) {
                    e.printStackTrace();
                } finally {
                    setGraspNotUpdating(context);
                }

                if(postThreadHandler != null) {
                    if(needsRefreshSubs) {
                        postThreadHandler.sendEmptyMessage(1);
                    } else {
                        postThreadHandler.sendEmptyMessage(0);

                    }
                }
            }
        }).start();
    }

    /**
     * Likes or unlikes deckKey on the server. Unlike the other write requests, it leaves the
     * grasp_updating flag alone. The whole "data" object is parsed as a full sync model to get
     * per-deck counts.
     */
    public void likeToggle(final boolean like, final String deckKey, final Handler postThreadHandler) {

        new Thread(new Runnable() {
            public void run() {
                String ck = PropsLoader.getProperties(context).getCustomerKey();
                if (ck == null || ck.length() <= 0) {
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("subcmd", like ? "likedeck" : "unlikedeck");
                params.put("ck", ck);
                params.put("clid", UBActivity.getDeviceID(context));
                params.put("dk", deckKey);

                boolean needsRefreshSubs = false;
                try {
                    String json = HttpConnectivity.httpPost(baseUrl, params);
                    Log.i(TAG, "LikeToggle JSON: "+json);

                    if(!json.equals("")){
                        JSONObject jsonObject = new JSONObject(json);
                        String data = jsonObject.optString("data");
                        GraspSyncDataModel syncDataModel = new GsonBuilder()
                                .registerTypeAdapterFactory(new GsonPostProcessingEnabler())
                                .create()
                                .fromJson(data, GraspSyncDataModel.class);
                        // optBoolean returns false when "success" is missing. In that case nothing
                        // is stored locally and the handler gets 0.
                        boolean success = jsonObject.optBoolean("success");
                        if(success) {
                            // getDeck can return null for a deck that is not stored, as the
                            // unsubscribe handling shows; such a deck has no local row to update.
                            Deck deck = GraspDatabaseHelper.getInstance(context).getDeck(deckKey);
                            if (deck != null) {
                                deck.setUserLikes(like);
                                GraspDatabaseHelper.getInstance(context).addOrUpdateDeck(deck);
                            }

                            //we have counts now
                            processCounts(syncDataModel.getCounts());
                            needsRefreshSubs = true;
                        }
                    }

                } catch (JSONException | UnknownHostException e) {
                    e.printStackTrace();
                }

                if(postThreadHandler != null) {
                    if(needsRefreshSubs) {
                        postThreadHandler.sendEmptyMessage(1);
                    } else {
                        postThreadHandler.sendEmptyMessage(0);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs the sync on a new thread when a customer key exists. The handler always gets an empty
     * message 0, whether the sync ran, succeeded or failed, so it signals only completion.
     */
    public void sync(final boolean forceInitial, final Handler postThreadHandler) {

        new Thread(new Runnable() {
            public void run() {
                String ck = PropsLoader.getProperties(context).getCustomerKey();
                if (ck != null && ck.length() > 0) {
                    syncUnthreaded(ck, forceInitial);
                }

                if(postThreadHandler != null) {
                    postThreadHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * synchronized on the instance, so overlapping sync() calls run one after another. The other
     * request methods are not synchronized and can run alongside a sync.
     */
    private synchronized void syncUnthreaded(String ck, boolean forceInitial) {
        HashMap<String, String> params = new HashMap<String, String>();
        long lastSync = GraspDatabaseHelper.getInstance(context).getLastSync();
        // An initial sync happens when forced or when no sync was ever recorded. For example,
        // lastSync 0 sends "initsubs" and wipes local decks, while lastSync 1700 sends "syncsubs"
        // and merges.
        boolean initial = forceInitial || (lastSync == 0);

        setGraspUpdatingIfNotAlready(context);

        Log.i(TAG, "SYNCING GRASP");
        Log.i(TAG, "ForceInitial: "+forceInitial);
        Log.i(TAG, "LastSync: "+lastSync);
        Log.i(TAG, "Initial: "+initial);

        if(initial) {
            params.put("subcmd", "initsubs");
        } else {
            params.put("subcmd", "syncsubs");
        }
        params.put("ck", ck);
        params.put("clid", UBActivity.getDeviceID(context));

        try {
            //send it and we get back a JSON
            String json = HttpConnectivity.httpPost(baseUrl, params);
            Log.i(TAG, "syncgrasp JSON: "+json);

            //handle response
            if(!json.equals("")) {
                JSONObject jsonObject = new JSONObject(json);
                String data = jsonObject.optString("data");
                GraspSyncDataModel syncDataModel = new GsonBuilder()
                        .registerTypeAdapterFactory(new GsonPostProcessingEnabler())
                        .create()
                        .fromJson(data, GraspSyncDataModel.class);

                // initial is passed as wipeAll, so a full sync first clears decks through
                // deleteAllExceptProgress and then applies the reply.
                processSubscriptions(syncDataModel.getSync(), initial);
                processCounts(syncDataModel.getCounts());
                processScreenname(syncDataModel.getScreenname());

                // Categories and courses are each replaced wholesale when present. A null list
                // leaves the stored ones unchanged.
                processGraspCategories(syncDataModel.getGraspCategories());
                processGraspCourses(syncDataModel.getGraspCourses());

                // The timestamp is stored only after every process step returns. If an exception
                // is caught, a lastSync of 0 stays 0, so the next call is an initial sync again.
                long timestamp = System.currentTimeMillis();
                GraspDatabaseHelper.getInstance(context).setLastSync(timestamp);
                Log.i(TAG, "Sync Grasp Success");
            }

        } catch (JSONException | UnknownHostException e) {
            e.printStackTrace();
            Log.i(TAG, "Sync Grasp FAILURE!!!");
        } finally {
            // Runs on success, on a caught exception, and on an empty reply alike.
            setGraspNotUpdating(context);
        }
    }

    /**
     * Saves the name both through PropsLoader and in default SharedPreferences under the
     * preference key. A null or empty name is ignored, so an existing saved name is never cleared.
     */
    private void processScreenname(String screenname) {
        if (screenname == null || screenname.isEmpty()) return;

        PropsLoader.getProperties(context).setGraspScreenName(screenname, context);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.pref_grasp_screenname_key), screenname);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Writes likes and subscriber counts for each deck key through setCounts. A null list does
     * nothing.
     */
    public void processCounts(List<GraspSyncDataModel.GraspSyncCountsDataModel> counts) {
        if (counts != null) {
            for(GraspSyncDataModel.GraspSyncCountsDataModel count : counts) {
                String deckKey = count.getDeckKey();
                int likes = count.getLikes();
                int subs = count.getSubs();

                GraspDatabaseHelper.getInstance(context).setCounts(deckKey, likes, subs);
            }
        }
    }

    /**
     * Works in a fixed order: optional wipe, add or update subscribed decks, remove unsubscribed
     * decks, then, only after a wipe, reset the cardbox of decks no longer present.
     */
    public void processSubscriptions(GraspDecksSyncSubsDataModel syncSubsDataModel, boolean wipeAll) {
        // delete all the previous decks except progress
        if(wipeAll) {
            // The wipe runs even when the model is null, so an initial sync with an empty reply
            // ends with no decks kept.
            GraspDatabaseHelper.getInstance(context).deleteAllExceptProgress();
        }

        //check for null (empty json response)
        if(syncSubsDataModel != null) {
            // Unsubscriptions are read here but applied after the subscriptions. A deck key listed
            // in both ends up removed.
            List<GraspDecksSyncSubsDataModel.UserDeckSubscription> unsubs = syncSubsDataModel.getUnsubsList();

            //update/add the new ones
            List<GraspDecksSyncSubsDataModel.UserDeckSubscription> subs = syncSubsDataModel.getSubsList();
            if(subs != null) {
                for(GraspDecksSyncSubsDataModel.UserDeckSubscription sub : subs) {
                    GraspDatabaseHelper.getInstance(context).addOrUpdateDeck(sub.getDeck());
                }
            }

            //then handle the unsubs
            if (unsubs != null) {
                for (GraspDecksSyncSubsDataModel.UserDeckSubscription sub : unsubs) {
                    String deckKey = sub.getDeckKey();

                    //get the deck to unsubscribe
                    Deck deck = GraspDatabaseHelper.getInstance(context).getDeck(deckKey);
                    if (deck != null) {
                        //unsubscribe
                        GraspDatabaseHelper.getInstance(context).removeDeck(deck);
                    }
                }
            }

            if (wipeAll) {
                //reset cardbox for all NOT SUBSCRIBED decks
                List<Integer> cardboxDeckIds = GraspDatabaseHelper.getInstance(context).getAllCardboxDeckIds();
                List<Integer> activeDeckIds = GraspDatabaseHelper.getInstance(context).getAllDecksIds();
                // The set difference keeps cardbox ids with no active deck. For example, cardbox
                // [1,2,3] and active [2] leave [1,3], and those two are reset.
                cardboxDeckIds.removeAll(activeDeckIds);
                for(Integer id : cardboxDeckIds) {
                    GraspDatabaseHelper.getInstance(context).resetDeckCardbox(id);
                }
            }
        }
    }

    /**
     * A null list keeps the stored categories. Any list, even an empty one, clears them first and
     * then adds each id, so an empty list leaves none stored.
     */
    public void processGraspCategories(List<Integer> categories) {
        if(categories == null) return;

        GraspDatabaseHelper.getInstance(context).clearGraspCategories();

        for(Integer id : categories) {
            GraspDatabaseHelper.getInstance(context).addGraspCategory(id);
        }
    }


	/**
	 * Same replace-or-keep rule as categories. Each map entry stores a course id with its name.
	 */
	public void processGraspCourses(Map<Integer, String> courses) {
        if(courses == null) return;

		GraspDatabaseHelper.getInstance(context).clearGraspCourses();

		for(Map.Entry<Integer, String> c : courses.entrySet()) {
			GraspDatabaseHelper.getInstance(context).addGraspCourse(c.getKey(), c.getValue());
		}
	}

}
