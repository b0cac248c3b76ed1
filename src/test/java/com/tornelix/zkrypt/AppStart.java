/*
 * Runs as a test and prints rather than asserts. It starts MainActivity and lets the main looper
 * settle. It then reports the page URL, which of four plug-ins the bridge holds, the secure-window
 * flag, the notification channels and the latest alert dialog. Last, it calls the token plug-in
 * over the bridge and shows what the local send-push server recorded.
 */
package com.tornelix.zkrypt;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sendpush.SendPushServer;

/** The README's start: launches MainActivity under Robolectric, beside the send-push stand-in, and prints what it does. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Listening before the activity is built, on the same port SendPushServer.main uses by
        // default.
        SendPushServer server = new SendPushServer(54321);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread work, so start-up tasks such as the warning dialog have happened
        // before anything is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("page loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String name : new String[] {"SaveFile", "NotificationSettings", "FcmToken", "BiometricPlugin"}) {
            System.out.println("plug-in registered: " + name + " " + (activity.getBridge().getPlugin(name) != null));
        }
        System.out.println("FLAG_SECURE: " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + channel.getId() + " \"" + channel.getName() + "\"");
        }
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("dialog: " + dialog.getTitle() + ": " + dialog.getMessage());

        System.out.println("FcmToken.getToken: " + BridgeCall.call(activity, "FcmToken", "getToken", new JSONObject()));
        System.out.println("FcmToken.setUserId: " + BridgeCall.call(activity, "FcmToken", "setUserId", new JSONObject().put("userId", "demo-user")));
        // Registration reaches the server asynchronously, so this pumps the looper until the
        // user's token is there, or throws after about 4 s.
        BridgeCall.waitFor(() -> server.tokens().containsKey("demo-user"));
        System.out.println("send-push stand-in at " + server.url() + " holds: " + server.tokens());
        // Frees port 54321 so later runs can bind it again.
        server.stop();
    }
}
