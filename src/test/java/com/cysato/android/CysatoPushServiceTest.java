/*
 * Exercises the push service under Robolectric: registering and unregistering through setup and
 * teardown, the registration id reaching the chat join message, and the notification built for an
 * incoming push from the app's manifest meta-data. Each test drives the service through deliver,
 * which creates it with an intent, runs one start command and idles every looper so that work
 * handed to background loopers finishes before the asserts. Tests edit the shadow package
 * meta-data in place to switch optional entries off. close resets the static GCM id held by
 * CysatoCore and CysatoChatView, so an id set in one test does not carry into the next.
 */
package com.cysato.android;

import static com.cysato.android.ChatSupport.chatIntent;
import static com.cysato.android.ChatSupport.server;
import static com.cysato.android.ChatSupport.servedAppId;
import static com.cysato.android.ChatSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;
import com.soltalio.calleridfaker.SettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.Operator;

@RunWith(RobolectricTestRunner.class)
public class CysatoPushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CysatoCore> controller;

    @After
    public void close() {
        // Only the chat test opens an activity, so the field stays null elsewhere.
        if (controller != null)
            controller.pause().stop().destroy();
        CysatoCore.setGCMID(null);
        CysatoChatView.setGCMID(null);
    }

    /** Hands the intent to a new CysatoPushService as Android would, and lets its worker thread finish. */
    private static void deliver(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1; idling only the main looper would
        // leave work posted to the service's own looper unrun.
        Robolectric.buildService(CysatoPushService.class, intent).create().startCommand(0, 1);
        for (Looper l : ShadowLooper.getAllLoopers())
            shadowOf(l).idle();
    }

    private void deliverStarted() {
        // setup and teardown start the service rather than running it, and the shadow application
        // records that start; this pops the recorded intent and runs it through deliver.
        deliver(shadowOf(app).getNextStartedService());
    }

    /**
     * The action is GCM's receive action; count travels as a string, while the test later reads it
     * back from the notification's target as an int.
     */
    private static Intent push(String count) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hi").putExtra("count", count);
    }

    private static Notification onlyNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, even after a second push, so a later push
        // replaces the earlier one.
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void setupRegistersAndTheIdReachesTheChatUserData() throws Exception {
        // the sender ids as a string resource (android:resource) rather than text
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putInt("cysato_push_sender_ids", com.soltalio.calleridfaker.R.string.cysato_push_sender_ids);
        // With no id stored yet, setup queues a registration run, which deliverStarted then
        // performs.
        assertTrue(CysatoPushService.setup(app));
        deliverStarted();
        String id = GCMRegistrar.getRegistrationId(app);
        assertTrue(id.length() > 0);
        assertEquals(id, CysatoPushService.getGCMID());
        // the ids GCM asks the service for
        assertArrayEquals(new String[]{"sender-1", "sender-2"}, Robolectric.buildService(CysatoPushService.class).get().getSenderIds(app));

        String appId = servedAppId();
        Operator operator = server().operator(appId);
        // The chat screen reads the id stored by the push service and sends it in its join message
        // under com.cysato.token.
        controller = Robolectric.buildActivity(CysatoCore.class, chatIntent(appId)).setup();
        Button send = controller.get().findViewById(100);
        // The send button turns enabled only once the screen is ready, and waiting for that gives
        // the join time to reach the operator, which waits up to 5000 ms.
        waitFor("Send enabled", send::isEnabled);
        JSONObject join = operator.next("join", 5000);
        assertEquals(id, join.getJSONObject("userdata").getString("com.cysato.token"));
        operator.close();
    }

    @Test
    public void setupPassesStoredIdOnAndTeardownUnregisters() {
        // a device registered earlier: the id as GCMRegistrar keeps it
        app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "stored").commit();
        assertTrue(CysatoPushService.setup(app));
        // Because an id is already stored, setup starts no service and passes that id on directly.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("stored", CysatoPushService.getGCMID());

        // Unregistering clears GCMRegistrar's id, but while the device is not marked as registered
        // on the server the service keeps the old id.
        assertTrue(CysatoPushService.teardown(app));
        deliverStarted();
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertEquals("stored", CysatoPushService.getGCMID());

        // Once marked as registered on the server, the unregister run sets the id to "<flush>"
        // instead.
        GCMRegistrar.setRegisteredOnServer(app, true);
        CysatoPushService.teardown(app);
        deliverStarted();
        assertEquals("<flush>", CysatoPushService.getGCMID());
    }

    @Test
    public void pushPostsOneNotificationFromTheTemplates() {
        // Count "3" fills the plural template as "3 new messages"; count "1" later picks the
        // singular text "You have a new message".
        deliver(push("3"));
        Notification n = onlyNotification();
        assertEquals("3 new messages", n.tickerText.toString());
        assertEquals("3 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        // The title is the application label.
        assertEquals(app.getString(app.getApplicationInfo().labelRes), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        // The activity the notification opens comes from the cysato_notification_target entry, and
        // the push count is copied onto it as an int extra.
        assertEquals(SettingsActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(3, target.getIntExtra("count", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, target.getFlags());

        deliver(push("1"));
        n = onlyNotification();
        assertEquals("You have a new message", n.tickerText.toString());
        assertEquals(1, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("count", 0));
    }

    @Test
    public void optionalEntriesAndTheRequiredTarget() throws Exception {
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.remove("cysato_notification_intent_flags");
        meta.remove("cysato_notification_text");
        // The settings entry is a comma separated list of Notification constant names:
        // FLAG_NO_CLEAR lands in flags and DEFAULT_SOUND in defaults, and flags then holds no auto
        // cancel bit.
        meta.putString("cysato_notification_settings", "FLAG_NO_CLEAR, DEFAULT_SOUND");
        deliver(push("2"));
        Notification n = onlyNotification();
        // With the text template removed, the ticker falls back to the push's own message.
        assertEquals("hi", n.tickerText.toString());
        assertEquals(Notification.FLAG_NO_CLEAR, n.flags);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);
        // With the flags entry removed, the target intent carries only FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(n.contentIntent).getSavedIntent().getFlags());

        meta.remove("cysato_notification_target");
        // Without the target entry the service fails, and the RuntimeException comes out through
        // deliver.
        assertThrows(RuntimeException.class, () -> deliver(push("2")));
    }
}
