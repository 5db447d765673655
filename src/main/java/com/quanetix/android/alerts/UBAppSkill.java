package com.quanetix.android.alerts;

import org.json.JSONObject;

/**
 * One skill of the app-skills list, read from the "appSkills" array of the app_skills group
 * setting. The setting name is the name under which a completion is kept as a user setting of type
 * app_skill: a SkillType name, or a category code for "open this category".
 */
public class UBAppSkill
{
    // skills that the app records itself (a category code is recorded for the category skills)
    public enum SkillType
    {
        appinstall, calculators, crosslinks, glimpse
    }

    /**
     * Every field is set once in the constructor and is never null.
     */
    private final String settingName;
    private final String titleIcon;
    private final String titlePrefix;
    private final String titleSuffix;
    private final String descriptionPrefix;
    private final String descriptionSuffix;

    // missing keys give empty strings; the icon is a drawable's name
    public UBAppSkill(JSONObject jo)
    {
        // A null object is read as an empty one, so every field becomes "".
        if (jo == null)
            jo = new JSONObject();
        settingName = jo.optString("settingName", "");
        titleIcon = jo.optString("titleIcon", "");
        titlePrefix = jo.optString("titlePrefix", "");
        titleSuffix = jo.optString("titleSuffix", "");
        descriptionPrefix = jo.optString("descriptionPrefix", "");
        descriptionSuffix = jo.optString("descriptionSuffix", "");
    }

    public String getSettingName() { return settingName; }

    public String getTitleIcon() { return titleIcon; }

    public String getTitlePrefix() { return titlePrefix; }

    public String getTitleSuffix() { return titleSuffix; }

    public String getDescriptionPrefix() { return descriptionPrefix; }

    public String getDescriptionSuffix() { return descriptionSuffix; }
}
