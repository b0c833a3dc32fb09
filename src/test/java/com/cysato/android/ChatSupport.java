package com.cysato.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.ChatServer;

/** What the chat tests share: the stand-in server, a fresh app id, a picture, and waiting on real threads. */
final class ChatSupport {
    private ChatSupport() {
    }

    /** The stand-in server, serving a new app id returned by appId(). */
    static ChatServer server() {
        return ChatServer.shared();
    }

    static String servedAppId() {
        String appId = "app-" + UUID.randomUUID();
        server().serve(appId);
        return appId;
    }

    static Intent chatIntent(String appId) {
        return new Intent(RuntimeEnvironment.getApplication(), CysatoCore.class).putExtra(CysatoCore.KEY_APPID, appId);
    }

    static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper in small steps while the network threads work, until done holds. */
    static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
