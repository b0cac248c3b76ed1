/*
 * Drives the FcmToken plug-in over the bridge as the page would. It checks what the plug-in keeps
 * in its shared preferences and what reaches the local send-push server. Each test gets a freshly
 * started activity and a server on port 54321. The server is closed after each test so the next
 * one can bind the port again.
 */
package com.tornelix.zkrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sendpush.SendPushServer;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenPluginTest {
    private SendPushServer server;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        server = new SendPushServer(54321);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same preferences file the plug-in writes, read here for the keys fcm_token and
        // zkrypt_user_id.
        prefs = activity.getSharedPreferences(FcmTokenPlugin.PREFS, Context.MODE_PRIVATE);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void getTokenFetchesThenCaches() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Clears the cache so getToken must fetch. The messaging token is fixed for the process,
        // so the fetched value equals the one read above.
        prefs.edit().remove("fcm_token").commit();
        JSONObject fetched = BridgeCall.call(activity, "FcmToken", "getToken", new JSONObject());
        assertEquals(token, fetched.getJSONObject("data").getString("token"));
        assertEquals(token, prefs.getString("fcm_token", null));

        // A value different from the real token proves getStoredToken answers from the preference
        // rather than fetching.
        prefs.edit().putString("fcm_token", "cached-token").commit();
        JSONObject cached = BridgeCall.call(activity, "FcmToken", "getStoredToken", new JSONObject());
        assertEquals("cached-token", cached.getJSONObject("data").getString("token"));
    }

    @Test
    public void setUserIdStoresAndRegistersTheToken() throws Exception {
        // Read before any call, so it relies on start-up having stored the token already;
        // token.equals below needs it non-null.
        String token = prefs.getString("fcm_token", null);
        // Two ids in turn show that a later user is stored and registered too, each under its own
        // key on the server.
        for (String userId : new String[] {"alice", "bob"}) {
            JSONObject answer = BridgeCall.call(activity, "FcmToken", "setUserId", new JSONObject().put("userId", userId));
            assertEquals(true, answer.getBoolean("success"));
            assertEquals(userId, prefs.getString("zkrypt_user_id", null));
            BridgeCall.waitFor(() -> token.equals(server.tokens().get(userId)));
        }
    }

    @Test
    public void emptyUserIdIsRefused() throws Exception {
        // Whitespace only counts as empty, so the call answers with an error instead of success.
        JSONObject answer = BridgeCall.call(activity, "FcmToken", "setUserId", new JSONObject().put("userId", "  "));
        assertFalse(answer.getBoolean("success"));
        assertEquals("empty userId", answer.getJSONObject("error").getString("message"));
    }
}
