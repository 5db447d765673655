package com.quanetix.android.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing
    implements PurchasesUpdatedListener, ConsumeResponseListener
{
    public static final String TAG3 = "ub-bi3";
    public static final String TAG = "ub-bi3";

    private static final String PURCHASE_SERVICE_API_NAME = "google_in_app_purchase_service";
    
    /**
     * These mirror the Play Billing response codes. The code 4 used in launchGooglePlay matches
     * ITEM_UNAVAILABLE.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED= 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE= 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE= 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE= 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR= 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR= 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED= 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED= 8;

    public enum BundleKeys
    {
        PREVIEW_TITLE,
        PREVIEW_URL
    }
    
    private static boolean subDataAvailable;
    public static HashMap<String,String> productTypeMapCache = new HashMap<String,String>();
    
    protected enum ItemType
    {
        inapp,
        subs
    }

    private com.android.billingclient.api.BillingClient billingClient;
    private UBActivity uba = null;
    public static Billing instance = null;
    private Handler postBillingHandler = null;
    private Handler cancelHandler = null;
    
    private List<Purchase> customerINAPPPurchases = new ArrayList<Purchase>();
    private List<Purchase> customerSUBSPurchases = new ArrayList<Purchase>();
    private List<PurchaseHistoryRecord> customerExpiredSubs = new ArrayList<PurchaseHistoryRecord>();

    /**
     * -100 is outside the SDK response codes, so it marks setup as not finished.
     */
    private int billingSetupResponseCode = -100;

    private HashMap<String, SkuDetails> iapsSkuDetails = new HashMap<String, SkuDetails>();
    private HashMap<String, SkuDetails> subsSkuDetails = new HashMap<String, SkuDetails>();

    private Billing(final UBActivity a,
        final Handler postQueryHandler)
    {
        // subDataAvailable is static and captured once per construction. It decides later whether
        // subscription purchases use sihPurchase.
        subDataAvailable = UBActivity.getSubData() != null;

        billingClient =
            BillingClient.newBuilder(a).enablePendingPurchases().setListener(this).build();

        // All purchase lists are filled only after setup succeeds. Until then they hold empty
        // lists, and billingSetupResponseCode stays -100.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                billingSetupResponseCode = billingResult.getResponseCode();
                
                if (billingSetupResponseCode == BillingClient.BillingResponseCode.OK)
                {
                    // query in-app purchases
                    
                    Purchase.PurchasesResult purchasesResult_INAPP = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // getPurchasesList may return null. The field then stays null, and later loops
                    // over it would throw.
                    customerINAPPPurchases = purchasesResult_INAPP.getPurchasesList();
                    if (customerINAPPPurchases != null)
                    {
                        Logr.i(TAG, "onBillingSetupFinished(), customerINAPPPurchases size: " + customerINAPPPurchases.size());
                        for (Purchase p : customerINAPPPurchases)
                        {
                            try
                            {
                                Logr.i(TAG, " purchase json: " + (new JSONObject(p.getOriginalJson()).toString(2)));
                                Logr.i(TAG, " signature: " + p.getSignature());
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // query subscriptions
                    
                    Purchase.PurchasesResult purchasesResult_SUBS = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    customerSUBSPurchases = purchasesResult_SUBS.getPurchasesList();
                    if (customerSUBSPurchases != null)
                    {
                        Logr.i(TAG, "onBillingSetupFinished(), customerSUBSPurchases size: " + customerSUBSPurchases.size());
                        for (Purchase p : customerSUBSPurchases)
                        {
                            try
                            {
                                Logr.i(TAG, " purchase json: " + (new JSONObject(p.getOriginalJson()).toString(2)));
                                Logr.i(TAG, " signature: " + p.getSignature());
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // query expired subscriptions - history
                    
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                        new PurchaseHistoryResponseListener()
                    {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult,
                            List<PurchaseHistoryRecord> purchaseHistoryRecordList)
                        {
                            // customerExpiredSubs is replaced only when a list arrives.
                            // postQueryHandler fires only after this async history call, so
                            // callers see all three lists.
                            if (purchaseHistoryRecordList != null)
                            {
                                customerExpiredSubs = purchaseHistoryRecordList;
                                Logr.i(TAG, "onBillingSetupFinished(), history list size: " + purchaseHistoryRecordList.size());
                                for (PurchaseHistoryRecord hr : purchaseHistoryRecordList)
                                {
                                    try
                                    {
                                        Logr.i(TAG, " - " + (new JSONObject(hr.getOriginalJson()).toString(2)) + ", signature: " + hr.getSignature());
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (postQueryHandler != null)
                                postQueryHandler.sendEmptyMessage(0);
                        }
                    });
                }
                else
                {
                    Logr.e(TAG, "onBillingSetupFinished(), billingResult.getResponseCode() is: " + billingSetupResponseCode);
                    // On setup failure the callback still fires, so callers never wait forever.
                    // They must check getBillingResponseResult to tell success from failure.
                    if (postQueryHandler != null)
                        postQueryHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // There is no reconnect here, so calls after a disconnect depend on a later init
                // with forceNewInstance.
                Logr.i(TAG, "onBillingServiceDisconnected()");
            }
        });
    }

    public static void init(UBActivity a,
        boolean forceNewInstance,
        final Handler postInitCallback)
    {
        // reuse the existing instance unless a new one is forced
        if (instance == null || forceNewInstance == true)
        {
            Logr.i(TAG, "Billing init(), instance: " + (instance != null ? "not null" : "is null") + ", forceNewInstance: " + forceNewInstance);
            instance = new Billing(a, postInitCallback);
        }
        else
        {
            Logr.i(TAG, "Billing init(), instance already set, postInitCallback: " + (postInitCallback != null ? "not null" : "is null"));
            if (postInitCallback != null)
                postInitCallback.sendEmptyMessage(0);
        }
    }
    
    public static Billing getInstance()
    {
        return instance;
    }
    
    public static void resetInstance()
    {
        instance = null;
    }
    
    public void setActivityBillingHandlers(UBActivity a,
        Handler postBillingHandler,
        Handler cancelHandler)
    {
        this.uba = a;
        this.postBillingHandler = postBillingHandler;
        this.cancelHandler = cancelHandler;
    }

    public List<Purchase> getCustomerInAppPurchases()
    {
        return this.customerINAPPPurchases;
    }



    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        Logr.i(TAG, "onPurchasesUpdated(), billingResult.getResponseCode(): " + billingResult.getResponseCode());
        processPurchases(billingResult, purchases);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
        Logr.i(TAG, "onConsumeResponse(), billingResult: " + billingResult + ", purchaseToken: " + purchaseToken);
    }

    private void processPurchases(BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            Logr.i(TAG, "onPurchasesUpdated(), purchases size: " + purchases.size());
            // Only the last purchase in the list is processed, and earlier entries in the same
            // update are ignored. For example, with purchases [A, B], only B is sent on to the
            // purchase service.
            final Purchase lastPurchase = purchases.get(purchases.size() - 1);
            if (lastPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                final String purchaseJSONStr = lastPurchase.getOriginalJson();

                try
                {
                    Logr.i(TAG, "onPurchasesUpdated(), purchaseJSON: " + (new JSONObject(purchaseJSONStr).toString(2)));
                    Logr.i(TAG, " signature: " + lastPurchase.getSignature());
                }
                catch (JSONException e)
                {
                    Logr.e(TAG, "onPurchasesUpdated(), json error, purchaseJSONStr: " + purchaseJSONStr);
                }

                // post call purchase service handler

                final Handler postCallPurchaseServiceHandler = new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        // pass message along
                        final Message msg2 = new Message();
                        msg2.arg1 = msg.arg1;
                        msg2.arg2 = msg.arg2;
                        msg2.what = msg.what;
                        msg2.obj = msg.obj;

                        // This reads the flag captured in lastPurchase when the update arrived. A
                        // purchase acknowledged since then still reports false here.
                        boolean isAcknowledged =
                            lastPurchase.isAcknowledged();
                        Logr.i(TAG, "postCallPurchaseServiceHandler(), acknowledged: " + isAcknowledged);

                        // Only a successful purchase-service reply (what == 0) on a purchase that
                        // is not yet acknowledged triggers acknowledgePurchase. The activity's
                        // message is then held back until the acknowledge callback returns, so
                        // postBillingHandler sees the result only after that round trip.
                        if (isAcknowledged == false && msg.what == 0)
                        {
                            // mark the item as acknowledged
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(lastPurchase.getPurchaseToken())
                                    .build();

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener()
                                {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                                    {
                                        Logr.i(TAG, "postCallPurchaseServiceHandler(), onAcknowledgePurchaseResponse");
                                        // postBillingHandler must be set through
                                        // setActivityBillingHandlers before a purchase completes.
                                        // Otherwise this send, and the one in the else branch,
                                        // throws on null.
                                        postBillingHandler.sendMessage(msg2);
                                    }
                                });
                        }
                        else
                        {
                            if (msg.what != 0)
                            {
                                // log error
                                String errorMsg = (String) msg.obj;
                                Logr.e(TAG, "postCallPurchaseServiceHandler(), error: " + (errorMsg == null ? "is null" : errorMsg));
                            }

                            postBillingHandler.sendMessage(msg2);
                        }

                        return false;
                    }
                });

                // The purchase service is called only when original JSON exists. Without it,
                // postBillingHandler never hears about this purchase.
                if (purchaseJSONStr != null)
                {
                    doActivityResult(
                        uba,
                        billingResult.getResponseCode(),
                        purchaseJSONStr,
                        lastPurchase.getSignature(),
                        postCallPurchaseServiceHandler);
                }

            }
            else
            {
                Logr.i(TAG, "onPurchasesUpdated(), purchase state is not PURCHASED, getPurchaseState: " + lastPurchase.getPurchaseState());
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            if (cancelHandler != null)
                cancelHandler.sendEmptyMessage(0);
        }
    }

    private void querySkusFromGoogle(final UBActivity a,
        final JSONArray productIdJSON,
        final String json,
        final Handler pth)
        throws JSONException
    {
        try
        {
            int size = productIdJSON.length();

            final ArrayList<String> skuList = new ArrayList<>();
            final ArrayList<String> subsSkuList = new ArrayList<>();

            final HashMap<String,String> typeMap = getAndroidTypes(productIdJSON, PropsLoader.getCreatorId(a)); 

            JSONObject jsonObject;
            for (int i = 0; i < size; i++)
            {
                jsonObject = productIdJSON.getJSONObject(i);

                if (jsonObject.getString("type").equals("catalog"))
                { // "product_id": ["prod_1", "prod_2", "prod_3"] || 
                  // "android-product-list": [{"product_id":"prod_1"},{"product_id":"prod_2","type":"inapp"}]
                    
                    // - "product_id": [...] :: if the inv_type is missing then it will be defaulted to INAPPSUB
                    
                    if (jsonObject.has("android-product-list"))
                    { // iap
                        JSONArray catalogArray = jsonObject.getJSONArray("android-product-list");
                        int numItems = catalogArray.length();

                        for (int ii = 0; ii < numItems; ii++)
                        {
                            // {"product_id":"prod_2","type":"inapp","touch":false,"override":false,"price":null,"price_currency":null}
                            JSONObject catalogJSObject = catalogArray.getJSONObject(ii);
                            String productId = catalogJSObject.getString("product_id");

                            // Entries in android-product-list must carry inv_type. getString
                            // throws JSONException when it is missing, and that exception aborts
                            // the whole SKU query because only NullPointerException is caught
                            // here.
                            String invType = catalogJSObject.getString("inv_type");

                            if (invType.equalsIgnoreCase("subs") ||
                                invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
                                invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()))
                            {
                                subsSkuList.add(productId);
                            }
                            else
                            {
                                skuList.add(productId);
                            }
                        }
                    }
                    else if (jsonObject.has("product_id"))
                    { // iap | sub
                        JSONArray catalogArray = jsonObject.getJSONArray("product_id");

                        // defaulting to INAPPSUB if there is no inv_type property set
                        String parentIsRecurringFlag = InAppAction.InAppInventoryType.INAPPSUB.name();/*inv_type*/
                        if (jsonObject.has("inv_type"))
                            parentIsRecurringFlag = jsonObject.getString("inv_type");
                        
                        
                        int numItems = catalogArray.length();
                        for (int ii = 0; ii < numItems; ii++)
                        {
                            // ["prod_2"]
                            String productId = catalogArray.getString(ii);
                            String invType = "";
                            if (typeMap.containsKey(productId))
                            {
                                invType = typeMap.get(productId);
                            }
                            // the productId is queried as a subscription sku if its type is 'subs',
                            // otherwise based on the parent 'inv_type'

                            if (invType.equalsIgnoreCase("subs") ||
                                parentIsRecurringFlag.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
                                parentIsRecurringFlag.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()))
                            {
                                subsSkuList.add(productId);
                            }
                            else
                            {
                                skuList.add(productId);
                            }
                        }
                    }
                    else
                        Logr.e(TAG, "in_app_action json object has neither 'product_id' or 'android-product-list'");
                }
                else
                { // purchasebox or footnote
                    final String invType = jsonObject.optString("inv_type");
                    final String productId = jsonObject.optString("product_id");

                    // Outside catalogs, INAPPBUNDLERENEWAL also counts as a subscription, which
                    // the catalog branches do not check. optString yields "" for a missing field,
                    // so such an entry is added as an INAPP id.
                    if (invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()) ||
                        invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
                        invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPBUNDLERENEWAL.name()))
                    {
                        subsSkuList.add(productId);
                    }
                    else
                    {
                        skuList.add(productId);
                    }
                }
            }

            Logr.i(TAG, "querySkusFromGoogle(), subsSkuList: " + subsSkuList.size());
            for(String skuStr : subsSkuList)
            {
                Logr.i(TAG, " " + skuStr);
            }

            Logr.i(TAG, "querySkusFromGoogle(), inappSkuList: " + skuList.size());
            for(String skuStr : skuList)
            {
                Logr.i(TAG, " " + skuStr);
            }

            // This is the last link of the chain: INAPP query, then SUBS query, then hand the
            // original json to pth. msg.obj from the SKU step is ignored and the captured json is
            // sent instead.
            Handler doneQueryingHandler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    Message msg2 = new Message();
                    msg2.obj = json;
                    pth.sendMessage(msg2);

                    return false;
                }
            });

            // chain async task call
            Handler handleINAPPsSkuTaskResultHandler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    querySkusFromGoogle(subsSkuList,
                        BillingClient.SkuType.SUBS,
                        subsSkuDetails,
                        json,
                        doneQueryingHandler);

                    return false;
                }
            });

            // With no product ids at all, Google is never queried and the json goes to pth
            // directly. The details maps keep whatever an earlier call left in them.
            if (skuList.size() == 0 && subsSkuList.size() == 0)
            {
                final Message msg2 = new Message();
                msg2.obj = json;
                pth.sendMessage(msg2);
            }
            else
            {
                // INAPP is always queried first, even when skuList is empty, so the SUBS query
                // runs from its result handler. The order matters because both share pth only at
                // the end.
                querySkusFromGoogle(skuList,
                    BillingClient.SkuType.INAPP,
                    iapsSkuDetails,
                    json,
                    handleINAPPsSkuTaskResultHandler);
            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
    }

    private void querySkusFromGoogle(ArrayList<String> skuList,
        String skuType,
        final HashMap<String, SkuDetails> skuMap,
        final String json,
        final Handler pth)
    {
        Logr.i(TAG, "querySkusFromGoogle()");
        Logr.i(TAG, " skuList size: " + skuList.size());
        Logr.i(TAG, " skuType: " + skuType);
        SkuDetailsParams.Builder skuPriceQueryParams = SkuDetailsParams.newBuilder();
        skuPriceQueryParams.setSkusList(skuList).setType(skuType);
        billingClient.querySkuDetailsAsync(skuPriceQueryParams.build(),
            new SkuDetailsResponseListener()
            {

                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                    List<SkuDetails> skuDetailsList)
                {
                    // The map is cleared before the result is checked, so a failed query leaves it
                    // empty rather than holding stale prices.
                    skuMap.clear();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if (skuDetailsList != null && skuDetailsList.size() > 0)
                        {
                            for (SkuDetails s : skuDetailsList)
                            {
                                String sku = s.getSku();
                                // sku_1 :: $1.99 USD
                                skuMap.put(sku, s);
                                Logr.i(TAG, " sku detail: " + s.toString());
                            }
                        }
                    }
                    else
                    {
                        Logr.e(TAG, "querySkusFromGoogle(), error: " + billingResult.getDebugMessage());
                    }

                    // pth is always messaged, on success or failure. This keeps the INAPP → SUBS →
                    // done chain moving when one query fails.
                    Message msg2 = new Message();
                    msg2.obj = json;
                    pth.sendMessage(msg2);
                }
            });
    }

    public void getInAppActions(final UBActivity activity,
        Handler postThreadHandler)
    {
        getInAppActions(activity, postThreadHandler, null, null);
    }

    public void getInAppActions(final UBActivity activity,
        final Handler postThreadHandler,
        final String extraParam,
        final ArrayList<String> actionTypes)
    {
        final PropsLoader props = PropsLoader.getProperties(activity);
        final String customerKey = props.getCustomerKey();
        final boolean isSandbox = UBActivity.isSandbox();

        // pth used for posting back to the activity main thread

        final Handler pth = new Handler(new Handler.Callback()
        {

            @Override
            public boolean handleMessage(Message msg)
            {
                String json = (String) msg.obj;

                final ArrayList<InAppAction> actions = new ArrayList<InAppAction>();
                StringBuffer error = new StringBuffer();
                JSONArray jsonArray;
                JSONObject jsonObj;
                int statusCode = 0;
                String previewTitle = "";
                String previewUrl = "";

                try
                {
                    Logr.i(TAG, "in-app-actions json: " + json);
                    if (json != null)
                    {
                        jsonArray = new JSONArray(json);
                        int size = jsonArray.length();

                        // if the very first json object has a type of trialmessage,
                        // only that message is attached, with the subscription prices
                        boolean attachedTrialMessage = false;
                        if (size > 0)
                        {
                            jsonObj = jsonArray.getJSONObject(0);
                            if (jsonObj.getString("type").equals("trialmessage"))
                            {
                                InAppAction iaa = new InAppAction(jsonObj, "", "", customerKey, isSandbox);

                                // trialmessages have the buy url as an event handler in the message layout
                                // gotta add the price to the button
                                StringBuilder sb = new StringBuilder();
                                String price = null;
                                Set<String> keys = subsSkuDetails.keySet();
                                for (String productId : keys)
                                {
                                    price = subsSkuDetails.get(productId).getPrice();
                                    Logr.i(TAG, "Billing.getInAppActions(), trialmessage iaa url building, productId: " + productId + ", price: " + price);
                                    if (price != null)
                                    {
                                        // The format is "&price=<productId>|<price>". For example,
                                        // sku_a at $1.99 appends "&price=sku_a|$1.99".
                                        sb.append("&" + "price" + "=" + productId + "|" + price);
                                    }
                                    else
                                    {
                                        sb.append("&" + "price" + "=" + productId + "|" + "-1234");
                                    }
                                }

                                iaa.appendToUrl(sb.toString());

                                actions.add(iaa);
                                attachedTrialMessage = true;
                            }
                        }

                        if (!attachedTrialMessage)
                        {
                            HashMap<String, String> priceMap = null;

                            // put prices into maps

                            priceMap = new HashMap<String, String>();
                            // Both details maps are merged into one id→price map. If an id exists
                            // in both, the subscription price wins because it is put last.
                            Set<String> keys = iapsSkuDetails.keySet();
                            for (String s : keys)
                            {
                                // SKU1 => $1.99 USD
                                String price2 = iapsSkuDetails.get(s).getPrice();
                                priceMap.put(s, price2);
                            }
                            Set<String> subsKeys = subsSkuDetails.keySet();
                            for (String s : subsKeys)
                            {
                                // SKU2 => $20.99 USD
                                String price2 = subsSkuDetails.get(s).getPrice();
                                priceMap.put(s, price2);
                            }

                            // in_app_actions is packed with a preview_title or a preview_url
                            // in the first object
                            jsonObj = jsonArray.getJSONObject(0);
                            previewTitle = jsonObj.has("preview_title") ? jsonObj.getString("preview_title") : "";
                            previewUrl = jsonObj.has("preview_url") ? jsonObj.getString("preview_url") : "";

                            // Status 2 means no usable prices. It is also used for a JSON failure
                            // and for a non-catalog item with no price. Status 1 means the service
                            // returned no json.
                            if (priceMap.size() <= 0)
                            {
                                Logr.e(TAG, "Billing.getInAppActions() -> idToPriceMap from google is 0 sized");
                                statusCode = 2;
                            }
                            else
                            {
                                for (int i = 0; i < size; i++)
                                {
                                    jsonObj = jsonArray.getJSONObject(i);

                                    if (jsonObj.getString("type").equals("catalog"))
                                    {
                                        JSONArray productIdsJSON = null;
                                        boolean isProductList = false;

                                        if (jsonObj.has("android-product-list"))
                                        {
                                            // iap | sub
                                            productIdsJSON = jsonObj.getJSONArray("android-product-list");
                                            isProductList = true;
                                        }
                                        else if (jsonObj.has("product_id"))
                                        {
                                            // iap | sub
                                            productIdsJSON = jsonObj.getJSONArray("product_id");
                                        }
                                        else
                                        {
                                            Logr.e(TAG, "in_app_action json object has neither 'product_id' or 'android-product-list'");
                                        }

                                        if (productIdsJSON != null)
                                        {
                                            String partialUrl = "";
                                            String productId = "";
                                            String price = "";

                                            // add to url
                                            for (int ii = 0; ii < productIdsJSON.length(); ii++)
                                            {
                                                // For android-product-list entries getString returns
                                                // the object's JSON text. The id is then replaced by
                                                // the product_id field.
                                                productId = productIdsJSON.getString(ii);
                                                if (isProductList)
                                                    productId = ((JSONObject) productIdsJSON.get(ii)).getString("product_id");
                                                price = priceMap.get(productId);
                                                Logr.i(TAG, "productId: " + productId + ", price: " + price);
                                                if (price != null)
                                                {
                                                    partialUrl = partialUrl + "&" + "price" + "=" + productId + "|" + price;

                                                    // urls from this tag will not contain a product id as a parameter,
                                                    // lets add provide it to the callback
                                                    if (previewUrl != null && previewUrl.length() > 0)
                                                        previewUrl = previewUrl + "&" + "price" + "=" + productId + "|" + price;
                                                }
                                                else
                                                {
                                                    Log.e(TAG, "catalog price from Google is null, productId: " + productId);
                                                }
                                            }

                                            // A catalog action is built with the id and price of
                                            // the last entry in its list. The url carries the
                                            // price of every entry that was found.
                                            InAppAction iaa = new InAppAction(jsonObj, productId, price, customerKey, isSandbox);
                                            iaa.appendToUrl(partialUrl);
                                            iaa.setBuyButtonText(activity);
                                            actions.add(iaa);
                                        }
                                    }
                                    else
                                    {
                                        String productId = jsonObj.getString("product_id");
                                        String price = priceMap.get(productId);
                                        if (price == null)
                                        {
                                            Logr.e(TAG, "price from Google is null, productId: " + productId);
                                            statusCode = 2;
                                            // The first missing price stops the loop. Actions
                                            // built so far are still returned alongside status 2.
                                            break;
                                        }

                                        InAppAction iaa = new InAppAction(jsonObj, productId, price, customerKey, isSandbox);
                                        iaa.setBuyButtonText(activity);
                                        actions.add(iaa);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        statusCode = 1;
                    }
                }
                catch (JSONException e)
                {
                    statusCode = 2;
                    e.printStackTrace();
                }
                finally
                {
                    Logr.i(TAG, "putting actions into parcelableArrayList");
                    for (InAppAction a : actions)
                    {
                        Logr.i(TAG, " " + a.toString());
                    }

                    Bundle bundle = new Bundle();

                    Logr.i(TAG, "resultCode: " + statusCode + ", num actions: " + actions.size());

                    bundle.putParcelableArrayList("ACTION_LIST", actions);

                    bundle.putString(BundleKeys.PREVIEW_TITLE.name(), previewTitle);
                    bundle.putString(BundleKeys.PREVIEW_URL.name(), previewUrl);

                    Message msg2 = new Message();
                    msg2.arg1 = statusCode;

                    if (statusCode != 0)
                        msg2.obj = error.toString();

                    msg2.setData(bundle);

                    postThreadHandler.sendMessage(msg2);
                }

                return false;
            }
        });


        // before querying google play for prices,
        // get the iaa json from our services
        final Handler handleGetWebDataTaskResultHandler = new Handler(new Handler.Callback()
        {

            @Override
            public boolean handleMessage(Message msg)
            {
                // get productIds from json
                String json = (String) msg.obj;
                // A null reply from the web fetch goes straight to pth, which reports status 1
                // (no json) to postThreadHandler.
                if (json != null)
                {
                    try
                    {
                        JSONArray array = new JSONArray(json);
                        querySkusFromGoogle(activity,
                            array,
                            json,
                            pth);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    pth.sendEmptyMessage(0);

                return false;
            }
        });

        String companyId = UBActivity.getPartnerId(activity);
        String appCreatorId = PropsLoader.getCreatorId(activity);
        boolean isTrialEnabled = UBActivity.appIsTrialEnabled(activity);
        String appPackage = activity.getPackageName();

        // note: if customerKey is null/empty, do not append extra ck param
        String url = props.getBaseUrl(activity) +
            UBActivity.getMainServletName() + "/" +
            "inappstore" +

            // api params
            "?pid=" + companyId +
            "&cid=" + appCreatorId +
            "&pkg=" + appPackage + (isTrialEnabled ? "&freetrial=true" : "") +
            "&dk=46" +
            "&v=2" +

            // optional params
            (customerKey == null || customerKey.length() == 0 ? "" : "&ck=" + customerKey) +
            (isSandbox ? "&sb=true" : "") +
            (extraParam == null ? "" : extraParam);

        Logr.i(TAG, "getInAppActions(), url: " + url);

        // kickoff network call for inapp actions,
        // the sku prices are then queried from google
        PalmHelper.getWebDataInThread(url, handleGetWebDataTaskResultHandler);
    }
    
    /**
     * Returns false when nothing is found and leaves both builders untouched. Otherwise it appends
     * to them rather than replacing their contents.
     */
    public boolean getMostRecentPurchaseDataAndSignature(StringBuilder purchaseData, StringBuilder signature)
    {
        Purchase mostRecentPurchase =  null;
        
        // The newest purchase across INAPP and SUBS is chosen by purchaseTime. Expired
        // subscription history is consulted only when no active purchase exists. A null purchase
        // list from setup would throw here.
        for (Purchase p : customerINAPPPurchases)
        {
            if (mostRecentPurchase == null ||              // first purchase
                p.getPurchaseTime() > mostRecentPurchase.getPurchaseTime())
            {
                mostRecentPurchase = p;
            }
        }
        
        for (Purchase p : customerSUBSPurchases)
        {
            if (mostRecentPurchase == null ||              // first purchase
                p.getPurchaseTime() > mostRecentPurchase.getPurchaseTime())
            {
                mostRecentPurchase = p;
            }
        }

        PurchaseHistoryRecord mostRecentExpiredSub =  null;
        if (mostRecentPurchase == null)
        {
            for (PurchaseHistoryRecord eS : customerExpiredSubs)
            {
                if (mostRecentExpiredSub == null ||
                    eS.getPurchaseTime() > mostRecentExpiredSub.getPurchaseTime())
                {
                    mostRecentExpiredSub = eS;
                }
            }
        }
        
        if (mostRecentPurchase != null)
        {
            purchaseData.append(mostRecentPurchase.getOriginalJson());
            signature.append(mostRecentPurchase.getSignature());
        }
        else if (mostRecentExpiredSub != null)
        {
            purchaseData.append(mostRecentExpiredSub.getOriginalJson());
            signature.append(mostRecentExpiredSub.getSignature());
        }
        else
        {
            return false;
        }
        
        return true;
    }

    public int getBillingResponseResult()
    {
        return billingSetupResponseCode;
    }
    
    public void queryPurchasedItems(final UBActivity a,
        Handler postCallPurchaseServiceHandler)
    {
        // see if there is data available
        
        if (billingSetupResponseCode != 0) // ok
        {
            // an actual error happened
            Logr.e(TAG, "queryPurchasedItems(), subs and inapp are empty, an error occurred, resp code: " + billingSetupResponseCode);
            
            // return query not responded to
            if (postCallPurchaseServiceHandler != null)
            {
                Message msg2 = new Message();
                
                // notify the activity if there was an error
                msg2.what = 2;
                msg2.obj = a.getString(R.string.query_purchase_fail_reason_2);
                
                postCallPurchaseServiceHandler.sendMessage(msg2);
            }
        }
        else
        {
            StringBuilder purchaseData = new StringBuilder();
            StringBuilder signature = new StringBuilder();
            
            boolean handled = getMostRecentPurchaseDataAndSignature(purchaseData, signature);
            if (handled == false)
            {
                // no data available, you may not have any purchases made
                Logr.i(TAG, "queryPurchasedItems(), purchaseData, no purchases");

                // return no purchases
                if (postCallPurchaseServiceHandler != null)
                {
                    Message msg2 = new Message();
                    // what = 1 means no purchases. what = 0 success and what = 2 failure come from
                    // callPurchaseService.
                    msg2.what = 1;
                    postCallPurchaseServiceHandler.sendMessage(msg2);
                }
            }
            else
            {
                // purchases available, send to our purchase service
                String purchaseDataStr = purchaseData.toString();
                String signatureStr = signature.toString();
                Logr.i(TAG, "queryPurchasedItems(), purchaseData: " + purchaseDataStr + ", signature: " + signatureStr);
                
                if (purchaseDataStr != null && signatureStr != null)
                {
                    // -1 equals Activity.RESULT_OK, which is what makes callPurchaseService post
                    // the data to the service.
                    Billing.callPurchaseService(
                        a, /*ok*/-1, 0, purchaseDataStr, signatureStr,
                        postCallPurchaseServiceHandler,
                        null);
                }
            }
        }
    }

    public void launchGooglePlay(final UBActivity activity,
        final InAppAction action,
        final Handler errorHandler)
    {
        // getConnectionType returning -1 is treated as offline. A null action also falls through
        // to the no-connection dialog, not to an error.
        if (UBActivity.getConnectionType(activity) != -1 && action != null)
        {
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(
                UBAndroid.AnalyticsView.iap_view, "", "com.quanetix.android.billing.Billing", "");

            final PropsLoader props = PropsLoader.getProperties(activity);

            Handler devPayloadHandler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    String json = (String) msg.obj;
                    String customerKey = props.getCustomerKey();
                    // The dev payload is the trimmed service reply, the customer key and the
                    // device id, joined by ':'. A null customer key appears as the text "null". A
                    // null reply throws before any billing starts.
                    String devPayload = json.trim() + ":" + customerKey + ":" + UBActivity.getDeviceID(activity);

                    String googleType = action.getGoogleType();
                    String productId = action.getProductId();

                    SkuDetails skuDetails;
                    // The SKU type decides which details map is searched. A product whose details
                    // were not fetched under the matching type is reported as code 4 (item
                    // unavailable).
                    if (googleType.equals(BillingClient.SkuType.SUBS))
                    {
                        skuDetails = subsSkuDetails.get(productId);
                    }
                    else
                    {
                        skuDetails = iapsSkuDetails.get(productId);
                    }

                    Logr.i(TAG, "launchGooglePlay(), devPayload: " + devPayload);
                    Logr.i(TAG, "launchGooglePlay(), actionPurchaseType: " + googleType);

                    int responseCode;
                    if (skuDetails != null)
                    {
                        // When sub data was present at construction, subscription SKUs take the
                        // sihPurchase path and no Play billing flow is launched. responseCode is
                        // set to 0 before the user has answered the dialog.
                        if (subDataAvailable && googleType.equals(BillingClient.SkuType.SUBS))
                        {
                            sihPurchase(activity, skuDetails, devPayload);
                            responseCode = 0;
                        }
                        else
                        {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .setObfuscatedAccountId(devPayload)
                                .build();
                            responseCode = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                        }
                        Logr.i(TAG, "launchGooglePlay(), launchBillingFlow response code: " + responseCode);
                    }
                    else
                    {
                        Logr.e(TAG, "launchGooglePlay(), sku not found, action: " + productId + ", type: " + googleType);
                        responseCode = 4;
                    }

                    if (errorHandler != null)
                    {
                        Message msg2 = new Message();
                        msg2.arg1 = responseCode;
                        errorHandler.sendMessage(msg2);
                    }

                    return false;
                }
            });

            // The purchase flow starts only after this service call returns. The reply is passed
            // in msg.obj and used to build the dev payload.
            PalmHelper.getWebDataInThread(props.getBaseUrl(activity) +
                UBActivity.getMainServletName() + "/" +
                PURCHASE_SERVICE_API_NAME + "?gn=true", devPayloadHandler, 3);
            return;
        }

        Logr.i(TAG, "launchGooglePlay(), no connection");
        UBActivity.getNoConnectionDialog(activity, null, true).show();
    }

    // builds a purchased subscription locally from the sub data instead of launching the billing flow
    private void sihPurchase(final Activity activity,
        SkuDetails skuDetails,
        final String devPayload)
    {
        final String[] subData = UBActivity.getSubData();
        if (activity != null && subData != null)
        {
            final String sku = skuDetails.getSku();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Purchase subscription: " + sku);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    // The pattern is formatted in UTC, so the suffix does not depend on the device
                    // time zone. For example, 2000-01-02 03:04:05.678 UTC becomes
                    // "2000-0102-0304-05678".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MMdd-HHmm-ssSSS");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String orderId = subData[0] + format.format(date);
                    // Appending the millisecond timestamp makes each token differ between taps
                    // made in different milliseconds.
                    String purchaseToken = subData[1] + now;
                    String signature = subData[2];

                    Purchase purchase;
                    try
                    {
                        JSONObject purchaseJSON = new JSONObject();
                        purchaseJSON.put("orderId", orderId);
                        purchaseJSON.put("packageName", activity.getPackageName());
                        purchaseJSON.put("productId", sku);
                        purchaseJSON.put("purchaseTime", now);
                        purchaseJSON.put("purchaseState", 1);
                        purchaseJSON.put("purchaseToken", purchaseToken);
                        purchaseJSON.put("obfuscatedAccountId", devPayload);
                        // The purchase is marked acknowledged, so the acknowledge step in
                        // processPurchases is skipped for it.
                        purchaseJSON.put("acknowledged", true);
                        purchase = new Purchase(purchaseJSON.toString(2), signature);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "sihPurchase(), json exception e: " + e.toString());
                        purchase = null;
                    }

                    if (purchase != null)
                    {
                        ArrayList<Purchase> purchases = new ArrayList<>();
                        purchases.add(purchase);
                        BillingResult billingResult = BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.OK)
                            .build();
                        processPurchases(billingResult, purchases);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    public static boolean doActivityResult(final UBActivity activity,
        int responseCode,
        String purchaseData,
        String signature,
        final Handler postCallPurchaseServiceHandler)
    {
        Logr.i(TAG, "Billing.doActivityResult()");
        ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(
            UBAndroid.AnalyticsView.in_app_billing, "", "com.quanetix.android.billing.Billing", "");

        // Trial-enabled apps route the service reply through Trials.processGIAPSJSON instead of
        // the default customer-key handling.
        if (UBActivity.appIsTrialEnabled(activity))
        {
            // trial apps process the purchase service json through Trials
            return callPurchaseService(activity, -1, responseCode, purchaseData, signature,
                postCallPurchaseServiceHandler,
                new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        return Trials.getInstance(activity).processGIAPSJSON(activity,
                            (String) msg.obj, postCallPurchaseServiceHandler, null);
                    }
                }));
        }

        return callPurchaseService(activity, -1, responseCode, purchaseData, signature,
            postCallPurchaseServiceHandler, null);
    }
    
    public static boolean isServiceConnected()
    {
        // Always false in this class.
        return false;
    }
    
    protected static boolean callPurchaseService(final UBActivity a,
        final int resultCode,
        final int response,
        String purchaseData,
        String signature,
        final Handler postHandler,
        final Handler customPostThreadHandler)
    {
        Logr.i(TAG, "callPurchaseService() resultCode: " + resultCode);
        // Only RESULT_OK posts to the service. Any other code is turned into a what = 2 message,
        // and its text is left null for RESULT_CANCELED and RESULT_FIRST_USER.
        if (resultCode == Activity.RESULT_OK)
        {
            // use purchase data and issue call to our services
            Handler postThreadHandler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    // custom google json

                    String json = (String) msg.obj;
                    // A null reply, for example from a failed post, returns without notifying
                    // postHandler.
                    if (json == null)
                    {
                        Logr.i(TAG, "callPurchaseService(), json null");
                        return false;
                    }

                    json = json.trim();
                    Logr.i(TAG, "callPurchaseService() json: " + json);
                    Logr.i(TAG, "callPurchaseService() json length: " + json.length());

                    boolean error = true;
                    try
                    {
                        JSONObject result = new JSONObject(json);
                        // getString throws when customer_key is absent, so the null branch cannot
                        // run. A missing key ends up as the JSONException error path.
                        String customerKey = result.getString("customer_key");
                        
                        if (customerKey == null)
                        {
                            Logr.i(TAG, "callPurchaseService(), customerKey null");
                            error = true;
                        }
                        else
                        {
                            PropsLoader.getProperties(a).setCustomerKey(a, customerKey);
                            
                            PropsLoader props = PropsLoader.getProperties(a);
                            props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
                            
                            // "key_status = active|expired|inactive"
                            String keyStatus = result.optString("key_status", "active");
                            props.setProperty(PropsLoader.Property.is_key_active.name(), keyStatus.equalsIgnoreCase("active") ? "true" : "false");
                            
                            if (customerKey != null)
                                props.save(a);

                            error = false;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Logr.i(TAG, "callPurchaseService(), JSONException: " + e.getMessage());
                        error = true;
                    }
                    finally
                    {
                        if (error == false)
                        {
                            if (postHandler != null)
                            {
                                Message msg2 = new Message();
                                msg2.what = 0;
                                postHandler.sendMessage(msg2);
                            }
                        }
                        else
                        {
                            // notify the activity if there was an error
                            if (postHandler != null)
                            {
                                Message msg2 = new Message();
                                msg2.what = 2;
                                msg2.obj = a.getString(R.string.query_purchase_fail_reason_3) + " An error may have occurred recording your purchase receipt from Google. Please try again later, or contact Contoso Health.";
                                postHandler.sendMessage(msg2);
                            }
                        }
                    }

                    return false;
                }
            });

            final String url = PropsLoader.getProperties(a).getBaseUrl(a) +
                UBActivity.getMainServletName() + "/" +
                PURCHASE_SERVICE_API_NAME + "?";

            String packageName = a.getPackageName();

            final HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("appID", packageName);
            pairs.put("hid", UBActivity.getDeviceID(a));

            pairs.put("IN_APP_PURCHASE_DATA", purchaseData);
            pairs.put("IN_APP_DATA_SIGNATURE", signature);

            // The HTTP post runs on its own thread, and results go back through handlers created
            // on the caller's looper. An UnknownHostException is only printed, so no handler is
            // called.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Logr.i(TAG, "callPurchaseService(), url: " + url);
                        Logr.i(TAG, "callPurchaseService(), pairs: ");
                        Set<String> keys = pairs.keySet();

                        for (String s : keys)
                            Logr.i(TAG, " " + s + "=" + pairs.get(s));

                        String json = HttpConnectivity.httpPost(url, pairs);
                        
                        Message msg2 = new Message();
                        msg2.obj = json;

                        // chain the custom post http download handler
                        // callback if necessary

                        Handler handleWebPostHandler = customPostThreadHandler;
                        // When a custom handler is given, such as the trial one, it receives the
                        // raw reply instead of postThreadHandler, so the customer-key handling
                        // above is skipped.
                        if (handleWebPostHandler != null)
                        {
                            handleWebPostHandler.sendMessage(msg2);
                        }
                        else
                        {
                            postThreadHandler.sendMessage(msg2);
                        }
                    }
                    catch (UnknownHostException e)
                    {
                        e.printStackTrace();
                    }}
            }).start();

            return true;
        }
        else
        {
            // forward result to the activity to deal with
            if (postHandler != null)
            {
                Message msg2 = new Message();
                msg2.what = 2;
                msg2.arg2 = resultCode;
                
                if (resultCode != Activity.RESULT_FIRST_USER && resultCode != Activity.RESULT_CANCELED)
                    msg2.obj = a.getString(R.string.query_purchase_fail_reason_4) + " (result code: " + resultCode + ", response: " + response + ")";
                postHandler.sendMessage(msg2);
            }
        }

        return false;
    }

    /*
     * Buyable Url: iap://db?con_id_1 url scheme: "iap\" host: "db" params: query
     * string -> one or many product ids
     */
    public static boolean isBuyUrl(String url)
    {
        // A null url throws here.
        return url.startsWith("iap://");
    }

    /*
     * Buyable Url: iap://db?con_id_1 url scheme: "iap\" host: "db" params: query
     * string -> one or many product ids
     */
    public static String getProductIdFromCatalogButton(String url)
    {
        return url.contains("db?") ?
            url.substring(url.lastIndexOf("db?") + 3) : "";
    }
    
    public static HashMap getAndroidTypes(JSONArray catalogButtons, String creatorId)
    {
        HashMap<String,String> hm = new HashMap<String, String>();
        // The cache is emptied at the start of every call and replaced only on success, so lookups
        // in between return "".
        productTypeMapCache.clear();
        
        if (catalogButtons == null)
        {
            Logr.i(TAG, "getAndroidTypes() - json is NULL");
            return hm;
        }

        try
        {
            String productId = null;
            JSONObject jsonObject = null;
            String typeStr = null;
            
            int size = catalogButtons.length();
            
            for (int i = 0; i < size; i++)
            {
                jsonObject = catalogButtons.getJSONObject(i);
                typeStr = null;
                // typeMap fills only from android-product-list items and from objects whose
                // product_id is a plain string. For a product_id array, getString returns the
                // array's text, so its individual ids are not keyed.
                if (jsonObject.has("android-product-list"))
                {
                    JSONArray catalogArray = jsonObject.getJSONArray("android-product-list");
                    
                    int numItems = catalogArray.length();

                    for (int ii = 0; ii < numItems; ii++)
                    {
                        // {"product_id":"prod_2","type":"inapp","touch":false,"override":false,"price":null,"price_currency":null}
                        JSONObject catalogJSObject = catalogArray.getJSONObject(ii);
                        productId = catalogJSObject.getString("product_id");
                        typeStr = catalogJSObject.getString("inv_type");

                        hm.put(productId,typeStr);
                    }
                }
                else if (jsonObject.has("product_id"))
                { // "product_id": ["prod_1", "prod_2", "prod_3"]
                    productId = jsonObject.getString("product_id");
                    
                    String invType = jsonObject.getString("inv_type"); 
                    if (invType != null)
                        hm.put(productId,invType);
                }
            }
        }
        catch (JSONException e)
        {
            Logr.e(TAG,"Billing.getAndroidTypes()-> " + e.getMessage());
            return hm;
        }
        
        // this is a global cache
        productTypeMapCache = hm;
        return hm;
    }
    
    /**
     * Will return the google type if the key is found, otherwise an empty string.
     */
    public static String getGoogleTypeFromCache(String productId)
    {
        // Returns "" both for unknown ids and after the cache has been cleared by getAndroidTypes.
        return productTypeMapCache.containsKey(productId) ? productTypeMapCache.get(productId) : "";
    }
    
    public void consumePurchasedItem(Purchase p)
    {
        if (p != null)
        {
            String purchaseToken = p.getPurchaseToken();
            ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            // The result goes to onConsumeResponse on this object, which only logs it.
            billingClient.consumeAsync(consumeParams, this);
            Logr.i(TAG, "consumePurchasedItem(), consuming purchase: " + p.getSkus());
        }
        else
        {
            Logr.e(TAG, "consumePurchasedItem(), purchase in param is null");
        }
    }
}
