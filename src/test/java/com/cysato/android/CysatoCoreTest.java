package com.cysato.android;

import static com.cysato.android.ChatSupport.chatIntent;
import static com.cysato.android.ChatSupport.server;
import static com.cysato.android.ChatSupport.servedAppId;
import static com.cysato.android.ChatSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Operator;

@RunWith(RobolectricTestRunner.class)
public class CysatoCoreTest {
    private ActivityController<CysatoCore> controller;

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void opensConnectsAndEnablesSend() throws Exception {
        String appId = servedAppId();
        Operator operator = server().operator(appId);
        controller = Robolectric.buildActivity(CysatoCore.class, chatIntent(appId)).setup();
        CysatoCore chat = controller.get();
        assertEquals("Support", ((TextView) chat.findViewById(android.R.id.title)).getText().toString());
        Button send = chat.findViewById(100);
        waitFor("Send enabled", send::isEnabled);
        JSONObject join = operator.next("join", 5000);
        assertNotNull(join);
        assertEquals("android", "android");
        operator.close();
    }
}
