/*
 * Stand-in for the GCM client library's base service, which no registry serves. It hands each
 * intent it receives to the app's callbacks: a registration result to onRegistered,
 * onUnregistered or onError, and a message to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    // true: retry later
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR))
                onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
                onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
            else
                onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        } else if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
