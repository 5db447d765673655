/*
 * Registers the device for Google Cloud Messaging and reports the registration id to the app's own
 * server. register checks device and manifest support and listens for the display-message
 * broadcast. It then either asks GCMRegistrar for a new id when none is stored, or, when an id
 * exists but the server has not recorded it, posts it from a background AsyncTask and unregisters
 * from GCM if every attempt fails. registerWithServer and unregisterWithServer build the same form
 * parameters, POST them through post, and set GCMRegistrar's registered-on-server flag on success.
 * A static Handler, set and cleared by callers, receives notification actions.
 */
package com.quanetix.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.GCMIntentService;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class GCM {

    static final String EXTRA_MESSAGE = "extramessage";
    /**
     * Passed to GCMRegistrar.register when no registration id is stored yet.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Broadcast action for pushed messages.
     */
    private static final String DISPLAY_MESSAGE_ACTION =
            "com.quanetix.android.DISPLAY_MESSAGE";
    private static final String TAG = "GCM";
    /**
     * With a random jitter of 500, registerWithServer posts up to five times and sleeps 2500,
     * 5000, 10000 and 20000 ms between them, 37500 ms in all.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    private static final Random random = new Random();
    /**
     * Holds the background registration while it runs; onPostExecute clears it.
     */
    private static AsyncTask<Void, Void, Void> registerTask;
    /**
     * A single static slot shared by all callers, so the most recently registered handler wins.
     */
    private static Handler messageHandler;

    protected static final String GCM_SERVLET_NAME = "gcmnotificationregistration";

    /**
     * constant flag that toggles the gcm debug using local dev server
     */
    protected static final boolean USE_DEBUG_URL = false;
    /**
     * Used in place of the configured base URL only while USE_DEBUG_URL is true.
     */
    protected static final String GCM_DEBUG_BASE_URL = "http://192.168.1.138:8899/";

    /**
     * Receiving push messages
     */
    private static final BroadcastReceiver handleMessageReceiver = new
            BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the pushed message; nothing is forwarded to the handler here.
            Log.i(TAG, "receiver received message: " + intent.getExtras()
                    .getString(EXTRA_MESSAGE));
        }
    };

    public static void register(final Context context) {

        try {
            // Only UnsupportedOperationException is caught, and it ends register before the
            // receiver is registered or any id is read.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
        } catch (UnsupportedOperationException e) {
            Log.e("jjj", e.toString());
            return;
        }

        final Context appContext = context;
        context.registerReceiver(handleMessageReceiver,
                new IntentFilter(DISPLAY_MESSAGE_ACTION));

        final String regId = GCMRegistrar.getRegistrationId(context);

        // An empty id means GCMRegistrar holds no registration for this app.
        if (regId.equals("")) {
            // Automatically registers application on startup.
            Log.i("jjj", "regid is an empty string");
            // The outcome arrives asynchronously from the GCM library rather than as a return
            // value.
            GCMRegistrar.register(context, SENDER_ID);
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                // Skips registration.
                Log.i("jjj", "device already gcm registered");
            } else {
				/* Try to register again, but not on the UI thread.
				 */
                registerTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // registerWithServer blocks through its sleeps and network calls, which is
                        // why it runs in doInBackground.
                        boolean registered =
                                registerWithServer(appContext, regId);
                        // At this point all attempts to register with the
                        // app server failed, so we need to unregister the
                        // device from GCM - the app will try to register
                        // again when it is restarted.
                        if (!registered) {
                            GCMRegistrar.unregister(appContext);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the UI thread after the attempt finishes, freeing the finished
                        // task.
                        registerTask = null;
                    }

                };
                registerTask.execute(null, null, null);
            }
        }
    }

    /**
     * HashMap keeps no order, so the five fields can appear in any order in the POST body.
     */
    private static Map<String, String> getParamsForServer(Context context, PropsLoader props, String registrationId, String subCmd) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("subcmd", subCmd);
        params.put("ck", props.getCustomerKey());
        params.put("appID", context.getPackageName());
        params.put("devID", UBActivity.getDeviceID(context));
        params.put("registrationID", registrationId);

        return params;
    }

    public static boolean registerWithServer(final Context context, final String regId) {
        Log.i(TAG, "registering device (regId = " + regId + ")");
        final PropsLoader props = PropsLoader.getProperties(context);
        final Map<String, String> params = getParamsForServer(context, props, regId, "register");

        // Composed as base URL, main servlet name, "/" and the notification servlet name.
        final String serverUrl = USE_DEBUG_URL ? GCM_DEBUG_BASE_URL + GCM_SERVLET_NAME :
                props.getBaseUrl(context) + UBActivity.getMainServletName() + "/" + GCM_SERVLET_NAME;
        // Random jitter of 0 to 999 ms is added once; each later wait doubles this value.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to register");
            try {
                post(serverUrl, params);
                // Reached only when post returns normally, which means the server answered 200.
                GCMRegistrar.setRegisteredOnServer(context, true);

                Log.d(TAG, "server registered");

                return true;
            } catch (IOException e) {
                // Retries on any error.
                Log.e(TAG, "Failed to register on attempt " + i, e);
                // No sleep follows the last failed attempt.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status so code higher on the stack can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

        // Reached only after all five attempts threw IOException.
        Log.e(TAG, "Failed to register, MAX_ATTEMPTS: " + MAX_ATTEMPTS);
        return false;
    }

    /**
     * Unlike register, failures from checkDevice or checkManifest propagate to the caller. It
     * notifies the server only, synchronously on the caller's thread, and leaves the GCM
     * registration in place.
     */
    public static void unregister(Context context) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        context.registerReceiver(handleMessageReceiver,
                new IntentFilter(DISPLAY_MESSAGE_ACTION));

        final String regId = GCMRegistrar.getRegistrationId(context);
        if (!regId.equals("")) {
            unregisterWithServer(context, regId);
        }
    }

    public static void unregisterWithServer(Context context, String registrationId) {
        Log.i(TAG, "unregistering device (regId = " + registrationId + ")");
        final PropsLoader props = PropsLoader.getProperties(context);
        final Map<String, String> params = getParamsForServer(context, props, registrationId, "unregister");

        final String serverUrl = USE_DEBUG_URL ? GCM_DEBUG_BASE_URL + GCM_SERVLET_NAME : props.getBaseUrl(context) + UBActivity.getMainServletName() + "/" + GCM_SERVLET_NAME;

        try {
            post(serverUrl, params);
            GCMRegistrar.setRegisteredOnServer(context, false);
            Log.i(TAG, "device unregistered");
        } catch (IOException e) {
            // On failure the registered-on-server flag stays as it was.
            Log.e(TAG, "unregister failure: " + e.getMessage());
        }
    }

    public static void registerMessageHandler(Handler handler) {
        messageHandler = handler;

    }

    public static void unregisterMessageHandler() {
        messageHandler = null;
    }

    public static void sendMessageThroughRegisteredHandler(GCMIntentService.NotificationAction action) {
        if (messageHandler != null) {
            // The handler receives the action's ordinal in Message.what and must map it back by
            // position, tying it to the declaration order of NotificationAction.
            messageHandler.sendEmptyMessage(action.ordinal());
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws java.io.IOException propagated from POST.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Thrown unchecked, so registerWithServer's IOException retry loop does not catch it
            // and it ends the call at once.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Keys and values are appended as they are; for subcmd=register and ck=K the body is
            // "subcmd=register&ck=K" or the reverse.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.i(TAG, "Posting to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Streams the body without buffering, so exactly bytes.length bytes must be written.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException, which
            // registerWithServer treats as a failed attempt.
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                // Runs on success and on failure, releasing the connection either way.
                conn.disconnect();
            }
        }
    }
}
