/*
 * Models one alert as an enum-keyed map of eleven column values and converts it to and from a
 * SQLite cursor row, a Parcel and a ContentValues, each time in the same fixed column order.
 * Instances come from a Cursor row, a Parcel, a prebuilt map, or the no-argument constructor,
 * which marks an app banner filled with placeholder values. The extra column packs a published
 * flag, an optional doc title and a campaign into one delimited string, and three getters split it
 * apart. Static helpers build the table's column list and an id/type WHERE condition, and pick the
 * alerts that dismissing a type or catcode would remove.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class UBAlert implements Parcelable {

    public static final String TAG = "Ub_Alerts";
    public static final String EXTRA_DELIM = "^^^"; // delimiter used to separate values in the extra field (includes "published", "optional_doc_title", campaign)
    /**
     * getOptDocTitle and getCampaign turn a part equal to this marker back into null, so an empty
     * middle value does not shift later parts.
     */
    public static final String EXTRA_BLANK = "NO_VAL"; // used to substitute for a blank field (so the splits work as expected)

    /**
     * The type column stores the ordinal, so reordering or inserting constants changes the meaning
     * of rows already stored; none is ordinal 0 and product is ordinal 7.
     */
    public enum AlertType {
        none,
        urgent_doc,
        doc,
        standard,
        skills_prog,
        external_web,
        sync,
        product
    }

    /**
     * The names double as SQLite column names and as map keys; getTableCreateStr,
     * getContentValues, the Cursor and Parcel constructors and writeToParcel all list the fields
     * in this order.
     */
    public enum Field {
        id,
        type,
        path,
        title,
        sub_title,
        description,
        bg_color,
        image_path,
        can_dismiss,
        catcode,
        extra // a string which is actually a delimited set of values: "published", "optional_doc_title", campaign
    }

    // this isn't accessed via the fieldMap, but, rather, is its own thing
    private boolean isAppBanner = false;

    /**
     * Holds boxed Integer for id, type and catcode, Boolean for can_dismiss and String for the
     * rest; the getters cast to those types, so a value of another type or a missing int or
     * boolean key makes the next cast or unboxing throw.
     */
    private HashMap<Field, Object> fieldMap;

    /**
     * App-banner constructor: with id and type at -1, getType returns none and getWhereTypeName
     * gives an empty condition.
     */
    public UBAlert() {
        isAppBanner = true;
        fieldMap = createFieldMap(-1, -1, "", "", "", "", "", "", false, -1, "");
    }

    /**
     * Columns are looked up by name, so their order in the cursor does not matter; can_dismiss is
     * stored as text and is true only for the exact string "true". isAppBanner stays false for
     * rows read from the database.
     */
    public UBAlert (Cursor cursor) {
        fieldMap = createFieldMap(cursor.getInt(cursor.getColumnIndex(Field.id.name())),
                                  cursor.getInt(cursor.getColumnIndex(Field.type.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.path.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.title.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.sub_title.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.description.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.bg_color.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.image_path.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.can_dismiss.name())).equals("true"),
                                  cursor.getInt(cursor.getColumnIndex(Field.catcode.name())),
                                  cursor.getString(cursor.getColumnIndex(Field.extra.name())));
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map show up in
     * this alert; isAppBanner stays false.
     */
    public UBAlert(HashMap<Field, Object> fieldMap) {
        this.fieldMap = fieldMap;
    }

    // Parcelable part, for transfer through Bundles
    public static final Creator<UBAlert> CREATOR = new Creator<UBAlert>() {
        @Override
        public UBAlert createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which must read values in the order
            // writeToParcel writes them.
            return new UBAlert(in);
        }

        @Override
        public UBAlert[] newArray(int size) {
            return new UBAlert[size];
        }
    };

    /**
     * Reads two ints, six strings, can_dismiss as a "true"/"false" string, the catcode int and the
     * extra string, exactly mirroring writeToParcel; any change to one side must be made to the
     * other.
     */
    protected UBAlert(Parcel in) {
        fieldMap = createFieldMap(in.readInt(),
                                  in.readInt(),
                                  in.readString(),
                                  in.readString(),
                                  in.readString(),
                                  in.readString(),
                                  in.readString(),
                                  in.readString(),
                                  in.readString().equals("true"),
                                  in.readInt(),
                                  in.readString());
        // The banner flag is written last, so it is read last, after the eleven fields.
        isAppBanner = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each cast unboxes the map value, so a null id, type or catcode throws
        // NullPointerException here.
        dest.writeInt((int) getField(Field.id));
        dest.writeInt((int) getField(Field.type));
        dest.writeString((String) getField(Field.path));
        dest.writeString((String) getField(Field.title));
        dest.writeString((String) getField(Field.sub_title));
        dest.writeString((String) getField(Field.description));
        dest.writeString((String) getField(Field.bg_color));
        dest.writeString((String) getField(Field.image_path));
        // can_dismiss travels as a string so the Parcel constructor's equals("true") check can
        // read it back.
        dest.writeString((boolean) getField(Field.can_dismiss) ? "true" : "false");
        dest.writeInt((int) getField(Field.catcode));
        dest.writeString((String) getField(Field.extra));
        dest.writeInt(isAppBanner ? 1 : 0);
    }

    /**
     * Puts all eleven keys in a new map, which the getters rely on because they cast without null
     * checks.
     */
    public static HashMap<Field, Object> createFieldMap(int id, int type, String path, String title, String subTitle, String description, String bgColor, String imagePath, boolean canBeDismissed, int catcode, String extra) {
        HashMap<Field, Object> fieldMap = new HashMap<>();
        fieldMap.put(Field.id, id);
        fieldMap.put(Field.type, type);
        fieldMap.put(Field.path, path);
        fieldMap.put(Field.title, title);
        fieldMap.put(Field.sub_title, subTitle);
        fieldMap.put(Field.description, description);
        fieldMap.put(Field.bg_color, bgColor);
        fieldMap.put(Field.image_path, imagePath);
        fieldMap.put(Field.can_dismiss, canBeDismissed);
        fieldMap.put(Field.catcode, catcode);
        fieldMap.put(Field.extra, extra);
        return fieldMap;
    }

    public void setField(Field field, Object value) {
        fieldMap.put(field, value);
    }

    /**
     * Returns null for a key the map lacks; only a map passed to UBAlert(HashMap) can be missing
     * keys.
     */
    public Object getField(Field field) {
        return fieldMap.get(field);
    }

    /**
     * Produces one row for the alerts table; can_dismiss goes in as the text "true" or "false" to
     * match its TEXT column and the Cursor constructor's check.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Field.id.name(), (int) getField(Field.id));
        cv.put(Field.type.name(), (int) getField(Field.type));
        cv.put(Field.path.name(), (String) getField(Field.path));
        cv.put(Field.title.name(), (String) getField(Field.title));
        cv.put(Field.sub_title.name(), (String) getField(Field.sub_title));
        cv.put(Field.description.name(), (String) getField(Field.description));
        cv.put(Field.bg_color.name(), (String) getField(Field.bg_color));
        cv.put(Field.image_path.name(), (String) getField(Field.image_path));
        cv.put(Field.can_dismiss.name(), ((boolean) getField(Field.can_dismiss)) ? "true" : "false" );
        cv.put(Field.catcode.name(), (int) getField(Field.catcode));
        cv.put(Field.extra.name(), (String) getField(Field.extra));
        return cv;
    }

    public boolean getIsAppBanner() {
        return(isAppBanner);
    }

    /**
     * A null or empty image_path both count as no image, as in the app banner's placeholder
     * values.
     */
    public boolean hasImage() {
        String imagePath = (String) getField(Field.image_path);
        if (imagePath != null && imagePath.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps the stored ordinal back to the enum: for example 1 gives urgent_doc, while -1 or any
     * value of 8 and above gives none.
     */
    public AlertType getType() {
        int typeVal = (int) getField(Field.type);
        AlertType[] alertTypes = AlertType.values();
        return typeVal >= 0 && typeVal < alertTypes.length ? alertTypes[typeVal] : AlertType.none;

    }

    // getWhereTypeName returns a "where" string that can be used to check for an existing or duplicate alert.
    // An id or type of -1 is left out of the condition; if both are -1 the string is empty.
    public static String getWhereTypeName(int id, int type) {
        String whereTypeNameStr;
        if (id != -1 && type != -1) {
            // For example id 125 and type 2 give "id=125 AND type=2".
            whereTypeNameStr = String.format("%s=%d AND %s=%d", Field.id.name(), id, Field.type.name(), type);
        }
        else if (id != -1) whereTypeNameStr = String.format("%s=%d", Field.id.name(), id);
        else if (type != -1) whereTypeNameStr = String.format("%s=%d", Field.type.name(), type);
        else whereTypeNameStr = "";

        return whereTypeNameStr;
    }

    /**
     * Uses this alert's own id and type, so an app banner gives an empty string.
     */
    public String getWhereTypeName () {
        return getWhereTypeName((int) getField(Field.id),(int) getField(Field.type));
    }

    /**
     * Reads part 0 of extra case-insensitively: "True^^^NO_VAL^^^spring" gives true, and a null or
     * empty extra gives false.
     */
    public boolean getIsPublished() {
        String extra = (String) getField(Field.extra);
        boolean retVal = false;
        if (extra != null && !extra.isEmpty()) {
            // Pattern.quote is needed because split takes a regex and ^ is an anchor there, so the
            // raw delimiter would not match the literal characters.
            String[] fields = extra.split(Pattern.quote(EXTRA_DELIM));
            if (fields.length > 0) {
                retVal = fields[0].equalsIgnoreCase("true");
            }
        }
        return retVal;
    }

    /**
     * Reads part 1 of extra: "true^^^Intro" gives "Intro", "true^^^NO_VAL^^^x" gives null, and
     * "true^^^" also gives null because split drops trailing empty parts.
     */
    public String getOptDocTitle() {
        String extra = (String) getField(Field.extra);
        String retVal = null;
        if (extra != null && !extra.isEmpty()) {
            String[] fields = extra.split(Pattern.quote(EXTRA_DELIM));
            if (fields.length > 1) {
                retVal = fields[1];
            }
        }
        return retVal != null && retVal.equals(EXTRA_BLANK) ? null : retVal;
    }

    /**
     * Reads part 2 of extra, with the same null rules as getOptDocTitle.
     */
    public String getCampaign() {
        String extra = (String) getField(Field.extra);
        String retVal = null;
        if (extra != null && !extra.isEmpty()) {
            String[] fields = extra.split(Pattern.quote(EXTRA_DELIM));
            if (fields.length > 2) {
                retVal = fields[2];
            }
        }
        return retVal != null && retVal.equals(EXTRA_BLANK) ? null : retVal;
    }

    /**
     * Returns the group key for this alert: the catcode when it is positive, else the product type
     * ordinal for product alerts, else -1. buf may be null when only the key is needed, as in
     * areThereAlertTypeGroups.
     */
    public int getAlertTypeDescription(Activity c, StringBuilder buf, boolean addAlertTxt) {
        // given the type and catcode, we show a description of the alert, would be like:
        //      "Emergency Medicine Alerts", eg, when looking at a list of cats which have multiple alerts
        int retCat = -1;
        int catcode = (int) getField(Field.catcode);
        String catName;
        int alertTypeRaw = (int) getField(UBAlert.Field.type);
        // A catcode of 0 or -1 means no category, so the type decides instead.
        if (catcode > 0) {
            CategoriesDB catsDB = CategoriesDB.getCategoriesDB(c);
            catName = catsDB.getCatName(catcode);
            if (buf != null) {
                // When the category has no name, the bare number is shown, e.g. catcode 346 with
                // addAlertTxt gives "346 " followed by the alerts string.
                if (catName != null) buf.append(catName + (addAlertTxt ? " " + c.getString(R.string.alerts) : ""));
                else buf.append("" + catcode + (addAlertTxt ? " " + c.getString(R.string.alerts) : ""));
            }
            retCat = catcode;
        }
        // else, not a catcode... product alerts get the generic product_alerts description
        else if (alertTypeRaw == AlertType.product.ordinal()) {
            if (buf != null) buf.append(c.getString(R.string.product_alerts));
            // The key here is the type ordinal 7 rather than a catcode; getAlertsToRemove compares
            // against both kinds of key.
            retCat = alertTypeRaw;
        }
        return retCat;
    }

    /**
     * type_or_catcode is checked against both the type ordinal and the catcode, so e.g. 7 selects
     * every product alert and also any alert whose catcode is 7.
     */
    public static ArrayList<UBAlert> getAlertsToRemove(ArrayList<UBAlert> alerts, int type_or_catcode) {
        // given a list of alerts, returns a list of those which will be removed if the provided
        // type_or_catcode is dismissed
        ArrayList<UBAlert> retAlerts = new ArrayList<>();
        for (UBAlert alert : alerts) {
            UBAlert.AlertType alertType = alert.getType();
            int catcode = (int) alert.getField(UBAlert.Field.catcode);
            if (type_or_catcode == alertType.ordinal() || type_or_catcode == catcode) {
                retAlerts.add(alert);
            }
        }
        return retAlerts;
    }

    /**
     * Returns only the column list; UBAlertsDB.onCreate wraps it in CREATE TABLE. Types follow
     * what getContentValues puts, with can_dismiss as TEXT.
     */
    public static String getTableCreateStr() {
        String createStr =
                "%s INTEGER," +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s TEXT";

        return String.format(createStr, Field.id.name(),
                Field.type.name(),
                Field.path.name(),
                Field.title.name(),
                Field.sub_title.name(),
                Field.description.name(),
                Field.bg_color.name(),
                Field.image_path.name(),
                Field.can_dismiss.name(),
                Field.catcode.name(),
                Field.extra.name());
    }

    @Override
    public String toString() {
        // App banners print without their placeholder fields.
        if (isAppBanner) return "<UBAlert: app banner>";
        String canBeDismissed = ((boolean) getField(Field.can_dismiss)) ? "true" : "false";

        String resultStr = "<UBAlert: " +
                "id:%d " +
                "type:%d " +
                "path:%s " +
                "title:%s " +
                "subTitle:%s " +
                "description:%s " +
                "backgroundColor:%s " +
                "imagePath:%s " +
                "canBeDismissed:%s " +
                "catcode:%d " +
                "extra:%s>";
        return String.format(resultStr, getField(Field.id),
                getField(Field.type),
                getField(Field.path),
                getField(Field.title),
                getField(Field.sub_title),
                getField(Field.description),
                getField(Field.bg_color),
                getField(Field.image_path),
                canBeDismissed,
                getField(Field.catcode),
                getField(Field.extra));
    }

    @Override
    public int describeContents() {
        // The Parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

}
