/*
 * Stand-in for the GCM client library, which no registry serves. It keeps this install's
 * registration id and the "registered on server" flag in the app's preferences, and hands
 * registration results to the app's GCMIntentService as intents, as the library's service
 * would receive them.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    public static final String ACTION_REGISTRATION = "com.google.android.gcm.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.google.android.gcm.MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFS = "gcm";
    private static final String REG_ID = "regId";
    private static final String ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    // nothing to check: this stand-in works on every device
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString(REG_ID, regId).commit();
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove(REG_ID).putBoolean(ON_SERVER, false).commit();
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
    }

    private static void deliver(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
