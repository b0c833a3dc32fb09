/*
 * Tests CysatoChatView in Robolectric against the shared chat server, with a new served app id and
 * an operator connection for it in each test. view() builds a view whose listeners are dynamic
 * proxies that append each call to events; connect() starts it, waits until Send is enabled and
 * takes the device id from the operator's "join". The view works on real network threads, so the
 * tests wait with waitFor, which steps the main looper until a condition holds, while idle() moves
 * the looper's clock forward to run delayed retries and timers. close() destroys the views left in
 * the list, then the operator, then the activity.
 */
package com.cysato.android;

import static com.cysato.android.ChatSupport.png;
import static com.cysato.android.ChatSupport.server;
import static com.cysato.android.ChatSupport.servedAppId;
import static com.cysato.android.ChatSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Operator;

@RunWith(RobolectricTestRunner.class)
public class CysatoChatViewTest {
    /**
     * Callbacks append while waitFor's checks read the list; a copy-on-write list lets those
     * checks iterate without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Tests that destroy a view themselves take it out of this list first, so close() does not
     * destroy it a second time.
     */
    private final List<CysatoChatView> views = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;
    private Operator operator;
    private String appId;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // A fresh app id gives each test its own server state and its own message database.
        appId = servedAppId();
        operator = server().operator(appId);
    }

    @After
    public void close() {
        for (CysatoChatView v : views)
            v.destroy();
        operator.close();
        controller.pause().stop().destroy();
    }

    /** A view of the app shown in the activity, its listeners recording into events; not started. */
    private CysatoChatView view(String app) {
        CysatoChatView v = new CysatoChatView(activity);
        activity.setContentView(v);
        v.setAppId(app);
        v.setStatusListener(record(CysatoChatView.StatusListener.class));
        v.setErrorListener(record(CysatoChatView.ErrorListener.class));
        v.setExtendedStatusListener(record(CysatoChatView.ExtendedStatusListener.class));
        views.add(v);
        return v;
    }

    /** Starts the view, waits until it is connected and returns its device id as the operator sees it. */
    private String connect(CysatoChatView v) throws Exception {
        v.start();
        // The test treats view 100 as Send; it is enabled once the view is connected, and the
        // operator's "join" then carries the device id that the operator uses as "to".
        waitFor("Send enabled", v.findViewById(100)::isEnabled);
        return operator.next("join", 5000).getString("device");
    }

    /** A listener recording each call as "method" or "method:argument"; onURL claims URLs ending in "claim". */
    @SuppressWarnings("unchecked")
    private <T> T record(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Records the first argument, or the body when it is a ChatMessage, so a received
            // message with body "news" is stored as "onMessageReceived:news".
            Object arg = a == null ? null : a[0] instanceof ChatMessage ? ((ChatMessage) a[0]).body : a[0];
            events.add(m.getName() + (arg == null ? "" : ":" + arg));
            return m.getReturnType() == boolean.class ? String.valueOf(arg).endsWith("claim") : null;
        });
    }

    private static List<String> rows(CysatoChatView v) {
        ListView list = v.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // With no adapter yet the list is simply empty; the row text reads like "Ann: hello
        // there".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(104)).getText().toString());
        return rows;
    }

    private void say(String to, String type, String body) throws Exception {
        // The "name" field becomes the row's sender prefix, giving rows such as "Ann: " plus the
        // body.
        operator.send(new JSONObject().put("type", type).put("to", to).put("body", body).put("name", "Ann"));
    }

    private static void idle(long seconds) {
        // Moves the main looper's clock forward without real waiting, so delayed retries and
        // timers run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startConnectsListsMessagesAndSendSends() throws Exception {
        CysatoChatView v = view(appId);
        String device = connect(v);
        assertTrue(events.contains("onConnected"));
        say(device, "msg", "hello there");
        waitFor("the operator's row", () -> rows(v).contains("Ann: hello there"));
        ((EditText) v.findViewById(101)).setText("  hi Ann ");
        v.findViewById(100).performClick();
        assertEquals("hi Ann", operator.next("msg", 5000).getString("body"));
        waitFor("my row", () -> rows(v).contains("Me: hi Ann"));
        assertEquals("", ((EditText) v.findViewById(101)).getText().toString());
    }

    @Test
    public void setEmailRefusesMalformedAddressesAndSettersSendUpdates() throws Exception {
        CysatoChatView v = view(appId);
        connect(v);
        // A malformed address returns false and sends no update, so the first update is the
        // trimmed address accepted next.
        assertFalse(v.setEmail("ann@"));
        assertTrue(v.setEmail(" ann@example.com "));
        v.setName("Ann");
        v.setLocation("Oslo");
        v.setContext("billing");
        Location loc = new Location("gps");
        loc.setLatitude(59.9);
        loc.setLongitude(10.7);
        v.setGeolocation(loc);
        // The updates must arrive in the order of the setter calls; values are compared through
        // toString, so 59.9 passes whether sent as a number or as text.
        String[][] expected = {{"com.cysato.email", "ann@example.com"}, {"com.cysato.name", "Ann"},
                {"com.cysato.location", "Oslo"}, {"com.cysato.context", "billing"},
                {"com.cysato.latitude", "59.9"}, {"com.cysato.longitude", "10.7"}};
        for (String[] kv : expected) {
            JSONObject update = operator.next("update", 5000);
            assertEquals(kv[0], update.getString("key"));
            assertEquals(kv[1], update.get("value").toString());
        }
    }

    @Test
    public void feedModeHidesInputAndStatusListenerFollowsOperatorAndMessages() throws Exception {
        CysatoChatView v = view(appId);
        v.setFeedMode(true);
        String device = connect(v);
        // Feed mode hides view 102, the input part, while the view still connects.
        assertEquals(View.GONE, v.findViewById(102).getVisibility());
        waitFor("operator online", () -> events.contains("onOperatorOnline"));
        say(device, "msg", "news");
        waitFor("message received", () -> events.contains("onMessageReceived:news"));
        waitFor("the row", () -> rows(v).contains("Ann: news"));
        // Closing the operator connection is what makes the view report onOperatorOffline.
        operator.close();
        waitFor("operator offline", () -> events.contains("onOperatorOffline"));
    }

    @Test
    public void errorListenerReportsFailedConnectionsThatAreRetriedAndDisabledService() {
        // Without an app id the connection cannot succeed, which drives the retry path; setAppId("
        // ") returns false for a blank id.
        CysatoChatView v = view(null);
        assertFalse(v.setAppId(" "));
        v.start();
        waitFor("reconnect failed", () -> events.contains("onReconnectFailed"));
        // The whole list is compared, so the first attempt must produce exactly these two events.
        assertEquals(List.of("onReconnecting", "onReconnectFailed"), events);
        idle(30);
        // After 30 seconds of looper time one retry follows, adding onReconnecting at index 2 and
        // a second failure at index 3.
        waitFor("retried", () -> events.lastIndexOf("onReconnectFailed") > 1);
        assertEquals("onReconnecting", events.get(2));
        idle(30);    // one retry a period, not one more for each failure
        waitFor("retried again", () -> events.lastIndexOf("onReconnectFailed") > 3);
        assertEquals(List.of("onReconnecting", "onReconnectFailed"), events.subList(4, 6));
        events.clear();
        String disabled = servedAppId();
        // For an app id the server marks disabled, the view reports onDisabled and leaves Send
        // disabled.
        server().setState(disabled, "disabled");
        CysatoChatView d = view(disabled);
        d.start();
        waitFor("disabled", () -> events.contains("onDisabled"));
        assertFalse(d.findViewById(100).isEnabled());
    }

    @Test
    public void urlListenerClaimsUrlsOrLeavesThemToBeOpened() throws Exception {
        CysatoChatView v = view(appId);
        v.setURLListener(record(CysatoChatView.URLListener.class));
        String device = connect(v);
        say(device, "url", "http://example.com/claim");
        say(device, "url", "http://example.com/open");
        // Waiting for the second URL relies on the URLs being delivered in the order they were
        // sent.
        waitFor("both URLs", () -> events.contains("onURL:http://example.com/open"));
        assertTrue(events.contains("onURL:http://example.com/claim"));
        // An unclaimed URL is opened with ACTION_VIEW after a delay; the empty second lookup shows
        // that the claimed URL was never opened.
        idle(6);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/open", opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pauseAndResumeKeepTheConnectionUntilDestroy() throws Exception {
        CysatoChatView first = view(appId);
        String device = connect(first);
        // pause() hands back the state carried across, connection included, and the paused view is
        // taken off the list because that connection now belongs to the new view.
        Object state = first.pause();
        views.remove(first);
        CysatoChatView v = view(appId);
        events.clear();
        v.resume(state);
        // Resuming with that state reports onConnected at once, and no new "join" reaches the
        // operator.
        assertEquals(List.of("onConnected"), events);
        assertTrue(v.findViewById(100).isEnabled());
        say(device, "msg", "still here");
        waitFor("the row", () -> rows(v).contains("Ann: still here"));
        assertNull(operator.next("join", 200));
        ((EditText) v.findViewById(101)).setText("me too");
        v.findViewById(100).performClick();
        assertEquals("me too", operator.next("msg", 5000).getString("body"));
        views.remove(v);
        v.destroy();
        // destroy() sends a "leave" for the same device, and after more than the 30-second retry
        // period no reconnect "join" follows.
        assertEquals(device, operator.next("leave", 5000).getString("device"));
        waitFor("Send disabled", () -> !v.findViewById(100).isEnabled());
        idle(31);
        assertNull(operator.next("join", 1000));
    }

    @Test
    public void audioRecordingDialogRecordsAndClosesOnSendAndOnCancel() throws Exception {
        CysatoChatView v = view(appId);
        connect(v);
        // In the dialog view 1 is the record button, switching between "Record" and "Stop";
        // stopping brings up the play side.
        CysatoChatView.AudioRecorderDialog dialog = v.getAudioRecordingDialog();
        dialog.show();
        assertTrue(dialog.isShowing());
        Button record = dialog.findViewById(1);
        assertEquals("Record", record.getText().toString());
        record.performClick();
        assertEquals("Stop", record.getText().toString());
        record.performClick();
        dialog.findViewById(3).performClick(); // Send, on the play side
        assertFalse(dialog.isShowing());
        CysatoChatView.AudioRecorderDialog cancelled = v.getAudioRecordingDialog();
        cancelled.show();
        record = cancelled.findViewById(1);
        record.performClick();
        idle(300); // the recording stops by itself after five minutes
        // After the automatic stop the button reads "Record" again.
        assertEquals("Record", record.getText().toString());
        cancelled.findViewById(2).performClick(); // Cancel
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void destroyWhileARecordingPlaysStopsItsTimeDisplay() throws Exception {
        // Every media source reports a duration of 7500 milliseconds, so playback has a time to
        // show.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7500, 0));
        CysatoChatView v = view(appId);
        connect(v);
        CysatoChatView.AudioRecorderDialog dialog = v.getAudioRecordingDialog();
        dialog.show();
        Button record = dialog.findViewById(1);
        record.performClick();
        record.performClick(); // Stop: the play side shows
        ((ViewSwitcher) record.getParent().getParent()).getCurrentView().findViewById(1).performClick(); // Play
        views.remove(v);
        v.destroy();
        // Runs what is still queued after destroy; the test passes when nothing throws.
        idle(1);
    }

    @Test
    public void destroyOfAViewNeverStartedReturns() {
        // A view without an app id that was never started must still destroy without error.
        CysatoChatView v = view(null);
        views.remove(v);
        v.destroy();
    }

    @Test
    public void filesTheServerNoLongerHasShowUnavailableWithTheirOwnToast() throws Exception {
        CysatoChatView v = view(appId);
        String device = connect(v);
        // Both files are served by the server; the image row comes first and the audio row second.
        String image = server().fileUrl(png(8, 8), "image/png"), audio = server().fileUrl("sound".getBytes(), "audio/3gpp");
        operator.send(new JSONObject().put("type", "msg").put("to", device).put("name", "Ann").put("as", "image").put("body", image));
        waitFor("the thumbnail", () -> rows(v).size() == 1 && ((ImageView) row(v, 0).findViewById(105)).getDrawable() != null);
        operator.send(new JSONObject().put("type", "msg").put("to", device).put("name", "Ann").put("as", "audio").put("body", audio).put("duration", "00:00:01"));
        // Both rows must show "Download" on their link button before the files are dropped.
        waitFor("Download on both", () -> rows(v).size() == 2 && "Download".equals(link(v, 1)) && "Download".equals(link(v, 0)));
        server().drop(image);
        server().drop(audio);
        // With the files dropped, each click of link 107 fetches again, fails and turns the row to
        // "Unavailable".
        row(v, 0).findViewById(107).performClick();
        row(v, 1).findViewById(107).performClick();
        waitFor("Unavailable on both", () -> "Unavailable".equals(link(v, 0)) && "Unavailable".equals(link(v, 1)));
        // A further click on the unavailable image row shows the image-specific toast.
        row(v, 0).findViewById(107).performClick();
        assertEquals("The selected image is no longer available.", ShadowToast.getTextOfLatestToast());
    }

    private static View row(CysatoChatView v, int pos) {
        ListView list = v.findViewById(android.R.id.list);
        // A new row view is built on each call, so it always shows the adapter's current data.
        return list.getAdapter().getView(pos, null, list);
    }

    /** The row's link button text, or null while it is hidden. */
    private static String link(CysatoChatView v, int pos) {
        Button b = row(v, pos).findViewById(107);
        // A hidden button counts as no link and gives null.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }
}
