package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.BillingClient;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One action of the in-app store (a buy button, a catalog page or a message), built from an
 * object of the store's JSON (inappstore) plus the price the Play store gives for its product.
 *
 * The JSON object's fields: "type" (catalog, trialmessage, or a purchase type such as
 * purchasebox or footnote), "title" (the text shown for the action), "message", "url",
 * "product_id" and "inv_type" (or, for a catalog, "android-product-list" entries with their own
 * "product_id" and "inv_type").
 */
public class InAppAction implements Parcelable {

    public enum InAppActionType {
        purchase,   // buys one product through the Play store
        catalog,    // opens the store's catalog page
        message     // a notice (trialmessage) with a button that opens its url
    }

    // the store's inventory types; these three are bought as Play subscriptions
    public enum InAppInventoryType {
        INAPPSUB,
        INAPPADDON,
        INAPPBUNDLERENEWAL
    }

    private InAppActionType type;
    private String productId;
    private String price;
    private String googleType;
    private String title;
    private String displayText;
    private String message;
    private String url;

    public InAppAction(JSONObject json, String productId, String price, String customerKey, boolean sandbox) {
        String jsonType = json.optString("type");
        // A missing type (optString gives "") or an unknown one counts as a purchase.
        if (jsonType.equals("catalog"))
            type = InAppActionType.catalog;
        else if (jsonType.equals("trialmessage"))
            type = InAppActionType.message;
        else
            type = InAppActionType.purchase;

        // A null id or price becomes "", so the equals and length checks below cannot fail.
        this.productId = productId == null ? "" : productId;
        this.price = price == null ? "" : price;
        title = json.optString("title");
        displayText = title;
        message = json.optString("message");
        url = json.optString("url");

        // the Play product type: the same split Billing uses when it asks the Play store for prices
        if (type == InAppActionType.catalog) {
            // A catalog defaults to INAPPSUB. The last list entry whose product_id equals
            // productId overrides it; for example, {"product_id":"x","inv_type":"INAPPADDON"} with
            // productId "x" gives subs. An entry without product_id matches an empty productId.
            String invType = json.optString("inv_type", InAppInventoryType.INAPPSUB.name());
            JSONArray list = json.optJSONArray("android-product-list");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null && this.productId.equals(item.optString("product_id")))
                        invType = item.optString("inv_type");
                }
            }
            setGoogleType(invType);
        } else {
            String invType = json.optString("inv_type");
            // INAPPBUNDLERENEWAL is mapped to subs here directly, because googleTypeOf does not
            // list it. A missing inv_type gives inapp.
            googleType = invType.equalsIgnoreCase(InAppInventoryType.INAPPBUNDLERENEWAL.name()) ?
                    BillingClient.SkuType.SUBS : googleTypeOf(invType);
        }

        // the store's pages are told who is buying, and whether it is the store's test mode
        if (url.length() > 0) {
            if (customerKey != null && customerKey.length() > 0)
                appendToUrl("&ck=" + customerKey);
            if (sandbox)
                appendToUrl("&sb=true");
        }
    }

    protected InAppAction(Parcel in) {
        // Fields are read back in the exact order writeToParcel writes them. The type travels as
        // an ordinal, so reordering InAppActionType changes what a written action reads back as.
        type = InAppActionType.values()[in.readInt()];
        productId = in.readString();
        price = in.readString();
        googleType = in.readString();
        title = in.readString();
        displayText = in.readString();
        message = in.readString();
        url = in.readString();
    }

    public static final Creator<InAppAction> CREATOR = new Creator<InAppAction>() {
        @Override
        public InAppAction createFromParcel(Parcel in) {
            return new InAppAction(in);
        }

        @Override
        public InAppAction[] newArray(int size) {
            return new InAppAction[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeString(productId);
        dest.writeString(price);
        dest.writeString(googleType);
        dest.writeString(title);
        dest.writeString(displayText);
        dest.writeString(message);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // "subs" for the subscription inventory types (and "subs" itself), else "inapp"
    private static String googleTypeOf(String invOrGoogleType) {
        // The comparison ignores case. Null and any unlisted value give inapp.
        if (invOrGoogleType != null && (invOrGoogleType.equalsIgnoreCase(BillingClient.SkuType.SUBS) ||
                invOrGoogleType.equalsIgnoreCase(InAppInventoryType.INAPPSUB.name()) ||
                invOrGoogleType.equalsIgnoreCase(InAppInventoryType.INAPPADDON.name())))
            return BillingClient.SkuType.SUBS;
        return BillingClient.SkuType.INAPP;
    }

    public void appendToUrl(String s) {
        // The text is appended as given, with no encoding.
        url = url + s;
    }

    // a purchase's button shows its title with the Play price
    public void setBuyButtonText(UBActivity activity) {
        // Only a purchase with a known price changes its text. Every other action keeps its title.
        if (type == InAppActionType.purchase && price.length() > 0)
            displayText = activity.getString(R.string.iap_buy_button_text, title, price);
    }

    public InAppActionType getType() {
        return type;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * googleType is not recomputed for the new id.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    // "inapp" or "subs" (BillingClient.SkuType)
    public String getGoogleType() {
        return googleType;
    }

    // takes a Play type or one of the store's inventory types
    public void setGoogleType(String type) {
        googleType = googleTypeOf(type);
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "InAppAction{type=" + type + ", productId=" + productId + ", price=" + price +
                ", googleType=" + googleType + ", text=" + displayText + ", url=" + url + "}";
    }
}
