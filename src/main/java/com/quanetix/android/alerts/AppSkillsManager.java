package com.quanetix.android.alerts;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the defined skills from group settings and the user's completed ones from user settings,
 * and works out progress; also records completions.
 */
public class AppSkillsManager
{
    private String listTitle = "";
    /**
     * Keyed by setting name; a repeated name replaces the map entry but is added twice to the name
     * list, so the row count uses the map size.
     */
    private HashMap<String, UBAppSkill> definedAppSkills = new HashMap<>();
    private ArrayList<String>           definedAppSkillNames = new ArrayList<>();
    private ArrayList<String>           completedAppSkillSettingNames = new ArrayList<>();
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public AppSkillsManager()
    {
    }

    // falls back to the static title in strings.xml when the group settings give no list title
    public String getListTitle(Context act)
    {
        if (listTitle.length() == 0)
        {
            return act.getResources().getString(R.string.app_skills);
        }
        return listTitle;
    }

    public int calcAppSkillProgress(Context act)
    {
        // Both lists are rebuilt from the databases on every call, so callers get current data.
        getAppSkillsFromGroupSettings(act);     // the defined skills in this app build.  defined skills come from GroupSettingsDB
        getCompletedSkillsFromUserSettings(act);// the skills that a user has completed
        int progress = 0;
        int numDefinedSkills = definedAppSkills.size();
        int numCompleted = completedAppSkillSettingNames.size();
        // Zero defined or zero completed skills both give 0 percent and avoid dividing by zero.
        if (numDefinedSkills > 0 && numCompleted > 0)
        {
            float p = (float)numCompleted / numDefinedSkills;
            // Rounded down to a whole percent. Example: 2 of 3 completed gives 66.
            progress = (int)(p * 100);
        }
        return progress;
    }

    public boolean hasDefinedSkill(String settingName)
    {
        return definedAppSkillNames.contains(settingName);
    }

    //------------------------------------
    // static methods for recording skils
    public static boolean isSkillCompleted(Context act, String settingName)
    {
        UBUserSettingsDB usDB = UBUserSettingsDB.getInstance(act);
        List<UBUserSetting> result = usDB.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.app_skill.ordinal(), settingName);
        // Any stored row counts as completed here, whatever its value.
        boolean isCompleted = result.size() > 0;
        Log.i("UB_UserSetting", "isSkillComplete, skillName: " + settingName + ", is complete: " + isCompleted);

        return isCompleted;
    }

    public static void recordSkill(Context act, String settingName)
    {
        UBUserSettingsDB usDB = UBUserSettingsDB.getInstance(act);
        UBUserSetting us = new UBUserSetting(UBUserSetting.UserSettingType.app_skill.ordinal(), settingName, "1");
        // Stored locally and marked to be synced later.
        usDB.addUserSetting(us, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
        Log.i("UB_UserSetting", "recordSkill, skillName: " + settingName);
    }

    public static void resetAllSkills(Context act)
    {
        UBUserSettingsDB usDB = UBUserSettingsDB.getInstance(act);
        // A null name selects every app skill row for deletion.
        List<UBUserSetting> doomedList = usDB.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.app_skill.ordinal(), null);
        usDB.deleteMultipleUserSettings(doomedList, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
    }
    //------------------------------------

    public int getNumDefinedAppSkills()
    {
        return definedAppSkills.size();
    }

    // theres a list of settingNames from server_user_settings and theres a list of defined skills.  this method just grabs the nth defined skill and returns it.
    // it doesn't care if that skill is in the completed settinngs list or not.  Returning null means theres some kind of error in getting defined settings list.
    public UBAppSkill getNthAppSkill(int n)
    {
        // The position indexes the name list in group-settings order; out of range returns null.
        if (n >= 0 && n < definedAppSkillNames.size())
        {
            String definedSkillName = definedAppSkillNames.get(n);
            if (definedSkillName != null && definedAppSkills.containsKey(definedSkillName))
            {
                return definedAppSkills.get(definedSkillName);
            }
        }
        return null;
    }

    public ArrayList<String> getCompletedAppSkillSettingNames()
    {
        return completedAppSkillSettingNames;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    private void getAppSkillsFromGroupSettings(Context act)
    {
        // Cleared first, so a missing setting or bad JSON leaves no skills defined.
        definedAppSkills.clear();
        definedAppSkillNames.clear();

        // load the defined skills and the list title from the app_skills group setting, stored as JSON.
        UBGroupSettingsDB gsDB = UBGroupSettingsDB.getInstance(act);
        List<UBUserSetting> results = gsDB.getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.app_skills.ordinal(), null);
        if (results.size() > 0)
        {
            // Only the first matching group setting is read.
            String skillsJSON = results.get(0).getValue();
            if (skillsJSON != null && skillsJSON.length() > 0)
            {
                try
                {
                    JSONObject asJsonObj = new JSONObject(skillsJSON);
                    // An absent title leaves it empty, so getListTitle falls back to the string
                    // resource.
                    listTitle = asJsonObj.optString("listTitle", "");

                    JSONArray appSkillsJA = asJsonObj.optJSONArray("appSkills");
                    int len = (appSkillsJA != null) ? appSkillsJA.length() : 0;
                    for (int i = 0; i < len; ++i)
                    {
                        JSONObject appSkillJO = appSkillsJA.optJSONObject(i);
                        UBAppSkill appSkill = new UBAppSkill(appSkillJO);
                        String name = appSkill.getSettingName();
                        definedAppSkills.put(name, appSkill);
                        definedAppSkillNames.add(name);
                        Log.i("UB_UserSetting", "getAppSkillsFromGroupSettings(), settingName: " + name);
                    }
                }
                catch (JSONException je)
                {
                    Log.e("UB_UserSetting", "AppSkillsManager.getAppSkillsFromGroupSettings exception: " + je.toString());
                }
            }
        }
    }

    private void getCompletedSkillsFromUserSettings(Context act)
    {
        completedAppSkillSettingNames.clear();

        // load up the list of skills that are completed for this user.  as user, or alarms, complete skills, they are stored in UBUserSettingsDB
        // table as rows.  as those rows come up, we check to see if they are defined in GroupAppSkillsDB or not.
        UBUserSettingsDB usDB = UBUserSettingsDB.getInstance(act);
        List<UBUserSetting> results = usDB.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.app_skill.ordinal(), null);
        for (UBUserSetting us : results)
        {
            String usSettingName = us.getName();
            String val = us.getValue();
            // Counted only if the skill is still defined and the value is "true" in any case or
            // "1"; completions of skills no longer defined are ignored.
            if (hasDefinedSkill(usSettingName) && val != null && val.length() > 0 && (val.equalsIgnoreCase("true") || val.equals("1")))
            {
                completedAppSkillSettingNames.add(usSettingName);
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static void recordCatSkill(Context act, Category cat)
    {
        // Only content categories carry a category code to record.
        if (cat == null || !(cat instanceof ContentCategory))
        {
            return;
        }

        int catCode = ((ContentCategory) cat).getCatCode();
        String catCodeStr = "" + catCode;
        String calculatorsSkillSetting = UBAppSkill.SkillType.calculators.name();
        AppSkillsManager asm = new AppSkillsManager();
        // Loads the defined skills so hasDefinedSkill can be checked.
        asm.calcAppSkillProgress(act);  // grab the latest defined skills and the latest completions

        // The category code itself is tried first as a skill name; the calculators skill is only
        // tried when that branch is not taken.
        if (asm.hasDefinedSkill(catCodeStr) && !AppSkillsManager.isSkillCompleted(act, catCodeStr))  ///also has not been completed yet
        {
            AppSkillsManager.recordSkill(act, catCodeStr);
        }
        else if (catCode == RecordView.CALCULATORS_CATCODE && asm.hasDefinedSkill(calculatorsSkillSetting) && !AppSkillsManager.isSkillCompleted(act, calculatorsSkillSetting))
        {
            AppSkillsManager.recordSkill(act, calculatorsSkillSetting);
        }
    }
}
