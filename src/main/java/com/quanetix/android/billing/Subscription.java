package com.quanetix.android.billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One entitlement (a trial or a subscription) as the purchase service reports it:
 * {"subscription_status":"LIVE|TRIAL|TRIAL_CANCELLED|EXPIRED","expiration_date":"yyyy-MM-dd HH:mm:ss",
 * "product_id","inv_id","drm_action":"NONE|CLEAR|SYNC","catcode":int,"catcodes":[int]}.
 * toString gives the JSON text back, which Trials stores and parses again.
 */
public class Subscription {

    private final JSONObject json;
    private final Trials.SubStatus subStatus;
    private final Trials.DRMAction drmAction;

    // an entry without a known status or a product id is not accepted
    public Subscription(JSONObject json) throws JSONException {
        this.json = json;
        String status = json.getString("subscription_status");
        // A missing drm_action counts as NONE, but a present value that no DRMAction constant
        // matches is refused below.
        String action = json.optString("drm_action", Trials.DRMAction.NONE.name());
        // The value is not kept; the call only makes an entry without a product id throw
        // JSONException.
        json.getString("product_id");
        try {
            subStatus = Trials.SubStatus.valueOf(status);
            drmAction = Trials.DRMAction.valueOf(action);
        } catch (IllegalArgumentException e) {
            // valueOf matches exact constant names, so "live" is refused just like an unknown
            // status.
            throw new JSONException("unknown subscription status or action: " + status + ", " + action);
        }
    }

    public Trials.SubStatus getSubStatus() {
        return subStatus;
    }

    public Trials.DRMAction getDrmAction() {
        return drmAction;
    }

    public String getProdId() {
        return json.optString("product_id");
    }

    public String getInvId() {
        return json.optString("inv_id");
    }

    public String getExpDate() {
        return json.optString("expiration_date");
    }

    // the categories this entitlement opens: "catcodes", else the single "catcode"
    public ArrayList<Integer> getCatCodes() {
        ArrayList<Integer> codes = new ArrayList<>();
        JSONArray arr = json.optJSONArray("catcodes");
        // A present "catcodes" wins even when empty, and "catcode" is then ignored; array elements
        // that are not numbers are skipped.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++)
                if (arr.opt(i) instanceof Number)
                    codes.add(((Number) arr.opt(i)).intValue());
        } else if (json.has("catcode")) {
            // optInt gives 0 when catcode is not a number.
            codes.add(json.optInt("catcode"));
        }
        return codes;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
