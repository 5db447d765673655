/*
 * Fetches the customer's profile JSON from the server, classifies the reply into a Result, and
 * turns a profile string into category rows and badge statuses. A Profile is built with the
 * customer key, and then getProfileDataFromWeb fills response, profileString, redirectURL and
 * result, which the accessors read afterwards. Before that call, result stays NULL and the strings
 * stay null. saveProfileString writes the fetched text to profilefile in the app directory. The
 * static helpers check sync age, map a Result to a user message, validate JSON, and apply a
 * profile's subscriptions to a CatsSyncDB.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// loads the customer profile (JSON) from the server and sets up the categories and badges from it

public class Profile
{
    public final static String PROFILE_FILE_NAME = "profilefile";
    private String custKey = null;
    private String creatorId = null;
    private String partnerId = null;
    private boolean isTabletMode = false;
    private String profileString = null;
    /**
     * Stays NULL until a fetch has run; getResultErrorMessage falls into its generic text for
     * NULL, OK and REDIRECT.
     */
    private Result result = Result.NULL;
    /**
     * After a fetch this is absolute: a relative value from the server is prefixed with the base
     * URL and "cogniq".
     */
    private String redirectURL = null;
    /**
     * Raw server reply, kept whatever the result and readable through getResponse.
     */
    private String response;


    public enum Result
    {
        NULL,
        OK,
        ZERO_LENGTH_RESPONSE,
        BAD_KEY,            // bad key
        REDIRECT,           // need to redirect elsewhere
        BAD_PROFILE_DATA,
        NO_PROFILE_DATA
    }


    // ================
    // | Constructors |
    // ================
    public Profile(Context context, String custKey)
    {
        // Creator and partner ids are read once here and sent with each profile request this
        // object builds; tablet mode is only recorded.
        this.custKey = custKey;
        creatorId = PropsLoader.getCreatorId(context);
        partnerId = UBActivity.getPartnerId(context);
        isTabletMode = UBActivity.getTabMode();
    }


    /**
     * The request runs on the calling thread, which waits for the reply. patch is the base that
     * "cogniq/update/profilej" is appended to.
     */
    public void getProfileDataFromWeb(Context context, final String patch)
    {
        setProfileStringJSON(context, patch);
    }


    private void setProfileStringJSON(Context context, final String patch)
    {
        response = getProfileJSONFromWeb(context, patch);

        // An empty reply is reported as ZERO_LENGTH_RESPONSE before any parsing.
        if (response.length() == 0)
        {
            result = Result.ZERO_LENGTH_RESPONSE;
            return;
        }

        String statusStr = null;
        try
        {
            JSONObject json = new JSONObject(response);
            // A missing status counts as "error", and a missing redirectUrl leaves redirectURL
            // null.
            statusStr = json.optString("status", "error");
            redirectURL = json.optString("redirectUrl", null);
        }
        catch (JSONException e)
        {
            result = Result.BAD_PROFILE_DATA;
        }

        // Any status other than "error", in any letter case, is accepted. The reply is then kept
        // as profileString, and the result is REDIRECT when a redirectUrl came back, else OK.
        if (statusStr == null || statusStr.equalsIgnoreCase("error"))
        {
            result = Result.BAD_KEY;
        }
        else
        {
            try
            {
                if (redirectURL != null)
                {
                    result = Result.REDIRECT;
                }
                else
                {
                    result = Result.OK;
                }
                profileString = response;
            }
            catch (NumberFormatException e)
            {
                result = Result.BAD_PROFILE_DATA;
            }
            finally
            {
                // relative redirect urls are made absolute
                if (redirectURL != null && !redirectURL.startsWith("http"))
                {
                    PropsLoader props = PropsLoader.getProperties(context);
                    final String baseURL = props.getBaseUrl(context);
                    redirectURL = baseURL + "cogniq" + redirectURL;
                }
                Log.i("sync", "redirecURL: " + redirectURL);
            }
        }
    }


    // the first time, also request the naid from the server
    private String getProfileJSONFromWeb(Context context, final String patch)
    {
        // Only the device id is URL-encoded; other parameters go in as given, with pipes and
        // spaces escaped over the whole URL afterwards.
        String deviceID = UBActivity.getDeviceID(context);
        try
        {
            deviceID = URLEncoder.encode(deviceID, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        } // not possible

        boolean sentNAID = false;
        PropsLoader props = PropsLoader.getProperties(context);
        // naid=true is added only to a request made while the naid_equals_true property is absent.
        // The property is saved before the request, so a failed request does not ask again.
        if (!props.containsKey(PropsLoader.Property.naid_equals_true))
        {
            // modify the prop right away, so the naid is not asked for again even if the url fails
            props.setProperty(PropsLoader.Property.naid_equals_true, "true");
            props.save(context);

            sentNAID = true;
        }

        final String urlStr = patch + "cogniq" + "/update/profilej?id=" + custKey + "&p=" + partnerId + "&pr=" + creatorId +
                "&hid=" + deviceID + "&hu=" + UBActivity.getUserName() +
                "&ver=7.1" + "&pl=" + UBActivity.getPlatform(context) +
                "&pv=" + UBActivity.getBuildString(context) + "&dt=" + UBActivity.getDeviceType(context) + (sentNAID ? "&naid=true" : "");

        // Example: a user name "a b|c" ends up as "a%20b%7Cc" in the query.
        final String url = urlStr.replace("|", "%7C").replace(" ", "%20");

        Log.i("sync", "profile url: " + url);
        return PalmHelper.readUrl(null, url);
    }


    // =============
    // | accessors |
    // =============
    public String getCustomerKey()
    {
        return custKey;
    }


    public String getCreatorId()
    {
        return creatorId;
    }


    public String getPartnerId()
    {
        return partnerId;
    }


    public boolean getTabletMode()
    {
        return isTabletMode;
    }


    public Result getResult()
    {
        return result;
    }


    public String getResponse()
    {
        return response;
    }


    /**
     * Known failure results map to their string resources. Every other result, including NULL, OK
     * and REDIRECT, gets the generic message plus "null" or at most the first 100 characters of
     * response. A 250-character reply, for instance, contributes only its first 100.
     */
    public static String getResultErrorMessage(Context context, Result result, String response)
    {
        String errorMessage = null;
        switch (result)
        {
            case ZERO_LENGTH_RESPONSE:
                errorMessage = context.getString(R.string.error_zero_length_msg);
                break;
            case BAD_KEY:
                errorMessage = context.getString(R.string.error_bad_key_msg);
                break;
            case BAD_PROFILE_DATA:
                errorMessage = context.getString(R.string.error_bad_profile_msg);
                break;
            case NO_PROFILE_DATA:
                errorMessage = context.getString(R.string.error_no_profile_msg);
                break;
            default:
                String responseMod;
                if (response != null)
                    responseMod = response.substring(0, Math.min(response.length(), 100));
                else responseMod = "null";
                errorMessage = context.getString(R.string.error_profile_unknown_msg) + " " + responseMod;
                break;
        }
        return errorMessage;
    }


    public String[] getJournalNames()
    {
        return new String[0];
    }


    public String getProfileString()
    {
        return profileString;
    }


    public String getRedirectURL()
    {
        return redirectURL;
    }


    /**
     * True only for a redirect whose URL contains "/conflict?".
     */
    public boolean isAccountInUseRedirect()
    {
        return redirectURL != null && redirectURL.contains("/conflict?");
    }


    // ===================================================
    // | methods for storing and comparing the profile |
    // ===================================================


    public void saveProfileString(Context context)
    {
        // Any old file is deleted first, and the text is then written with the platform default
        // charset.
        File profileFile = new File(UBActivity.getAppDir(context) + PROFILE_FILE_NAME);
        if (profileFile.exists()) profileFile.delete();

        try
        {
            FileOutputStream outputStream = new FileOutputStream(profileFile);
            final String profileString = getProfileString();
            outputStream.write(profileString.getBytes());
            outputStream.flush();
            outputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
        }
    }


    // check if user hasn't synced for a long time, say 10 days
    public static boolean longTimeSinceLastSync(Context c)
    {
        // Returns false when lastsync was never stored. The limit 24*60*60*1000*10 is 864,000,000
        // ms, ten days, which still fits in an int. A value that fails to parse counts as 0, so
        // the delay is the whole current time and the result is true.
        PropsLoader props = PropsLoader.getProperties(c);

        boolean longSyncAgo = false;
        String lastSyncStr = props.getProperty(PropsLoader.Property.lastsync, "");
        if (lastSyncStr.length() > 0)
        {
            long lastSync = 0;
            try
            {
                lastSync = Long.parseLong(lastSyncStr);
            }
            catch (NumberFormatException e)
            {
            }

            long now = System.currentTimeMillis();
            long lastSyncDelay = now - lastSync;
            if (lastSyncDelay > 24 * 60 * 60 * 1000 * 10)
            {
                longSyncAgo = true;
            }
        }

        return longSyncAgo;
    }


    private static String getStoredProfileString(UBActivity activity)
    {
        final String profileFilePath = UBActivity.getAppDir(activity) + Profile.PROFILE_FILE_NAME;
        File profileFile = new File(profileFilePath);
        if (profileFile.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(profileFile);
                byte[] profileData = new byte[(int) profileFile.length()];
                fis.read(profileData);
                String storedProfileStr = new String(profileData);
                if (storedProfileStr.length() > 10)
                {
                    return storedProfileStr;
                }
            }
            catch (IOException e)
            {
            }
        }
        return null;
    }


    private static boolean isProfileStringDifferent(String storedProfile, UBActivity activity, String baseURL, String key)
    {
        final Profile profile = new Profile(activity, key);
        profile.getProfileDataFromWeb(activity, baseURL);
        final String newProfilString = profile.getProfileString();

        return !(storedProfile.equals(newProfilString));
    }


    // ================================================
    // | Set Category and Journal Menu from Profile |
    // ================================================
    public static void setCatsAndJournals(Context c, String profileStr, CatsSyncDB db)
    {
        // Text that is not a JSON object skips all database and badge work, but db.updateCheck
        // still runs. If subscriptions.current or any category field read below is missing, a
        // JSONException is printed. Categories added before that stay in db, and no badge statuses
        // are saved.
        if (isValidJSONObject(profileStr))
        {
            try
            {
                JSONObject root = new JSONObject(profileStr);
                JSONObject subscriptionsObj = root.getJSONObject("subscriptions");
                JSONObject currentObj = subscriptionsObj.getJSONObject("current");
                Iterator<String> sourceIter = currentObj.keys();
                ArrayList<String> keysList = new ArrayList<String>();
                while (sourceIter.hasNext())
                {
                    keysList.add(sourceIter.next());
                }
                // sort the keys by their numeric value, ascending
                Collections.sort(keysList, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        String s1 = (String) o1;
                        String s2 = (String) o2;
                        int i1=0, i2=0;
                        try
                        {
                            i1 = Integer.parseInt(s1);
                            i2 = Integer.parseInt(s2);
                        }
                        catch (NumberFormatException e) {}

                        return i1-i2;
                    }
                });

                // Keyed by catcode, so two categories sharing a catcode keep only the later one's
                // status.
                HashMap<Integer, BadgePropsLoader.Status> badgeStatuses = new HashMap<Integer, BadgePropsLoader.Status>();

                for (String catKey : keysList)
                {
                    JSONObject catObj = currentObj.getJSONObject(catKey);
                    final String catName = catObj.getString("source");
                    final int catVer = catObj.getInt("version");
                    final int catCode = catObj.getInt("catcode");
                    final int metaId = catObj.getInt("meta_id");
                    boolean newVersionExists = catObj.getBoolean("newVersionExists");
                    boolean showNewVersionExists = catObj.getBoolean("showNewVersionExists");

                    // add the category to the db
                    db.addCategoryFromProfile(catName, catVer, catCode, metaId);

                    // show badge as OUTDATED if a new version exists and is to be shown, otherwise show it as NONE
                    if (newVersionExists && showNewVersionExists)
                    {
                        Log.i("UB_Sync", "profile setting badge to OUTDATED");
                        badgeStatuses.put(catCode, BadgePropsLoader.Status.OUTDATED);
                    }
                    else
                    {
                        Log.i("UB_Sync", "profile setting badge to NONE");
                        badgeStatuses.put(catCode, BadgePropsLoader.Status.NONE);
                    }
                }
                // save updated badge statuses
                BadgePropsLoader.getProperties(c).setBadgeStatuses(c, badgeStatuses);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        db.updateCheck();
    }


    /**
     * Only a parse test: true when the text parses as a JSON object; the parsed object is
     * discarded.
     */
    public static boolean isValidJSONObject(String profileStr)
    {
        boolean isValid = true;
        try
        {
            new JSONObject(profileStr);
        }
        catch (JSONException je)
        {
            isValid = false;
        }
        return isValid;
    }


    /**
     * The same parse test for a JSON array.
     */
    public static boolean isValidJSONArray(String jsonStr)
    {
        boolean isValid = true;
        try
        {
            new JSONArray(jsonStr);
        }
        catch (JSONException je)
        {
            isValid = false;
        }
        return isValid;
    }
}
