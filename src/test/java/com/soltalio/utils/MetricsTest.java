package com.soltalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private MixpanelAPI mixpanel() {
        return MixpanelAPI.getInstance(app, Metrics.PROJECT_TOKEN);
    }

    // A5
    @Test
    public void aStoredUserIdIsIdentifiedAndTheCallsWork() throws Exception {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("user_id", "ann@example.com").commit();
        Metrics metrics = Metrics.getInstance();
        metrics.start(app);
        assertEquals("ann@example.com", mixpanel().getDistinctId());
        assertEquals("ann@example.com", mixpanel().getSuperProperties().getString("$email"));
        metrics.setProperty("plan", "free");
        metrics.setIdentify("bob@example.com");
        metrics.trackEvent("opened");
        metrics.trackEvent("country", Collections.singletonMap("code", "FR"));
        metrics.stop(app);
        JSONObject supers = mixpanel().getSuperProperties();
        assertEquals("free", supers.getString("plan"));
        assertEquals("bob@example.com", mixpanel().getDistinctId());
    }

    @Test
    public void anEmptyUserIdIsNotIdentified() {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("user_id", "").commit();
        Metrics.getInstance().start(app);
        assertNotEquals("", mixpanel().getDistinctId());
        assertFalse(mixpanel().getSuperProperties().has("$email"));
    }
}
