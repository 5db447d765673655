package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The app's persistent properties (the customer key, sync state, preview status, flashcard
 * settings), kept in one properties file in the app folder.
 */
public class PropsLoader extends Properties {

    private static final String TAG = "UB_PropsLoader";
    private static final String FILE_NAME = "app.properties";
    /**
     * Same key string as Property.customer_key, for callers using the plain Properties methods.
     */
    public static final String CUSTOMER_KEY = Property.customer_key.name();

    public enum Property {
        customer_key, base_url, preview_status, sign_in_flag, syncing, donesyncing, first_sync_started,
        start_update_in_foreground, naid_equals_true, lastsync, lastsyncbuild, is_key_active,
        showed_trial_expired_message, bypass_preview_dialog, widget_alert_id, cats_updating,
        decksupdating, grasp_updating, interactionskey, grasp_version, grasp_screenname,
        superuser, sync_keysum,
        favorites_sticky_filter
    }

    public enum PreviewStatus {
        undef, pre_initializing, post_initializing, sign_in_override, active_key, syncing_done
    }

    // markers kept as files in the data folder, outside this properties file
    public enum PersistentProperty {
        p_aaps
    }

    /**
     * One instance is shared by every caller until resetInstance. Edits are seen app-wide at once
     * but reach the file only through save.
     */
    private static PropsLoader instance;

    /**
     * Only the first call, or the first after resetInstance, reads the file.
     */
    public static synchronized PropsLoader getProperties(Context context) {
        if (instance == null) {
            instance = new PropsLoader();
            read(instance, getFile(context));
        }
        return instance;
    }

    // fills the properties from the file, when there is one
    static void read(Properties props, File file) {
        // A missing or unreadable file leaves props as they were, which is empty on a first load.
        // Errors are logged, not thrown.
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                Log.e(TAG, "load " + file + ": " + e);
            }
        }
    }

    static void write(Properties props, File file) {
        // Creates the folder first. A failed write is only logged, so callers are not told.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "save " + file + ": " + e);
        }
    }

    public static synchronized void resetInstance() {
        // The next getProperties reads the file again. Holders of the old instance keep that
        // object.
        instance = null;
    }

    public static String getCreatorId(Context context) {
        return context.getString(R.string.creator_id);
    }

    private static File getFile(Context context) {
        // The app dir is joined by plain concatenation, so it must end with a separator.
        return new File(UBActivity.getAppDir(context) + FILE_NAME);
    }

    // true once a sync or a sign-in has saved the properties
    public boolean fileInitiated(Context context) {
        return getFile(context).exists();
    }

    public synchronized void save(Context context) {
        write(this, getFile(context));
    }

    public synchronized void deletePropertiesFile(Context context) {
        // Empties the shared instance as well as removing the file. A later save writes a new file
        // from whatever is set after this.
        clear();
        getFile(context).delete();
    }

    // the server's base URL, ending with '/': the base_url setting, else the app's default
    public String getBaseUrl(Context context) {
        return getProperty(Property.base_url, context.getString(R.string.base_url));
    }

    public String getCustomerKey() {
        return getProperty(Property.customer_key.name());
    }

    public boolean containsCustomerKey() {
        String key = getCustomerKey();
        // A stored empty key counts as no key.
        return key != null && key.length() > 0;
    }

    public void setCustomerKey(Context context, String key) {
        // The setters that take a Context save at once. setProperty and setPreviewStatus change
        // memory only.
        setProperty(Property.customer_key, key);
        save(context);
    }

    public String getProperty(Property property, String defaultValue) {
        return getProperty(property.name(), defaultValue);
    }

    /**
     * Values are stored under the constant's name, so renaming a Property constant leaves its
     * stored value behind.
     */
    public Object setProperty(Property property, String value) {
        return setProperty(property.name(), value);
    }

    public Object remove(Property property) {
        return remove(property.name());
    }

    public boolean containsKey(Property property) {
        return containsKey(property.name());
    }

    // an install that has stored no status yet is pre_initializing: its start checks the store's purchases
    public PreviewStatus getPreviewStatus() {
        // The stored name must match a PreviewStatus constant exactly. Unlike the favorites
        // filter, valueOf's IllegalArgumentException is not caught here.
        return PreviewStatus.valueOf(getProperty(Property.preview_status, PreviewStatus.pre_initializing.name()));
    }

    public void setPreviewStatus(PreviewStatus status) {
        // Held in memory only; a later save persists it.
        setProperty(Property.preview_status, status.name());
    }

    // the sign-in flag, stored as the ordinal of OnBoardingWebView.SignInFlag; none when absent or unreadable
    public com.quanetix.android.sync.OnBoardingWebView.SignInFlag getSignInFlag() {
        com.quanetix.android.sync.OnBoardingWebView.SignInFlag[] flags =
                com.quanetix.android.sync.OnBoardingWebView.SignInFlag.values();
        try {
            // Unset reads as ordinal 0. For example, "2" gives the third flag. Out of range or
            // non-numeric gives none.
            int ordinal = Integer.parseInt(getProperty(Property.sign_in_flag, "0").trim());
            if (ordinal >= 0 && ordinal < flags.length)
                return flags[ordinal];
        } catch (NumberFormatException e) {
            Log.e(TAG, "getSignInFlag: " + e);
        }
        return com.quanetix.android.sync.OnBoardingWebView.SignInFlag.none;
    }

    // "true" for a user who may write records out (a development switch); set "false" at each cold start
    public String getSuperUser() {
        return getProperty(Property.superuser, "false");
    }

    public void setSuperUser(String value, Context context) {
        setProperty(Property.superuser, value);
        save(context);
    }

    // the key sum of the content after the last sync (UBActivity.getSyncKeySum)
    public String getSyncKeysum() {
        return getProperty(Property.sync_keysum, "");
    }

    public void setSyncKeysum(String keysum, Context context) {
        setProperty(Property.sync_keysum, keysum);
        save(context);
    }

    public String getGraspVersion() {
        return getProperty(Property.grasp_version, "");
    }

    public void setGraspVersion(String version, Context context) {
        setProperty(Property.grasp_version, version);
        save(context);
    }

    public void setGraspScreenName(String screenName, Context context) {
        setProperty(Property.grasp_screenname, screenName);
        save(context);
    }

    // the favorites list's view kept between runs (one of the ALL_* filters), grouped by kind when none is kept
    public com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType getFavoritesStickyFilter() {
        // A stored name that is no FilterType falls back to ALL_GROUP.
        try {
            return com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType.valueOf(
                    getProperty(Property.favorites_sticky_filter, "ALL_GROUP"));
        } catch (IllegalArgumentException e) {
            return com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType.ALL_GROUP;
        }
    }

    public void setFavoritesStickyFilter(com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType filter,
                                         Context context) {
        setProperty(Property.favorites_sticky_filter, filter.name());
        save(context);
    }
}
