/*
 * Holds one setting as a type code, sid, name and value, with an optional sync action and
 * timestamp used by UBUserSettingsDB. Settings come from the typed constructors or from a server
 * JSON object with type, name and value fields. The type code is an ordinal of GroupSettingType or
 * UserSettingType. A setting can turn its JSON value into a UBAlert, and it can be encoded as
 * caret-separated text for posting.
 */
package com.quanetix.android.sync;

import android.text.TextUtils;

import com.quanetix.android.alerts.UBAlert;

import org.json.JSONException;
import org.json.JSONObject;

public class UBUserSetting
{
    public static final String TAG = "UB_UserSetting";

    /**
     * Ordinals are the stored type codes. getSyncInterval looks up sync_interval by ordinal(), so
     * reordering the constants changes which rows match.
     */
    public enum GroupSettingType
    {
        none, config, alert, sync_interval, app_skills
    }

    public enum UserSettingType
    {
        none, config, app_skill, hide_alert, hide_alert_type
    }

    //private//
    private int type,
            sid;
    private String name,
            value;

    /**
     * null for settings that did not come from a user sync. This choice changes which fields
     * equals compares.
     */
    private UBUserSettingsDB.SyncAction syncAction = null;
    /**
     * -1 when no timestamp was supplied.
     */
    private long utcTS = -1;

    public UBUserSetting(int type, int sid, String name, String value)
    {
        this.init(type, sid, name, value);
    }

    public UBUserSetting(int type, String name, String value)
    {
        this.init(type, 0, name, value);
    }

    public UBUserSetting(int type, String name, String value, UBUserSettingsDB.SyncAction syncAction, long utcTS)
    {
        this.init(type, 0, name, value);
        this.syncAction = syncAction;
        this.utcTS = utcTS;
    }

    /**
     * Missing fields become 0 or "" through optInt and optString. A null object leaves name and
     * value null and type and sid 0.
     */
    public UBUserSetting(JSONObject jo)
    {
        if(jo != null)
        {
            int jtype = jo.optInt("type");
            String jname = jo.optString("name");
            String jvalue = jo.optString("value");
            this.init(jtype, 0, jname, jvalue);
        }
    }

    private void init(int type, int sid, String name, String value)
    {
        this.type = type;
        this.sid = sid;
        this.name = name;
        this.value = value;
    }

    public boolean equals(Object obj)
    {
        boolean equals = false;
        if(obj instanceof UBUserSetting)
        {
            UBUserSetting us = (UBUserSetting)obj;
            if(this.syncAction != null)
            {
                // Strings are compared by content; null equals only null.
                // syncAction and utcTS count only when this object has a syncAction. hashCode is
                // not overridden alongside.
                equals = this.type == us.type
                    && this.sid == us.sid
                    && TextUtils.equals(this.name, us.name)
                    && TextUtils.equals(this.value, us.value)
                    && this.syncAction == us.syncAction
                    && this.utcTS == us.utcTS;
            }
            else
            {
                equals = this.type == us.type && this.sid == us.sid && TextUtils.equals(this.name, us.name) && TextUtils.equals(this.value, us.value);
            }
        }
        return equals;
    }

    /**
     * Reads the value as a JSON object and the name as the integer sid, defaulting type to 0 and
     * catcode to -1. For example, name 42 with value {"type":1} gives sid 42, type 1 and catcode
     * -1. Returns null when either parse fails.
     */
    public UBAlert createAlertFromValueJSON()
    {
        UBAlert alert = null;

        String valueStr = this.getValue();
        JSONObject valueJSON;
        try
        {
            valueJSON = new JSONObject(valueStr);
            int sid = Integer.parseInt(this.getName());
            int type = valueJSON.optInt("type", 0);
            int catcode = valueJSON.optInt("catcode", -1);
            alert = this.createAlertFromValueJSON(sid, type, catcode, valueJSON);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch(Throwable e)
        {
            // e.g. a name that is not a number; no alert
        }

        return alert;
    }

    public UBAlert createAlertFromValueJSON(int sid, int type, int catcode, JSONObject valueJSON)
    {
        UBAlert alert = null;
        // Only type codes that are valid AlertType ordinals build an alert. Any other code returns
        // null.
        if(type >= 0 && type < UBAlert.AlertType.values().length)
        {
            String path = valueJSON.optString("path", "");
            String title = valueJSON.optString("title", "");
            String subTitle = valueJSON.optString("subTitle", "");
            String description = valueJSON.optString("description", "");
            String background = valueJSON.optString("background", "");
            String imagePath = valueJSON.optString("imagePath", "");
            // canDismiss is true only when the field's text is exactly true.
            boolean canDismiss = valueJSON.optString("canDismiss", "false").equals("true");
            String isPublished = valueJSON.optString("isPublished", "NO_VAL");
            String optDocTitle = valueJSON.optString("optDocTitle", "NO_VAL");
            String campaign = valueJSON.optString("campaign", "NO_VAL");
            // Packs three optional fields joined by ^^^. For example, isPublished 1 with the
            // others absent gives 1^^^NO_VAL^^^NO_VAL.
            String optional = isPublished + "^^^" + optDocTitle + "^^^" + campaign;

            alert = new UBAlert(UBAlert.createFieldMap(sid, type, path, title, subTitle, description, background, imagePath, canDismiss, catcode, optional));
        }

        return alert;
    }

    public String toString()
    {
        return String.format("[%s,%s,%s,%s]", this.type + "", this.sid + "", this.name, this.value);
    }

    // accessors
    public int getType()
    { return this.type; }

    public int getSid()
    { return this.sid; }

    public String getName()
    { return this.name; }

    public String getValue()
    {
        return this.value;
    }

    public UBUserSettingsDB.SyncAction getSyncAction()
    { return syncAction; }

    public long getUtcTS()
    { return this.utcTS; }

    /**
     * Builds type^name, and appends ^value only when isHideType is true. For example, type 3, name
     * x and value y give 3^x^y, or 3^x when it is false.
     */
    public String toPostParamStr(boolean isHideType)
    {
        String p = this.type + "^" + this.name;
        return p + ((isHideType)? "^" + this.value : "");
    }
}
