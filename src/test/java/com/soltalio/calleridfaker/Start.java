/*
 * Opens one screen chosen by the screen system property, settings by default, after starting the
 * shared API and chat servers with the chat server serving APP_ID. For both chat screens an
 * operator is taken before the screen opens; after letting the screen run, it waits for the join
 * and sends a reply addressed to the joining device, then lets the screen run again. Finally it
 * prints the visible text of the window's view tree, indented two spaces per nesting level.
 */
package com.soltalio.calleridfaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysato.android.CysatoChatView;
import com.cysato.android.CysatoCore;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.ChatServer;
import standin.Operator;

/**
 * The start: `mvn -q test -Dtest=Start -Dscreen=settings|permission|chat|chatview` opens that screen in
 * Robolectric, the app's host here, against the stand-in servers on loopback, lets it run a moment and
 * prints what it shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The chat server serves this id, and both chat screens connect with it.
     */
    private static final String APP_ID = "demo-app";

    @Test
    public void start() throws Exception {
        ApiServer.shared();
        ChatServer chat = ChatServer.shared();
        chat.serve(APP_ID);
        String screen = System.getProperty("screen", "settings");
        // Only screens whose name starts with "chat" get an operator; for the others the reply
        // step is skipped.
        Operator operator = screen.startsWith("chat") ? chat.operator(APP_ID) : null;
        Activity activity;
        switch (screen) {
            case "permission":
                activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
                break;
            case "chat":
                activity = Robolectric.buildActivity(CysatoCore.class, new Intent(RuntimeEnvironment.getApplication(), CysatoCore.class)
                        .putExtra(CysatoCore.KEY_APPID, APP_ID)).setup().get();
                break;
            case "chatview":
                // The chat view has no activity of its own, so it is placed in a plain Activity
                // and given the app id before start.
                activity = Robolectric.buildActivity(Activity.class).setup().get();
                CysatoChatView view = new CysatoChatView(activity);
                activity.setContentView(view);
                view.setAppId(APP_ID);
                view.start();
                break;
            default:
                activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        }
        run(2000);
        if (operator != null) {
            // The wait lasts up to 5000 ms; a null join means no device joined in time, and no
            // reply is sent.
            JSONObject join = operator.next("join", 5000);
            if (join != null)
                operator.send(new JSONObject().put("type", "msg").put("to", join.getString("device"))
                        .put("name", "Ann").put("body", "Hello! How can we help?"));
            run(2000);
        }
        System.out.println("== " + screen + " (" + activity.getClass().getName() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    /** Runs the main looper for about ms milliseconds while the network threads work. */
    private static void run(long ms) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms and sleeps 20 ms of real time, so
        // 2000 ms makes 100 rounds.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void print(View v, String indent) {
        // A view that is not visible is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text falls back to the hint, and a view with neither is not printed, though
            // its children still are.
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0)
                System.out.println(indent + v.getClass().getSimpleName() + (v.isEnabled() ? "" : " (disabled)") + ": " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
