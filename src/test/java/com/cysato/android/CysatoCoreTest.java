/*
 * Robolectric tests of the CysatoCore chat screen and of CysatoRemoteConnection, run against the
 * ChatSupport test server and its Operator: connecting, text, presence, idle and reconnection,
 * service states and their retry timing, peer chats, URLs, user data updates, recreation, hosts
 * that detach mid-connection, the crash handler and netstrings. JUnit builds a new instance per
 * test, so each test gets its own app id and operator from the field initialisers. Timed behaviour
 * is driven by idle(), which moves the main looper's clock, and network results are awaited with
 * waitFor. Hosts are dynamic proxies of CysatoRemoteConnection.Host that answer getters and record
 * or act on calls.
 */
package com.cysato.android;

import static com.cysato.android.ChatSupport.chatIntent;
import static com.cysato.android.ChatSupport.server;
import static com.cysato.android.ChatSupport.servedAppId;
import static com.cysato.android.ChatSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysato.android.binary.Offline;
import com.cysato.android.binary.Online;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Operator;

/**
 * Each test leaves cleanup to close(), which destroys the screen and shuts down any second
 * connection.
 */
@RunWith(RobolectricTestRunner.class)
public class CysatoCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String appId = servedAppId();
    /**
     * The operator is tied to this test's app id, so messages from other tests do not reach it.
     */
    private final Operator operator = server().operator(appId);
    private ActivityController<CysatoCore> controller;
    /**
     * A second connection built with a proxy host, used by the peer and host tests; shut down in
     * close().
     */
    private CysatoRemoteConnection other;
    /**
     * The device id read from the join in connected(); say() addresses messages to it.
     */
    private String device;

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        if (other != null)
            other.shutdown();
    }

    @Test
    public void opensConnectsAndEnablesSend() throws Exception {
        // without KEY_APPID it finishes, and is destroyed as a finished screen is
        assertTrue(Robolectric.buildActivity(CysatoCore.class, new Intent(app, CysatoCore.class)).create().destroy().get().isFinishing());
        // KEY_TITLE sets the title view, and KEY_NAME reaches the join's userdata as
        // com.cysato.name.
        CysatoCore chat = launch(chatIntent(appId).putExtra(CysatoCore.KEY_TITLE, "Help").putExtra(CysatoCore.KEY_NAME, "Bob"));
        assertEquals("Help", ((TextView) chat.findViewById(android.R.id.title)).getText().toString());
        Button send = chat.findViewById(100);
        // Send stays disabled until the connection is up.
        assertFalse(send.isEnabled());
        waitFor("Send enabled", send::isEnabled);
        JSONObject join = operator.next("join", 5000);
        assertEquals("android", join.getString("platform"));
        assertEquals("Bob", join.getJSONObject("userdata").getString("com.cysato.name"));
        // The icon is compared pixel by pixel with the decoded Online image.
        waitFor("online icon", () -> icon(chat, Online.bytes));
    }

    @Test
    public void sendsTypedTextButNotBlanks() throws Exception {
        CysatoCore chat = connected(chatIntent(appId));
        // The blank text sends nothing, so the first msg the operator sees is "hello".
        type(chat, "   ");
        type(chat, "hello");
        JSONObject msg = operator.next("msg", 5000);
        assertEquals("hello", msg.getString("body"));
        // The sender field equals the device id from the join.
        assertEquals(device, msg.getString("from"));
        waitFor("row", () -> shows(chat, "Me: hello"));
    }

    @Test
    public void showsOperatorMessagesAndPresence() throws Exception {
        CysatoCore chat = connected(chatIntent(appId).putExtra(CysatoCore.KEY_PRESENT_NOTICE, "Here")
                .putExtra(CysatoCore.KEY_AWAY_NOTICE, "Away"));
        // With no KEY_TITLE extra the title shows "Support".
        assertEquals("Support", ((TextView) chat.findViewById(android.R.id.title)).getText().toString());
        waitFor("present", () -> notice(chat).equals("Here") && icon(chat, Online.bytes));
        say("msg", "hi");
        waitFor("row", () -> shows(chat, "Ann: hi"));
        // Receiving a message sets this result code on the screen.
        assertEquals(CysatoCore.RESULT_MESSAGES_RECEIVED, shadowOf(chat).getResultCode());
        // Closing the operator's side turns the notice to the away text and the icon to Offline.
        operator.close();
        waitFor("away", () -> notice(chat).equals("Away") && icon(chat, Offline.bytes));
        controller.recreate();    // as on rotation: the icon still says offline
        assertTrue(icon(controller.get(), Offline.bytes));
    }

    @Test
    public void queuesTextWhileIdleAndReconnectsForPendingMessages() throws Exception {
        CysatoCore chat = connected(chatIntent(appId));
        // The device goes idle and one operator message is held on the server for it.
        goIdleWithAMessageHeld("back?");
        AtomicInteger count = new AtomicInteger(-1);
        // With a null device id the lookup uses the stored one and reports the single held
        // message.
        CysatoRemoteConnection.checkPendingMessages(app, appId, null, new CysatoPendingMessageListener() {
            public void pendingMessageCount(int i) { count.set(i); }
            public void pendingMessageLookupFailed() {}
        });    // no device id given: the stored one
        waitFor("count", () -> count.get() == 1);
        type(chat, "later");    // Send stays enabled after idle; typing reconnects
        // Typing after idle produces a new join, then the message.
        assertNotNull(operator.next("join", 5000));
        assertEquals("later", operator.next("msg", 5000).getString("body"));
        // Rejoining also delivers the held "back?" message as a row.
        waitFor("rows", () -> shows(chat, "Me: later", "Ann: back?"));
        goIdleWithAMessageHeld("again?");
        idle(30000);    // the connection's own pending check
        assertNotNull(operator.next("join", 5000));
        // The reconnection takes the held message, so the server holds none for the device.
        waitFor("delivered", () -> server().held(device) == 0);
    }

    @Test
    public void serviceStatesShowTheirNoticesAndDisableSend() throws Exception {
        CysatoCore chat = connected(chatIntent(appId));
        // An unavailable stat from the operator disables Send and shows the unavailable notice.
        say("stat", "unavailable");
        waitFor("unavailable", () -> notice(chat).startsWith("Live chat service is currently unavailable"));
        assertFalse(chat.findViewById(100).isEnabled());
        // Each server state and the start of the notice it must show.
        String[][] states = {{"connectionerror", "An error occured connecting to that user"},
                {"refused", "An error occured authenticating"}, {"unavailable", "Live chat service is currently unavailable"},
                {"disabled", "Live chat service is disabled"}};
        for (String[] s : states) {
            // The server answers the next authentication with this state.
            server().setState(appId, s[0]);
            idle(30000);    // the retry the screen schedules
            // After each retry the notice matches that state and Send stays disabled.
            waitFor(s[0], () -> notice(chat).startsWith(s[1]));
            assertFalse(chat.findViewById(100).isEnabled());
        }
        // Even with the app served again, the disabled state ends retries, so no join arrives
        // within a second.
        server().serve(appId);
        idle(30000);    // disabled for good: no more auth requests
        assertNull(operator.next("join", 1000));
    }

    @Test
    public void aRefusedAuthenticationIsRetriedOnceEachPeriod() throws Exception {
        server().setState(appId, "refused");
        launch(chatIntent(appId));
        for (int attempts = 1; attempts <= 4; attempts++) {
            // Copied into an effectively final local so the lambdas can use it.
            int n = attempts;
            waitFor(n + " auth requests", () -> server().authRequests(appId) >= n);
            Thread.sleep(300);    // the refusal reaches the screen, which may schedule more
            // Running what is due in the next 10 ms must not add an auth request beyond n.
            idle(10);
            assertEquals(n, server().authRequests(appId));
            // Advancing a whole retry period lets exactly one more request through on the next
            // pass.
            idle(30000);
        }
    }

    @Test
    public void doneSaysGoodbyeAndCloses() throws Exception {
        CysatoCore chat = connected(chatIntent(appId));
        say("stat", "done");
        // The done stat shows Goodbye first and keeps the screen open.
        waitFor("Goodbye", () -> notice(chat).equals("Goodbye"));
        assertFalse(chat.isFinishing());
        // Three seconds of main looper time later the screen finishes.
        idle(3000);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void chatsWithAPeer() throws Exception {
        // A one-element array lets the peer's host return the device id set after the screen
        // connects.
        String[] peer = new String[1];
        List<ChatMessage> got = new CopyOnWriteArrayList<>();
        other = peer(servedAppId(), peer, got);
        other.start();
        waitFor("peer connected", other::connected);
        // KEY_PEER names the other device, and KEY_PEER_PERMISSION is passed on as the request's
        // token.
        CysatoCore chat = connected(chatIntent(appId).putExtra(CysatoCore.KEY_PEER, other.getDeviceID())
                .putExtra(CysatoCore.KEY_NAME, "Al").putExtra(CysatoCore.KEY_PEER_PERMISSION, "tok"));
        // Only known after connected() read the join, so the peer host learns it here.
        peer[0] = device;
        JSONObject request = operator.next("peer", 5000);
        assertEquals(other.getDeviceID(), request.getString("peer"));
        assertEquals("tok", request.getString("token"));
        // The peer's name comes from its userdata, giving "Bea is available.".
        waitFor("visible", () -> notice(chat).equals("Bea is available."));
        say("msg", "to support");
        type(chat, "hello");
        // The peer receives only the typed "hello", not the operator's message.
        waitFor("peer got it", () -> got.size() == 1 && got.get(0).body.equals("hello"));
        other.sendTextMessage("hi");
        // Exactly two rows: the operator's message is not listed in peer mode.
        waitFor("peer rows", () -> shows(chat, "Me: hello", "Bea: hi"));
        other.disconnect();
        // When the peer disconnects the notice reports it gone.
        waitFor("invisible", () -> notice(chat).equals("Bea is no longer available."));
    }

    @Test
    public void peerNeedsANameAndFeedModeHidesTheInput() {
        Intent peer = chatIntent(appId).putExtra(CysatoCore.KEY_PEER, "someone");
        // A peer without KEY_NAME finishes, and so does one with a name in feed mode.
        assertTrue(finishes(new Intent(peer)));
        assertTrue(finishes(new Intent(peer).putExtra(CysatoCore.KEY_NAME, "Al").putExtra(CysatoCore.KEY_FEED_MODE, true)));
        assertFalse(finishes(new Intent(peer).putExtra(CysatoCore.KEY_NAME, "Al")));
        // Feed mode without a peer stays open and hides the input group.
        controller = Robolectric.buildActivity(CysatoCore.class, chatIntent(appId).putExtra(CysatoCore.KEY_FEED_MODE, true)).create();
        assertFalse(controller.get().isFinishing());
        assertEquals(View.GONE, controller.get().findViewById(101).getVisibility());
    }

    @Test
    public void opensUrlsUnlessAListenerClaimsThem() throws Exception {
        CysatoCore chat = connected(chatIntent(appId));
        List<String> heard = new CopyOnWriteArrayList<>();
        AtomicBoolean claim = new AtomicBoolean(true);
        // Adding to the list always returns true, so the listener claims the URL exactly when
        // claim is set.
        CysatoRemoteConnection.onURLReceived(app, (c, url) -> heard.add(url) && claim.get());
        say("url", "http://a.example/");
        // A claimed URL shows as a row and, as the next lines check, starts no activity even after
        // six seconds.
        waitFor("claimed", () -> heard.size() == 1 && shows(chat, "[Ann] Opening http://a.example/"));
        idle(6000);
        assertNull(shadowOf(app).getNextStartedActivity());
        claim.set(false);
        say("url", "http://b.example/");
        // An unclaimed URL first shows a toast without starting anything.
        waitFor("toast", () -> "Opening http://b.example/...".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(5000);
        // After five seconds the URL is opened with ACTION_VIEW.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://b.example/", view.getDataString());
    }

    @Test
    public void sendsUserDataUpdates() throws Exception {
        launch(chatIntent(appId));
        // Set before connecting; the update is still sent once connected.
        CysatoRemoteConnection.updateName(app, "Ann");    // before it connected
        waitFor("Send enabled", () -> controller.get().findViewById(100).isEnabled());
        // The blank email is not sent, so the operator sees three updates in order.
        CysatoRemoteConnection.updateEmail(app, "  ");
        CysatoRemoteConnection.updateEmail(app, "ann@example.com");
        CysatoRemoteConnection.updateContext(app, "checkout");
        // Runs the work the update calls posted to the main looper.
        idle(10);
        for (String kv : new String[]{"name=Ann", "email=ann@example.com", "context=checkout"}) {
            JSONObject update = operator.next("update", 5000);
            // Each update's key carries the com.cysato. prefix.
            assertEquals("com.cysato." + kv, update.getString("key") + "=" + update.getString("value"));
        }
    }

    @Test
    public void recreationKeepsTheConnectionAndDeliversWhatCameBetween() throws Exception {
        CysatoCore chat = connected(chatIntent(appId));
        // Text typed before recreation must be back in the new screen.
        input(chat).setText("draft");
        // A proxy lifecycle callback runs when the old screen is destroyed, before the new one
        // exists.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (p, m, a) -> {
                    if (m.getName().equals("onActivityDestroyed") && a[0] == chat) {    // old screen gone, new not there
                        say("msg", "between");
                        // Waiting for the pong proves the message reached the device while no
                        // screen was there.
                        say("ping", "");
                        assertNotNull(operator.next("pong", 5000));    // the device has had the message
                    }
                    return null;
                }));
        // Read by reflection so the new screen can be checked for the same objects.
        Object connection = ReflectionHelpers.getField(chat, "connection"), player = ReflectionHelpers.getField(chat, "player");
        controller.recreate();
        CysatoCore again = controller.get();
        // The connection and player are carried over as the same objects.
        assertSame(connection, ReflectionHelpers.getField(again, "connection"));
        assertSame(player, ReflectionHelpers.getField(again, "player"));
        // Send is enabled without waiting for a new connection.
        assertTrue(again.findViewById(100).isEnabled());
        assertEquals("draft", input(again).getText().toString());
        waitFor("row", () -> shows(again, "Ann: between"));
        // The message that came between screens is shown and sets the result code.
        assertEquals(CysatoCore.RESULT_MESSAGES_RECEIVED, shadowOf(again).getResultCode());
        // No new join reaches the operator within 200 ms.
        assertNull(operator.next("join", 200));
    }

    @Test
    public void aConnectWithoutAHostIsHandledWhenOneIsAttached() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // This host detaches the connection when getUserData is first called during
        // authentication.
        other = new CysatoRemoteConnection(host(calls, "getUserData"));    // the host goes while it authenticates
        // Sent before start, the text is queued until connected.
        other.sendTextMessage("early");    // queued: not connected yet
        other.start();
        waitFor("connected", other::connected);
        // Attaching a new host and starting again delivers the queued text and calls onConnect on
        // that host.
        other.endTransition(host(calls, null));
        other.start();
        assertEquals("early", operator.next("msg", 5000).getString("body"));
        waitFor("onConnect", () -> calls.contains("onConnect"));
    }

    @Test
    public void anUploadThatEndsWithoutAHostIsDeliveredAndKept() throws Exception {
        // The host detaches the connection on its first onUploadStart.
        other = new CysatoRemoteConnection(host(new ArrayList<>(), "onUploadStart"));    // the host goes while it uploads
        other.start();
        waitFor("connected", other::connected);
        File picture = new File(app.getCacheDir(), "sent.png");
        Files.write(picture.toPath(), ChatSupport.png(8, 8));
        other.queuePictureMessage(Uri.fromFile(picture), picture);
        // The upload still finishes and its message body is the file URL.
        String url = operator.next("msg", 10000).getString("body");
        List<String> calls = new CopyOnWriteArrayList<>();
        // The new host is attached after the upload ended without one.
        other.endTransition(host(calls, null));
        other.start();
        // The new host gets two onMessage calls for the rows kept while no host was attached.
        waitFor("the held rows", () -> Collections.frequency(calls, "onMessage") == 2);
        Cursor listed = other.loadSupportMessages();
        // Exactly one support message is stored, with the upload URL as its _body.
        assertTrue(listed.moveToFirst() && listed.getCount() == 1);
        assertEquals(url, listed.getString(listed.getColumnIndex("_body")));
        listed.close();
    }

    @Test
    public void crashHandlerLogsAndHandsOn() throws Exception {
        // The previous default handler is put back in the finally block so later tests are
        // unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> handed.add(x));
        try {
            // setup installs a CrashReportHandler as the default uncaught exception handler.
            CysatoCore.setup(app, "app-9", "Faker", "Caller ID");
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
            RuntimeException boom = new RuntimeException("boom");
            Thread crashing = new Thread(() -> { throw boom; }, "worker");
            crashing.start();
            crashing.join();
            // The exception is handed on to the handler that was installed before setup.
            assertEquals(List.of(boom), handed);
            // The first log entry under this tag carries the exception itself.
            ShadowLog.LogItem log = ShadowLog.getLogsForTag("com.cysato.android.CrashReportHandler").get(0);
            assertSame(boom, log.throwable);
            // The log text contains the app id, the two setup strings, the package name and the
            // thread name.
            for (String detail : new String[]{"app-9", "Faker", "Caller ID", app.getPackageName(), "worker"})
                assertTrue(log.msg, log.msg.contains(detail));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void encodesAndDecodesNetstrings() {
        // A netstring is the length, a colon, the data and a comma, so "hello" gives "5:hello,".
        assertEquals("5:hello,", CysatoRemoteConnection.netstring_encode("hello"));
        assertEquals("0:,", CysatoRemoteConnection.netstring_encode(""));
        // The length counts every byte of data, so colons and commas inside are kept: "5:a:b,c,"
        // decodes to "a:b,c".
        assertEquals("a:b,c", CysatoRemoteConnection.netstring_decode("5:a:b,c,"));
        assertEquals("", CysatoRemoteConnection.netstring_decode("0:,"));
        // Null, no length, a wrong length, a non-number and a negative length all decode to null.
        for (String bad : new String[]{null, "hello", "4:hello,", "x:ab,", "-1:"})
            assertNull(bad, CysatoRemoteConnection.netstring_decode(bad));
    }

    // ---- helpers

    private CysatoCore launch(Intent intent) {
        // setup() runs create, start and resume, so the screen connects at once.
        controller = Robolectric.buildActivity(CysatoCore.class, intent).setup();
        return controller.get();
    }

    /** Launches the screen, waits for Send and takes the device id from the operator's join. */
    private CysatoCore connected(Intent intent) throws Exception {
        CysatoCore chat = launch(intent);
        waitFor("Send enabled", () -> chat.findViewById(100).isEnabled());
        // The join is read only after Send is enabled.
        device = operator.next("join", 5000).getString("device");
        return chat;
    }

    private void goIdleWithAMessageHeld(String text) throws Exception {
        // The idle stat makes the device leave; the operator then sees a leave.
        say("stat", "idle");
        assertNotNull(operator.next("leave", 5000));
        say("msg", text);
        // The following message is held on the server until the device rejoins.
        waitFor("held", () -> server().held(device) == 1);
    }

    private static boolean finishes(Intent intent) {
        // Only create runs; the check reads whether the screen finished in onCreate, then destroys
        // it.
        ActivityController<CysatoCore> c = Robolectric.buildActivity(CysatoCore.class, intent).create();
        boolean finishing = c.get().isFinishing();
        c.destroy();
        return finishing;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static EditText input(CysatoCore chat) {
        // The input is the second child of the input group.
        return (EditText) ((ViewGroup) chat.findViewById(101)).getChildAt(1);
    }

    private static void type(CysatoCore chat, String text) {
        input(chat).setText(text);
        chat.findViewById(100).performClick();
    }

    /** The operator Ann sends the device a msg or url (body) or a stat (value). */
    private void say(String type, String text) throws Exception {
        operator.send(new JSONObject().put("type", type).put("to", device).put("name", "Ann")
                .put("stat".equals(type) ? "value" : "body", text));
    }

    private static String notice(CysatoCore chat) {
        return ((TextView) chat.findViewById(104)).getText().toString();
    }

    private static boolean icon(CysatoCore chat, byte[] png) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) chat.findViewById(105)).getDrawable();
        // sameAs compares size and pixels with the decoded icon.
        return shown.getBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    /** The list's rows are these, in any order (the device's and the server's clocks differ). */
    private static boolean shows(CysatoCore chat, String... rows) {
        ListView list = chat.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(103)).getText().toString());
        // Comparing sizes as well rejects duplicate rows that the set would hide.
        return new HashSet<>(shown).equals(Set.of(rows)) && shown.size() == rows.length;
    }

    /** A host of the app recording the calls made to it; the first call of leaveOn detaches it from other. */
    private CysatoRemoteConnection.Host host(List<String> calls, String leaveOn) {
        AtomicBoolean left = new AtomicBoolean();
        return (CysatoRemoteConnection.Host) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CysatoRemoteConnection.Host.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    // compareAndSet lets only the first matching call detach the connection.
                    if (m.getName().equals(leaveOn) && left.compareAndSet(false, true))
                        other.startTransition();
                    switch (m.getName()) {
                        case "getContext": return app;
                        case "getAppId": return appId;
                        case "getUserData": return new JSONObject();
                        // No peer and no permission, so the connection talks to the operator.
                        case "getPeer": case "getPeerPermission": return null;
                        // Other getters answer "android"; all other calls return null.
                        default: return m.getName().startsWith("get") ? "android" : null;
                    }
                });
    }

    /** Another app's device, named Bea, talking to the device in peer[0]; it keeps what it gets. */
    private static CysatoRemoteConnection peer(String appId, String[] peer, List<ChatMessage> got) throws Exception {
        JSONObject userData = new JSONObject().put("com.cysato.name", "Bea");
        return new CysatoRemoteConnection((CysatoRemoteConnection.Host) Proxy.newProxyInstance(
                CysatoCoreTest.class.getClassLoader(), new Class<?>[]{CysatoRemoteConnection.Host.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getContext": return RuntimeEnvironment.getApplication();
                        case "getAppId": return appId;
                        case "getUserData": return userData;
                        // Read on every call, so the value set after the screen connected is used.
                        case "getPeer": return peer[0];
                        // Keeps each message delivered to this peer for the test to check.
                        case "onMessage": got.add((ChatMessage) a[0]); return null;
                        default: return m.getName().startsWith("get") ? "android" : null;
                    }
                }));
    }
}
