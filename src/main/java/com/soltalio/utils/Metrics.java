/*
 * Wraps one Mixpanel client in a process-wide singleton. start creates the client and, when a
 * stored user id exists, identifies the session with it and registers it as the email property.
 * setProperty, setIdentify, trackEvent and stop all forward to that client, so start must run
 * before any of them.
 */
package com.soltalio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Metrics {

    protected final static String PROJECT_TOKEN = "YOUR_MIXPANEL_TOKEN";

    private static final Metrics mMetrics = new Metrics();

    private MixpanelAPI mMixPanel;

    private Metrics() {
    }

    public static Metrics getInstance() {
        return mMetrics;
    }

    public void start(Context context) {

        mMixPanel = MixpanelAPI.getInstance(context, PROJECT_TOKEN);

        //attach the stored user id to the session, if there is one
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);
        String email = prefs.getString("user_id", "");
        // The empty default means no stored id, so the session is not identified and no email
        // property is set.
        if (email.length() > 0) {
            mMixPanel.identify(email);
            setProperty("$email", email);
        }

    }
    public void setProperty(String prop,String value)
    {
        JSONObject properties = new JSONObject();
        try {
            properties.put(prop, value);
            // Mixpanel attaches super properties to every event tracked afterwards, so a value set
            // here outlives this call.
            mMixPanel.registerSuperProperties(properties);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Flush pending events
     *
     * @param context
     */
    public void stop(Context context) {
        // Pushes the events the client has queued.
        mMixPanel.flush();
    }

    /**
     * Change session identify if needed
     *
     * @param email
     */
    public void setIdentify(String email) {
        mMixPanel.identify(email);

    }

    /**
     * track an event without params
     *
     * @param eventName
     */
    public void trackEvent(String eventName) {
        // An empty map yields an event with an empty properties object.
        Map<String, String> map = new HashMap<String, String>();
        trackEvent(eventName, map);
    }

    /**
     * track an event with params
     *
     * @param eventName
     * @param params
     */
    public void trackEvent(String eventName, Map<String, String> params) {
        JSONObject mpProperties = new JSONObject();

        Set set = params.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            try {
                // A failed put skips only this entry, and the remaining entries and the event are
                // still sent.
                mpProperties.put((String) mentry.getKey(), (String) mentry.getValue());
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        mMixPanel.track(eventName, mpProperties);

    }




}
