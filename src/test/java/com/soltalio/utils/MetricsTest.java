/*
 * Robolectric tests of Metrics that check what it makes Mixpanel send, by pointing Mixpanel's
 * events endpoint at an HTTP server on loopback. Before each test, the server is started once and
 * its URL is put into the app's manifest metadata. The server's handler decodes each posted batch
 * into the shared map posted, keyed by event name. The first test drives start, setProperty,
 * setIdentify, trackEvent and stop, then polls that map.
 */
package com.soltalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Mixpanel's events endpoint on loopback: each posted event (form field data, base64 JSON) by its name. */
    private static HttpServer recorder;
    /**
     * Synchronized because the server's handler thread writes it while the test thread reads it.
     */
    private static final Map<String, JSONObject> posted = Collections.synchronizedMap(new HashMap<>());

    @Before
    public void pointMixpanelAtTheRecorder() throws Exception {
        // The server is static, so it is made and started once, and later tests reuse the same
        // server and port.
        if (recorder == null) {
            recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            recorder.createContext("/track", exchange -> {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The body is a URL-encoded form; prefixing '?' lets Uri parse it as a query
                // string and decode the data field.
                String data = Uri.parse("?" + form).getQueryParameter("data");
                try {
                    // data is base64 of a JSON array of events; an event whose name is already
                    // recorded overwrites the earlier properties.
                    JSONArray events = new JSONArray(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
                    for (int i = 0; i < events.length(); i++)
                        posted.put(events.getJSONObject(i).getString("event"), events.getJSONObject(i).getJSONObject("properties"));
                } catch (Exception e) {
                    // HttpHandler.handle may only throw IOException, so parse errors are wrapped
                    // in one.
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('1');
                exchange.close();
            });
            recorder.start();
        }
        // read by Mixpanel's MPConfig when the first MixpanelAPI is made
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.mixpanel.android.MPConfig.EventsEndpoint", "http://127.0.0.1:" + recorder.getAddress().getPort() + "/track");
    }

    private MixpanelAPI mixpanel() {
        return MixpanelAPI.getInstance(app, Metrics.PROJECT_TOKEN);
    }

    // A5
    @Test
    public void aStoredUserIdIsIdentifiedAndTheEventsReachMixpanel() throws Exception {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("user_id", "ann@example.com").commit();
        Metrics metrics = Metrics.getInstance();
        metrics.start(app);
        assertEquals("ann@example.com", mixpanel().getDistinctId());
        metrics.setProperty("plan", "free");
        metrics.setIdentify("bob@example.com");
        metrics.trackEvent("opened");
        metrics.trackEvent("country", Collections.singletonMap("code", "FR"));
        metrics.stop(app);
        // Mixpanel posts from its own thread, so this polls every 50 ms for up to 20 seconds until
        // at least two event names are in posted.
        for (long end = System.currentTimeMillis() + 20000; posted.size() < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertTrue(posted.keySet().toString(), posted.containsKey("opened"));
        JSONObject country = posted.get("country");
        assertEquals("FR", country.getString("code"));
        // $email keeps the id read at start while distinct_id shows the later setIdentify, so
        // identifying again leaves $email as it was.
        assertEquals("ann@example.com", country.getString("$email"));
        assertEquals("free", country.getString("plan"));
        assertEquals("bob@example.com", country.getString("distinct_id"));
    }

    @Test
    public void anEmptyUserIdIsNotIdentified() {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("user_id", "").commit();
        Metrics.getInstance().start(app);
        // With an empty stored id, the distinct id is not set to it and $email is not added.
        assertNotEquals("", mixpanel().getDistinctId());
        assertFalse(mixpanel().getSuperProperties().has("$email"));
    }
}
