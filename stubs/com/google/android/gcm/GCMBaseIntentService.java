// Stand-in for Google's GCM client library (com.google.android.gcm), which the registries here do
// not serve. It is an IntentService that hands each registration or message intent it gets to the
// callbacks an app's push service overrides; nothing here talks to Google's servers.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_MESSAGE_TYPE = "message_type";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    protected GCMBaseIntentService() {
        super("GCMBaseIntentService");
    }

    /**
     * Gives null here; Google's library throws IllegalStateException by default when no sender ids
     * were given to its constructor.
     */
    protected String[] getSenderIds(Context context) {
        return null;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (id != null) {
                GCMRegistrar.storeRegistrationId(this, id);
                onRegistered(this, id);
            } else if (unregistered != null) {
                GCMRegistrar.storeRegistrationId(this, "");
                onUnregistered(this, unregistered);
            } else if (error != null) {
                // Errors go straight to onError here and onRecoverableError is never called;
                // Google's library hands SERVICE_NOT_AVAILABLE to onRecoverableError and retries.
                onError(this, error);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            if (MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
                onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
