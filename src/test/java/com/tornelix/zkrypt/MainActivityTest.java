/*
 * Checks what MainActivity does when it starts and resumes under Robolectric: it registers the
 * plug-ins, secures the window, creates the message notification channel and shows the integrity
 * warning. It also resets the badge, clears notifications and registers the stored user's token,
 * then re-registers when the page reports a new user id. The warning appears unless the
 * zkrypt_integrity preferences hold a fresh check time, as the last test shows.
 */
package com.tornelix.zkrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import sendpush.SendPushServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsSecuresWindowAndWarnsOffPlay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted start-up work, including the warning dialog, run before anything is checked.
        ShadowLooper.idleMainLooper();

        for (String name : new String[] {"SaveFile", "NotificationSettings", "FcmToken", "BiometricPlugin"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("zkrypt_fcm"));

        // No fresh integrity record exists in this test, so the warning is shown; its negative
        // button closes the activity.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Security Warning", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Drains the work the click posted before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeResetsBadgeClearsNotificationsAndRegistersTheUsersToken() throws Exception {
        SendPushServer server = new SendPushServer(54321);
        try {
            Context app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = app.getSharedPreferences(FcmTokenPlugin.PREFS, Context.MODE_PRIVATE);
            // Written before the activity is built, so its start-up sees a badge of 4 to reset and
            // a signed-in user to register.
            prefs.edit().putInt("fcm_badge", 4).putString("zkrypt_user_id", "carol").apply();
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // A posted notification that start-up is expected to clear.
            nm.notify(1, new Notification.Builder(app, "zkrypt_fcm").setSmallIcon(R.mipmap.ic_launcher).build());

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String token = FirebaseMessaging.getInstance().getToken().getResult();
            // The default of -1 tells a missing key apart from the reset value 0.
            assertEquals(0, prefs.getInt("fcm_badge", -1));
            assertEquals(0, shadowOf(nm).getAllNotifications().size());
            assertEquals(token, prefs.getString("fcm_token", null));
            BridgeCall.waitFor(() -> token.equals(server.tokens().get("carol")));

            // The verifier reads window._zkryptUserId from the page every 3 s; the page answers with a new id.
            ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
            // Waits until the activity has asked the web view for a value and left a callback for
            // the answer.
            BridgeCall.waitFor(() -> webView.getLastEvaluatedJavascriptCallback() != null);
            // Answers as the page would; evaluateJavascript hands back a JSON-encoded string,
            // hence the quotes.
            webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"dave\"");
            // The new id is registered with the same token and replaces the stored user id.
            BridgeCall.waitFor(() -> token.equals(server.tokens().get("dave")));
            assertEquals("dave", prefs.getString("zkrypt_user_id", null));
        } finally {
            // Runs even when an assertion fails, so port 54321 is always freed.
            server.stop();
        }
    }

    @Test
    public void freshIntegrityCheckIsNotRepeated() {
        // A check time of now counts as fresh, so start-up skips the check and no dialog appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("zkrypt_integrity", Context.MODE_PRIVATE)
                .edit().putLong("last_integrity_check", System.currentTimeMillis()).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
