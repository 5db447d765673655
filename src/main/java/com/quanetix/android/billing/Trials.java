/*
 * Keeps an encrypted, device-local record of the user's subscriptions and trials, and combines it
 * with purchase-service replies to decide which purchase status to report. processTrialStatus asks
 * Billing for its response code and latest purchase and forwards that purchase to the purchase
 * service. The reply reaches processGIAPSJSON, which stores the customer key, compares the server
 * subscriptions with the stored ones, rewrites the store when they differ and posts a
 * PurchaseStatus message to the caller's Handler. The store is this Properties object saved to a
 * file: the subscription list as JSON text is split into chunks, and each chunk is RSA-encrypted
 * with its own AndroidKeyStore key pair under a numbered property. getCurrentTBs reverses this, so
 * property indices and key alias indices must line up chunk for chunk.
 */
package com.quanetix.android.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SplashScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose Properties entries are the encrypted chunks of the stored subscription list,
 * named PROP_NAME plus a zero-based index. Obtain it through getInstance, which also rebuilds it
 * when the backing file is gone.
 */
public class Trials extends Properties {

	/**
	 * The ordinal of each value is sent as Message.what to the caller's Handler, so reordering
	 * these values changes the codes that receivers compare against.
	 */
	public enum PurchaseStatus{
		has_purchases,
		nothing_purchased,
		error
	}

	/**
	 * Read from each Subscription. isExpired treats TRIAL_CANCELLED and EXPIRED as expired without
	 * looking at a date, and checks the date only for TRIAL.
	 */
	public enum SubStatus{
		LIVE,
		TRIAL,
		TRIAL_CANCELLED,
		EXPIRED
	}

    /**
     * SYNC on any server subscription forces pushSyncData in processGIAPSJSON. A change in this
     * value between the stored and server copies also counts as a difference in
     * compareLocalWithServer.
     */
    public enum DRMAction{
        NONE,
        CLEAR,
        SYNC
    }

	/**
	 * Provider name used both to open the key store and to generate key pairs in createAlias.
	 */
	private static final String KS_NAME = "AndroidKeyStore";

	/**
	 * Base of every key alias; getAliasName appends the package suffix and the chunk index.
	 */
	private static final String ALIAS_NAME = "ubal";
	private static final String CERT_NAME = "CN=AcmeHealth, O=Acme Health Inc";
	public static final String TRIALMESSAGE_IAA_PARCEL_NAME = "trial_message_iaa";

    /**
     * Chunk i of the encrypted list is stored under this prefix followed by i, starting at 0, and
     * getCurrentTBs reads the keys back in that same order.
     */
    private static final String PROP_NAME = "kpprop"; //property key prefix for the encrypted trials data

    private static final String FILE_NAME = "kpro"; //file used for storing trials data

    /**
     * Cached singleton; getInstance discards it when the backing file no longer exists.
     */
    private static Trials instance;
    /**
     * Last segment of the package name, set at the end of the constructor and part of every key
     * alias.
     */
    private String aliasNameSuffix;

    public static final String TAG = "ub-bi3";

	/**
	 * Stays null when the AndroidKeyStore can't be obtained in the constructor.
	 */
	private KeyStore ks = null;

	/**
	 * Loads any saved chunks from the app directory and opens the AndroidKeyStore. Both steps log
	 * or print their failures instead of throwing, so an instance is always returned.
	 */
	private Trials(Context context) {

	    // The file holds only the encrypted chunks; when it is missing, save writes the
	    // still-empty properties so that kFileExists becomes true.
	    String kFilePath = UBActivity.getAppDir(context) + FILE_NAME;
        File f = new File(kFilePath);
        try {
            if (f.exists()) {
                DataInputStream inStream = new DataInputStream(new FileInputStream(kFilePath));
                load(inStream);
                inStream.close();
            }else{
                save(context); //this will create the file
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

		// The AndroidKeyStore must be loaded with a null parameter before use. Its entries persist
		// across runs, so the key pairs for the stored chunks are found again here.
		try {
			ks = KeyStore.getInstance(KS_NAME);

			ks.load(null);
		} catch (KeyStoreException e) {
			Logr.e(TAG, "Trials(), " + e.toString());
		} catch (NoSuchAlgorithmException e) {
			Logr.e(TAG, "Trials(), " + e.toString());
		} catch (CertificateException e) {
			Logr.e(TAG, "Trials(), " + e.toString());
		} catch (IOException e) {
			Logr.e(TAG, "Trials(), " + e.toString());
		}

        // For example, a package name a.b.c gives the suffix c.
        String pkgName = context.getPackageName();
        aliasNameSuffix = pkgName.substring(pkgName.lastIndexOf('.') + 1);
    }

    /**
     * Rebuilds the instance when the backing file is missing, so the cached properties never
     * outlive their file. The new instance then recreates an empty file.
     */
    public static Trials getInstance(Context context){
        if (!kFileExists(context)) { //this is necessary due to our singleton approach
            instance = null;
        }

        if (instance == null) {
            instance = new Trials(context);
        }

        return instance;
    }

    /**
     * Uses the same path as the constructor and save.
     */
    private static boolean kFileExists(Context ctx) {
        String kFilePath = UBActivity.getAppDir(ctx) + FILE_NAME;
        File f = new File(kFilePath);
        return f.exists();
    }

    /**
     * True when the file exists but is zero bytes or the instance holds no properties. Calling
     * getInstance here may rebuild the singleton first.
     */
    private static boolean kFileIsEmpty(Context ctx) {
        String kFilePath = UBActivity.getAppDir(ctx) + FILE_NAME;
        File f = new File(kFilePath);
        return (f.exists() && (f.length() == 0 || getInstance(ctx).isEmpty()));
    }

    /**
     * Runs the purchase check. Offline without usable local data, it posts an error and stops.
     * Otherwise it reads the Billing response code and latest purchase, and sends that purchase to
     * the purchase service. Results reach postThreadHandler either directly from here or through
     * processGIAPSJSON once the service reply arrives on customPostThreadHandler.
     */
    public void processTrialStatus(final UBActivity uba,
                                   final Handler postThreadHandler,
                                   final SplashScreen sScrn,
                                   Billing bill){

        final Context ctx = uba.getApplicationContext();
        int connType = UBActivity.getConnectionType(uba);

        // -1 means there is no network. An error is only posted when local data can't vouch for
        // access, and processing then stops; otherwise it continues below.
        if(connType == -1) {
            Logr.i(Trials.TAG, "processTrialStatus NO CONNECTION!");

            //without a connection, report an error if any trial has expired or no trials data is stored
            if (getIsAnyTrialExpired() || !kFileExists(ctx) || kFileIsEmpty(ctx)) {
                // getIsAnyTrialExpired decrypts the stored list, and a cancelled trial counts as
                // expired there, so a cancelled trial alone is enough to block offline use.
                Message msg = new Message();
                msg.what = Trials.PurchaseStatus.error.ordinal();
                String errMsg = uba.getString(R.string.query_purchase_fail_reason_6);
                msg.obj = errMsg;
                postThreadHandler.sendMessage(msg);
                return;
            }
        }

        try{
            ArrayList<String> skuList = new ArrayList<>();

            if (sScrn!=null)
                sScrn.setProgress(10);

            // Any response code other than 0 is treated as a failed query. Purchase data and
            // signature are still fetched below but are then ignored.
            int billingResponseResult = bill.getBillingResponseResult();

            //call billing api
            StringBuilder purchaseData = new StringBuilder();
            StringBuilder signature = new StringBuilder();

            // Billing fills both builders with the most recent purchase and returns whether any
            // purchase, history included, exists.
            boolean hasPurchases = bill.getMostRecentPurchaseDataAndSignature(purchaseData, signature);
            String purchaseDataStr = purchaseData.toString();
            String signatureStr = signature.toString();

            if (sScrn!=null)
                sScrn.setProgress(20);

            if (billingResponseResult != 0) {
                Logr.e(Trials.TAG, "subs and inapp are empty, an error occurred, resp code: " + billingResponseResult);

                if (postThreadHandler != null) {
                    Message msg = new Message();
                    msg.what = Trials.PurchaseStatus.error.ordinal();
                    String errMsg = uba.getString(R.string.query_purchase_fail_reason_2);
                    msg.obj = errMsg;
                    postThreadHandler.sendMessage(msg);
                }
            } else {
                // nothing_purchased is posted with no obj.
                if (!hasPurchases) {
                    Logr.i(Trials.TAG, "0 purchases (not even history purchases)");
                    //no trials and no purchases for this account
                    Message msg = new Message();
                    msg.what = Trials.PurchaseStatus.nothing_purchased.ordinal();
                    postThreadHandler.sendMessage(msg);
                } else {
                    if(hasPurchases){
                        // When the result is true but the purchase data is empty, no message is
                        // posted from this method.
                        if(!purchaseDataStr.isEmpty()) {
                            Logr.i(Trials.TAG, "purchaseData length: " + purchaseDataStr.length() + ", signature length: " + signatureStr.length());

                            // Created on the calling thread, so that thread must have a Looper.
                            // The callback receives the service reply JSON in msg.obj and hands it
                            // to processGIAPSJSON, which posts the final status to
                            // postThreadHandler.
                            Handler customPostThreadHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (sScrn!=null)
                                        sScrn.setProgress(70);

                                    boolean pushSyncData = processGIAPSJSON(uba, (String) msg.obj, postThreadHandler, sScrn);

                                    return pushSyncData;
                                }
                            });

                            // In the fake_jsons test mode no billing call is made; a canned reply
                            // is posted to the same callback instead.
                            if(TrialsTesting.ON && TrialsTesting.TEST_TYPE == TrialsTesting.TestType.fake_jsons){
                                Trials.callPurchaseServiceTest(customPostThreadHandler);
                            }else {
                                if (sScrn!=null)
                                    sScrn.setProgress(60);

                                int macthCode = -1;
                                int isTest = 0;

                                // Both handlers are passed to Billing. The service reply reaches
                                // processGIAPSJSON only through customPostThreadHandler's
                                // callback.
                                Billing.callPurchaseService(uba, macthCode, isTest, purchaseDataStr, signatureStr, postThreadHandler, customPostThreadHandler);
                            }
                        }
                    }
                }
            }

        }catch(Exception e) {
            // Any exception from the billing calls is reported with the same reason text as a
            // non-zero response code.
            e.printStackTrace();

            Logr.e(Trials.TAG, "queryPurchasedItems re: " + e);

            if (postThreadHandler != null) {
                Message msg = new Message();
                msg.what = Trials.PurchaseStatus.error.ordinal();
                String errMsg = uba.getString(R.string.query_purchase_fail_reason_2);
                msg.obj = errMsg;
                postThreadHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Turns the purchase-service JSON into a status message. It stores the customer key and its
     * active flag, rebuilds the server subscription map, decides whether a sync must be pushed and
     * rewrites the encrypted store when the server differs. The finally block then saves the props
     * and posts the message on every path, the early return and JSON errors included. msg.arg1 is
     * 1 when a sync is needed and 0 otherwise.
     */
    public boolean processGIAPSJSON(final UBActivity uba, String trialsJSONData,
                                    final Handler postThreadHandler, SplashScreen ss){

	    //handles the purchase service response for a purchase or a getPurchases query

        boolean pushSyncData = false;

        Message msg = new Message();
        PurchaseStatus status = PurchaseStatus.error;

        ArrayList<String> expCatCodes = new ArrayList<>();

        ArrayList<String> serverProdIds = new ArrayList<>();

        //the offline error message is sent without the JSON appended
        boolean appendJSONToError = true;

        try {
                // A null or empty reply ends here, but the finally block still posts the message.
                if (trialsJSONData != null && trialsJSONData.length() > 0) {
                    trialsJSONData = trialsJSONData.trim();
                    //continue
                } else {
                    Logr.i(TAG, "processGIAPSJSON unbound purchase service json is NULL!");
                    status = PurchaseStatus.error;
                    // With no reply, the outcome follows the offline rule in processTrialStatus.
                    // It is an error with reason 6 and no JSON appended when local data can't
                    // vouch for access; otherwise it is nothing_purchased.
                    if(getIsAnyTrialExpired() || !kFileExists(uba) || kFileIsEmpty(uba)){
                        status = Trials.PurchaseStatus.error;
                        String errMsg = uba.getString(R.string.query_purchase_fail_reason_6);
                        msg.obj = errMsg;
                        appendJSONToError = false;
                    }else{
                        status = Trials.PurchaseStatus.nothing_purchased;
                    }
                    return false;
                }

                Logr.i(TAG, "processGIAPSJSON, callPurchaseService json received");
                Logr.i(TAG, "processGIAPSJSON, callPurchaseService json length: " + trialsJSONData.length());

                JSONObject jObj = new JSONObject(trialsJSONData);

                // optString returns an empty string for a missing key. A missing or empty customer
                // key therefore gives the reason 5 error, which the finally block extends with the
                // JSON.
                String customerKey = jObj.optString("customer_key");
                if(customerKey.length() == 0){
                    Logr.i(TAG, "processGIAPSJSON, customerKey null");
                    status = PurchaseStatus.error;
                    String errMsg = uba.getString(R.string.query_purchase_fail_reason_5);
                    msg.obj = errMsg;
                }else{

                    // A missing key_status counts as active; any value other than active, ignoring
                    // case, stores false.
                    String keyStatus = jObj.optString("key_status", "active");

                    PropsLoader props = PropsLoader.getProperties(uba);

                    props.setCustomerKey(uba, customerKey);
                    props.setProperty(PropsLoader.Property.is_key_active.name(),
                            (keyStatus.equalsIgnoreCase("active")? "true" : "false"));

                    // Any preview status other than syncing_done forces a sync.
                    if (props.getPreviewStatus() != PropsLoader.PreviewStatus.syncing_done) {
                        Logr.i(TAG, "props preview status: " + props.getPreviewStatus().name() + ", forcing sync");
                        pushSyncData = true;
                    }

                    //collect the server's subscriptions
                    JSONArray itemData = jObj.optJSONArray("subscriptions");

                    // Without a subscriptions array the stored list is left untouched, and only
                    // the preview status decides the sync.
                    if(itemData != null){

                        int len = itemData.length();

                        HashMap<String, Subscription> serverTBs = new HashMap<>();

                        // Decrypted once, so every comparison below sees the stored state from
                        // before this reply.
                        HashMap<String, Subscription> currentTBs = getCurrentTBs();

                        for(int i = 0; i < len; ++i){
                            // getJSONObject throws JSONException for an element that isn't an
                            // object; the status then stays error.
                            JSONObject jObjElem = itemData.getJSONObject(i);

                            Subscription s = new Subscription(jObjElem);

                            Trials.SubStatus status1 = s.getSubStatus();
                            Trials.DRMAction action = s.getDrmAction();

                            Logr.i(TAG, "processGIAPSJSON(), adding sub to encrypt: " + s.getProdId() +
                                                ", exp: " + s.getExpDate() + ", " + status1.toString());

                            if(action == DRMAction.SYNC){
                                Logr.i(TAG, "drmAction: " + action.name() + ", forcing sync");
                                pushSyncData = true;
                            }

                            if(status1 != SubStatus.TRIAL && status1 != SubStatus.TRIAL_CANCELLED){
                                SubStatus expiredStatus = SubStatus.EXPIRED;
                            }

                            // Keyed by product id, so a later element with the same product id
                            // replaces an earlier one.
                            serverTBs.put(s.getProdId(), s);
                            serverProdIds.add(s.getProdId());
                        }

                        // Must run before the store is rewritten, because it treats product ids
                        // missing from currentTBs as new trials.
                        logFirebaseEvent(uba, serverTBs, currentTBs);

                        // Differences in presence, status, DRM action or count force a sync. For
                        // example, server A and B against local A, B and C passes the loop but
                        // fails the size check, giving true.
                        if (compareLocalWithServer(serverTBs, currentTBs)) {
                            Logr.i(TAG, "processGIAPSJSON(), serverProdIds are different from what's stored locally, forcing sync");
                            pushSyncData = true;
                        }

                        // Compares whole string forms, so a change in any field rewrites the store
                        // even when no sync is forced. The rewrite also replaces every key pair.
                        if (compareLocalWithServerPlus(serverTBs, currentTBs)) {
                            Logr.i(TAG, "processGIAPSJSON(), compareLocalWithServerPlus found subs were different");
                            encryptAllSubs(uba, serverTBs, ss);
                        }
                    }

                    // active_key is not syncing_done, so later replies also force a sync while the
                    // preview status stays at this value.
                    if(pushSyncData){
                        props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
                        msg.arg1 = 1;
                    }else{
                        msg.arg1 = 0;
                    }

                    // Reached only with a non-empty customer key; the subscriptions array may
                    // still be absent.
                    status = PurchaseStatus.has_purchases;

                }
        } catch (JSONException e) {
            e.printStackTrace();
            Logr.i(TAG, "JSONException: " + e.getMessage());
        } finally{

            // The props are saved on every path, including after a JSON error.
            PropsLoader.getProperties(uba).save(uba);

            Logr.i(TAG, "Trials.processGIAPSJSON(), finishing, sync: " + pushSyncData + ", expInvIds: " + expCatCodes.size());

            if (postThreadHandler != null) {

                // what carries the PurchaseStatus ordinal. On success, obj carries the raw reply
                // JSON; on error, it carries a reason text.
                msg.what = status.ordinal();
                if(status == PurchaseStatus.error){
                    // A null obj here means a JSON parse error, which gets reason 3 plus the JSON.
                    // Reason 5 gets the same suffix appended, while reason 6 from the empty-reply
                    // path is sent as is.
                    if(msg.obj == null) {
                        String errMsg = uba.getString(R.string.query_purchase_fail_reason_3) + " An error occurred recording your purchase receipt from Google. Please try again later, or contact Acme Health. JSON: ";
                        msg.obj = errMsg + ((trialsJSONData != null) ? trialsJSONData : "is null");
                    }else if(appendJSONToError){
                        msg.obj += " An error occurred recording your purchase receipt from Google. Please try again later, or contact Acme Health. JSON: ";
                        msg.obj += ((trialsJSONData != null) ? trialsJSONData : "is null");
                    }
                }else{
                    msg.obj = trialsJSONData;
                }

                postThreadHandler.sendMessage(msg);
            }
        }

        return false;

	}

    /**
     * Posts the canned reply at TrialsTesting.CUR_JSON from a new thread. Delivery happens on the
     * thread that owns the handler, as with a real service reply.
     */
    private static void callPurchaseServiceTest(final Handler customPostThreadHandler) {

        Thread testThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String unbPurchaseServiceJSON = TrialsTesting.fakeJSONs[TrialsTesting.CUR_JSON];

                // Create an offload message to some UI thread.
                Message message = new Message();
                message.obj = unbPurchaseServiceJSON;

                // Send to the UI thread.
                if (customPostThreadHandler !=null)
                    customPostThreadHandler.sendMessage(message);
            }
        });

        testThread.start();
    }


	/**
	 * method to check for any differences between local and server subs
	 */
    private boolean compareLocalWithServer(HashMap<String, Subscription> serverTBs,
                                           HashMap<String, Subscription> currentTBs) {
        // Returns true at the first server product id that is missing locally or differs in status
        // or DRM action; other fields are ignored here.
        for (String prodId : serverTBs.keySet()) {
            //check by presence:
            if(!currentTBs.containsKey(prodId)){
                return true;
            }

            Subscription serverSub = serverTBs.get(prodId);
            Subscription currentSub = currentTBs.get(prodId);

            if(!serverSub.getSubStatus().equals(currentSub.getSubStatus())){
                return true;
            }

            if(!serverSub.getDrmAction().equals(currentSub.getDrmAction())){
                return true;
            }
        }

        //it can be the case that there are fewer server subs than current subs; the check below
        //allows for that possibility
        if(currentTBs.size() <= serverTBs.size()){
            // Every server id is present locally at this point, so equal sizes mean equal key
            // sets. A larger local map means a stored id is no longer on the server.
            return false;
        }

        return true;
    }


	/**
	 * method to check for any differences between local and server subs
	 */
    private boolean compareLocalWithServerPlus(HashMap<String, Subscription> serverTBs,
                                               HashMap<String, Subscription> currentTBs) {
        // Uses the same presence and size rules as compareLocalWithServer, but compares the whole
        // string form of each pair instead of two fields.
        for (String prodId : serverTBs.keySet()) {
            //check by presence:
            if(!currentTBs.containsKey(prodId)){
                return true;
            }

            Subscription serverSub = serverTBs.get(prodId);
            Subscription currentSub = currentTBs.get(prodId);

            //when the sub status changes from TRIAL to LIVE, it means that the serverEntitlements
            //are now different than the local, so we need to encrypt and overwrite what's saved
            //locally:
            if(!serverSub.toString().equals(currentSub.toString())){
                return true;
            }
        }

        //it can be the case that there are fewer server subs than current subs; the check below
        //allows for that possibility
        if(currentTBs.size() <= serverTBs.size()){
            return false;
        }

        return true;
    }

	/**
	 * method for checking if any of the stored trials has expired
	 */
	public boolean getIsAnyTrialExpired() {

        boolean result = false;

        HashMap<String, Subscription> currentTBs = getCurrentTBs();

        // The lowercased name matches trial for TRIAL and TRIAL_CANCELLED only. LIVE and EXPIRED
        // subs are skipped, so an expired paid sub does not make this true.
        for (String prodId : currentTBs.keySet()) {
            Subscription s = currentTBs.get(prodId);

            if(s.getSubStatus().name().toLowerCase().startsWith("trial")){
                if (isExpired(s, true)){
                    result = true;
                    Logr.i(TAG, "getIsAnyTrialExpired(), tb is expired: " + s.toString());
                    break;
                }
            }

            Logr.i(TAG, "getIsAnyTrialExpired(), isTrial: " + (s.getSubStatus().name().toLowerCase().startsWith("trial")) +
                    ", tb is not expired or is not a trial: " + s.toString());
        }

        return result;
	}

    /**
     * method for checking if all of the stored subs have expired; false when none are stored
     */
    public boolean getAreAllTBsExpired() {

        boolean result = true;
        HashMap<String, Subscription> currentTBs = getCurrentTBs();

        if(currentTBs.keySet().size() == 0){
            Logr.i(TAG, "getAreAllTBsExpired(), no trial objects");
            result = false;
        }else{
            // With the date check on, a LIVE sub or an unexpired TRIAL makes the result false. For
            // example, one EXPIRED and one LIVE sub give false.
            for (String prodId : currentTBs.keySet()) {
                Subscription s = currentTBs.get(prodId);
                if (!isExpired(s, true)){
                    result = false;
                    Logr.i(TAG, "getAreAllTBsExpired(), tb is not expired: " + s.toString());
                    break;
                }
                Logr.i(TAG, "getAreAllTBsExpired(), tb is expired: " + s.toString());
            }
        }

        return result;
    }

    /**
     * LIVE is never expired. A TRIAL is expired only when checkTrialDate is set and the current
     * time is past its parsed expiration date.
     */
    private boolean isExpired(Subscription s, boolean checkTrialDate){
        boolean result = false;

        Trials.SubStatus status = s.getSubStatus();
        if(status == SubStatus.TRIAL_CANCELLED //for trial cancelled, we always assume it's been expired
                || status == SubStatus.EXPIRED) //but if it's trial, we need a date check
        {
            result = true;
        }else{
            if(checkTrialDate && status == SubStatus.TRIAL){
                String expDate = s.getExpDate();
                // strToDate builds the date in the device's default time zone, so the expiration
                // is compared as local time.
                Date expDate1 = strToDate(expDate);
                Calendar c = Calendar.getInstance();
                if(c.getTime().after(expDate1)){
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * loop through the subs and delete the categories of those that have expired
     */
    public boolean deleteSubsIfExpired(Context ctx, HashMap<String, Subscription> currentTBs, ArrayList<String> deletedProdIds){
        // Returns true only if some category DB was deleted. After the loop the store is rewritten
        // from the whole map, expired subs included, which regenerates every key pair.
        boolean result = false;

        if (currentTBs == null){
            currentTBs = getCurrentTBs();
        }

        ArrayList<Subscription> sList = new ArrayList<>();

        for (String prodId : currentTBs.keySet()) {
            Subscription s = currentTBs.get(prodId);

            // Uses the date check, so unexpired trials and LIVE subs keep their categories.
            if(isExpired(s, true)){
                Logr.i(TAG, "deleteSubsIfExpired(), tb is expired: " + s.toString());
                //delete all categories in this subscription
                if (deleteAllCatCodesInJSONArray(ctx, s)){
                    result = true; //indicating the a catcode has been deleted from catdb
                }

                //keep track of which subscriptions needed to be deleted: to inform the GC:
                if(deletedProdIds != null){
                    // Adds the sub's inv id, not its product id.
                    deletedProdIds.add(s.getInvId());
                }
            }else{
                Logr.i(TAG, "deleteSubsIfExpired(), tb is not expired: " + s.toString());
            }
            sList.add(s);
        }

        //update file:
        encryptAllSubs(ctx, currentTBs, null);

        return result;
    }

    //delete all categories in the cat codes
    //loop through the array, gets the catcodes and call CATDB::deleteCatDB() on each of them
    private boolean deleteAllCatCodesInJSONArray(Context ctx, Subscription s) {
        boolean result = false;
        //delete all categories in this subscription
        ArrayList<Integer> catCodesMap = s.getCatCodes();

        // True if at least one category DB reports a deletion; an empty code list gives false.
        for (int curCatCode : catCodesMap){
            CategoriesDB curCatDB = CategoriesDB.getCategoriesDB(ctx);
            boolean wasDeleted = curCatDB.deleteCatDB(ctx, curCatCode);

            if(wasDeleted){
                result = true;
            }
        }

        return result;
    }

    private HashMap<String, Subscription> getCurrentTBs() {

        //get currentEntitlements:
        HashMap<String, Subscription> currentTBs = new HashMap<>();

        //get current file:
        ArrayList<String> strToDecrypt = new ArrayList<>();

        // Counts the properties and reads PROP_NAME0 up to PROP_NAME(n-1) in index order. The
        // enumerated names themselves are not used, so the chunks must sit under consecutive
        // indices, as encryptAllSubs writes them.
        Enumeration<?> keys = propertyNames();
        int len = 0;
        while (keys.hasMoreElements()) {
            strToDecrypt.add(getProperty(PROP_NAME + len));
            keys.nextElement();
            len++;
        }

        //decrypt what is in the file
        if(strToDecrypt.size() > 0){
            // A decryption failure returns only the text decrypted before it. Text that isn't a
            // whole JSON array fails to parse, and the catch leaves the map empty.
            String decryptedStr  = decryptString(strToDecrypt);
            Logr.i(TAG, "getCurrentTBs(), decryptedStr: " + decryptedStr);
            if(decryptedStr != null){
                //parse into store current subscriptions:
                try {
                    JSONArray jArr = new JSONArray(decryptedStr);
                    int len1 = jArr.length();

                    for(int j = 0; j < len1; ++j){
                        JSONObject jObjElem = jArr.getJSONObject(j);
                        Subscription s = new Subscription(jObjElem);
                        // Duplicate product ids collapse to the last one parsed.
                        currentTBs.put(s.getProdId(), s);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return currentTBs;
    }

    public void getExpiredSubs(ArrayList<String> prodIds, ArrayList<String> invIds){

        HashMap<String, Subscription> currentTBs = getCurrentTBs();

        // Without the date check only TRIAL_CANCELLED and EXPIRED subs match. The loop stops at
        // the first match, so each list gains at most one entry, and HashMap order decides which
        // one.
        for (String prodId : currentTBs.keySet()) {
            Subscription s = currentTBs.get(prodId);

            if (isExpired(s, false)){
                prodIds.add(s.getProdId());
                invIds.add(s.getInvId());
                break;
            }
        }
    }

    /**
     * Joins the string forms of the subs into a JSON array. A null or empty map yields an empty
     * string, which clears the store.
     */
    private void encryptAllSubs(Context ctx, HashMap<String, Subscription> serverTBs, SplashScreen ss){

        String unencryptedData = "";

        if(serverTBs != null && serverTBs.size() > 0){
            unencryptedData += "[";
            for (String prodId : serverTBs.keySet()) {
                Subscription s = serverTBs.get(prodId);
                unencryptedData += s.toString() + ",";
            }
            // Cuts the trailing comma, so two subs give [s1,s2].
            unencryptedData = unencryptedData.substring(0, unencryptedData.length() - 1) + "]";
        }

        encryptAllSubs(ctx, unencryptedData, ss);
    }

    /**
     * Used by testENCDEC to store an already parsed array as is.
     */
    private void encryptAllSubs(Context ctx, JSONArray serverItemData){
        //encrypt properly before writing:
        encryptAllSubs(ctx, serverItemData.toString(), null);
    }

    /**
     * encrypt the ENTIRE LIST and replace all stored properties with the encrypted pieces
     */
    private void encryptAllSubs(Context ctx, String unencryptedData, SplashScreen ss){

        //overwrite all data always (then decrypt will be easy)

        ArrayList<String> encJSON = encryptString(ctx, unencryptedData, ss);

        Logr.i(TAG, "encryptAllSubs(). strToEncrypt: " + unencryptedData);

        //delete all currentSubs.
        Enumeration<?> propNames = propertyNames();
        // Names are copied first so the table isn't modified while it is being enumerated.
        ArrayList<String> currentKeys = new ArrayList<>();
        while (propNames.hasMoreElements()) {
            currentKeys.add("" + propNames.nextElement());
        }
        for(String currentKey : currentKeys){
            remove(currentKey);
        }

        //write to file:
        int c = 0;
        // Writes chunk i under PROP_NAME plus i so that getCurrentTBs reads them back in order. If
        // encryption failed partway, only the chunks made before the failure are stored.
        for (String strToEnc : encJSON){

            setProperty(PROP_NAME + c, strToEnc);
            ++c;
        }

        // Overwrites the file with only the new chunks.
        save(ctx);
    }

    /**
     * Returns an empty list for null or empty input, leaving the key store untouched.
     */
    private ArrayList<String> encryptString(Context ctx, String strToEncrypt, SplashScreen ss){

        ArrayList<String> encryptedStrLst = new ArrayList<>();

        if(strToEncrypt != null && !strToEncrypt.isEmpty()){
            try{
                //delete existing entries:
                Enumeration<String> aliasIter = ks.aliases();
                // Every alias in the AndroidKeyStore is deleted, so the previous chunks can't be
                // decrypted after this point. A fresh key pair is created for each chunk below.
                while (aliasIter.hasMoreElements()){
                    ks.deleteEntry(aliasIter.nextElement());
                }

                // If the string to be encrypted is too large, break it into manageable pieces and
                // encrypt each piece using a separate key.
                // Pieces are limited to 200 chars.
                ArrayList<String> strings2Encrypt = new ArrayList<>();
                // Each chunk is encrypted as a single RSA block, so its bytes must fit the key's
                // block limit. For example, 450 chars become chunks of 200, 200 and 50, under
                // aliases ending in -0, -1 and -2.
                int maxChunkSize = 200;
                while (strToEncrypt.length() > 0) {
                    int chunkSize = Math.min(maxChunkSize, strToEncrypt.length());
                    strings2Encrypt.add(strToEncrypt.substring(0, chunkSize));
                    strToEncrypt = strToEncrypt.substring(chunkSize);
                }

                //Encrypt each chunk of the strings2Encrypt array:
                int len = strings2Encrypt.size();
                int progressStep = -1;
                if(ss != null && len > 0) {
                    // The chunks share a 20-point progress budget. 3 chunks advance 6 points each,
                    // while 50 chunks would give 0, which is raised to 1.
                    progressStep = 20 / len;
                    if(progressStep < 1)
                        progressStep = 1;
                }

                int keyC = 0;
                for(String curString2Encrypt : strings2Encrypt){

                    // createAlias returns null when the alias already exists; that chunk is then
                    // skipped and keyC is not advanced.
                    String keyAlias1 = createAlias(ctx, keyC);

                    if(keyAlias1 != null){
                        PrivateKey privateKey = (PrivateKey) ks.getKey(keyAlias1, null);
                        Certificate cert = ks.getCertificate(keyAlias1);
                        RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();

                        // Encrypts with the public key using PKCS#1 v1.5 padding; decryptString
                        // uses the same transformation with the private key.
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                        cipherOutputStream.write(curString2Encrypt.getBytes("UTF-8"));
                        cipherOutputStream.close();

                        // Base64 turns the ciphertext into text so it can be kept as a Properties
                        // value.
                        encryptedStrLst.add(Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT));

                        ++keyC;

                        if(ss != null && progressStep != -1){
                            int curProgress = ss.getCurProg();
                            // Progress is only advanced while it is below 90.
                            if (curProgress < 90) {
                                ss.setProgress(curProgress + progressStep);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure is logged, and the chunks encrypted so far are returned.
                Logr.e(TAG, "encryptString(), " + e.toString());
            }
        }

        return encryptedStrLst;
    }

    //generates a key pair for the alias; returns null if the alias already exists or generation fails
    private String createAlias(Context ctx, int keyC){
        String keyAlias = getAliasName(keyC);

		try {
			if (!ks.containsAlias(keyAlias)) {

                Logr.i(TAG, "Trials(), generating alias");

				// Create new key
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// The certificate is valid from now until 1000 years ahead, with serial number 1
				// and the fixed subject.
				end.add(Calendar.YEAR, 1000);
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
						.setAlias(keyAlias)
						.setSubject(new X500Principal(CERT_NAME))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(start.getTime())
						.setEndDate(end.getTime())
						.build();
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", KS_NAME);
				kpg.initialize(spec);
				// The pair is stored in the AndroidKeyStore under the alias; callers look the keys
				// up by that alias.
				kpg.generateKeyPair();
				return keyAlias;
			}
		} catch(KeyStoreException e) {
			Logr.e(TAG, "Trials(), " + e.toString());
		} catch(NoSuchAlgorithmException e) {
			Logr.e(TAG, "Trials(), " + e.toString());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

        // Reached when the alias already exists or key generation failed.
        return null;
    }

    /**
     * Chunk i is decrypted with the private key under alias index i, and the texts are joined in
     * order. The list order must therefore match the order used when encrypting.
     */
    private String decryptString(ArrayList<String> strToDecryptLst){
        String decryptedStr = "";

        try {
            int keyC = 0;
            for(String strToDecrypt : strToDecryptLst){

                String aliasName1 = getAliasName(keyC);
                // getEntry returns null for a missing alias. The failure then drops to the catch,
                // which keeps only the text decrypted so far.
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(aliasName1, null);
                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(Base64.decode(strToDecrypt, Base64.DEFAULT)), output);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                // Bytes are read one at a time until the stream ends, then copied into an array
                // for UTF-8 decoding.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte)nextByte);
                }

                byte[] bytes = new byte[values.size()];
                for(int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i).byteValue();
                }
                String finalText = new String(bytes, 0, bytes.length, "UTF-8");

                decryptedStr += finalText;

                ++keyC;
            }
        } catch (Exception e) {
            Logr.e(TAG, "decryptString(), " + e.toString());
        }

        return decryptedStr;
    }

    /**
     * Creates the file if needed, then writes all properties with an empty comment, replacing the
     * previous contents.
     */
    private void save(Context ctx) {

        String kFilePath = UBActivity.getAppDir(ctx) + FILE_NAME;
        File f = new File(kFilePath);
        try {
            if (!f.exists()) {
                f.createNewFile();
            }

            if (f.exists()) {
                FileOutputStream outStream = new FileOutputStream(kFilePath);
                store(outStream, "");
                outStream.flush();
                outStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a year-month-day date, optionally followed by hour:minute:second after one space.
     * Without a time part, the time is midnight.
     */
    private static Date strToDate(String dateString){

        int h = 0;
        int min = 0;
        int sec = 0;

        int y = 0;
        int m = 0;
        int d = 0;

        String [] dateString1 = dateString.split(" ");

        // The time is read only when there are exactly two space-separated parts. Any non-numeric
        // field makes the method return null.
        if(dateString1.length == 2){
            String timeOfDay = dateString1[1];
            String [] timeOfDay1 = timeOfDay.split(":");

            try{
                h = Integer.parseInt(timeOfDay1[0]);
                min = Integer.parseInt(timeOfDay1[1]);
                sec = Integer.parseInt(timeOfDay1[2]);
            }catch(NumberFormatException e){
                return null;
            }
        }

        if(dateString1.length > 0){
            String mmddyyyy = dateString1[0];
            String [] mmddyyyy1 = mmddyyyy.split("-");

            try{
                y = Integer.parseInt(mmddyyyy1[0]);
                m = Integer.parseInt(mmddyyyy1[1]);
                d = Integer.parseInt(mmddyyyy1[2]);
            }catch(NumberFormatException e){
                return null;
            }

            Calendar c = Calendar.getInstance();

            // Calendar months are zero-based, so month 1 is stored as 0. Milliseconds keep the
            // current value from getInstance.
            c.set(y, --m, d, h, min, sec);
            return c.getTime();
        }

        // Reached when splitting leaves no parts, as for a string of spaces.
        return null;
    }

    /**
     * For example, suffix c and key number 2 give ubal-c-2.
     */
    private String getAliasName(int keyNumber) {
        return ALIAS_NAME + "-" + aliasNameSuffix + "-" + keyNumber;
    }

    //logs an analytics event for each server trial that isn't stored locally yet
    private void logFirebaseEvent(UBActivity uba, HashMap<String, Subscription> serverTBs,
                                  HashMap<String, Subscription> currentTBs){

        //1. get all server trial Ids
        //2. compare them with current Ids
        //3. any trial Ids not in current Ids group are new and should be reported with iap_trial

        //1:
        ArrayList<String> newTrialProdIds = new ArrayList<>();
        for (String prodId : serverTBs.keySet()) {
            Subscription s = serverTBs.get(prodId);
            // Only TRIAL counts here, not TRIAL_CANCELLED.
            if(s.getSubStatus() == SubStatus.TRIAL){
                newTrialProdIds.add(prodId);
            }
        }

        Set<String> currentIds = currentTBs.keySet();

        //2+3:
        for (String prodId : newTrialProdIds) {
            // Logs one iap_trial event for each server trial missing from the stored map, with
            // empty extra fields.
            if(!currentIds.contains(prodId)){
                ((UBAndroid)uba.getApplication()).logFirebaseAnalyticsEvent(
                        UBAndroid.AnalyticsView.iap_trial, "", Trials.class.getName(), "");
            }
        }
    }

    /**
     * Encrypts a fixed three-element sample into the real store and logs what decrypts back. This
     * replaces the stored list and all key pairs. The last two elements share a product id, so the
     * decrypted map holds two entries.
     */
    public void testENCDEC(UBActivity uba){
        Context ctx = uba.getApplicationContext();

        JSONArray serverItemData = null;
        try {
            String json3 = "[\n" +
                    "   {\n" +
                    "     \"subscription_status\": \"TRIAL\",\n" +
                    "     \"expiration_date\": \"2019-01-15 09:26:16\",\n" +
                    "     \"product_id\": \"in_app_demopsych_sub\",\n" +
                    "     \"inv_id\": \"faf\",\n" +
                    "     \"drm_action\": \"NONE\",\n" +
                    "     \"catcode\": 546,\n" +
                    "     \"catcodes\": [546]\n" +
                    "   },\n" +
                    "   {\n" +
                    "     \"subscription_status\": \"TRIAL\",\n" +
                    "     \"expiration_date\": \"2019-01-16 09:26:16\",\n" +
                    "     \"product_id\": \"in_app_demoabx_sub\",\n" +
                    "     \"inv_id\": \"xvs\",\n" +
                    "     \"drm_action\": \"NONE\",\n" +
                    "     \"catcode\": 479,\n" +
                    "     \"catcodes\": [479]\n" +
                    "   },\n" +
                    "   {\n" +
                    "     \"subscription_status\": \"TRIAL\",\n" +
                    "     \"expiration_date\": \"2019-01-16 09:26:16\",\n" +
                    "     \"product_id\": \"in_app_demoabx_sub\",\n" +
                    "     \"inv_id\": \"xvs\",\n" +
                    "     \"drm_action\": \"NONE\",\n" +
                    "     \"catcode\": 479,\n" +
                    "     \"catcodes\": [479]\n" +
                    "   }\n" +
                    " ]";

            serverItemData = new JSONArray(json3);

            encryptAllSubs(ctx, serverItemData);

            HashMap<String, Subscription> entitlementsFromDec = getCurrentTBs();

            for (String prodId : entitlementsFromDec.keySet()) {
                Subscription s = entitlementsFromDec.get(prodId);
                Logr.i(TAG, s.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs each stored sub after decrypting, without changing the store.
     */
    public void testDEC(){
        HashMap<String, Subscription> entitlementsFromDec = getCurrentTBs();

        for (String prodId : entitlementsFromDec.keySet()) {
            Subscription s = entitlementsFromDec.get(prodId);
            Logr.i(TAG, s.toString());
        }
    }
}
