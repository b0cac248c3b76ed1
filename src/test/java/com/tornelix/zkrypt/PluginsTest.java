/*
 * Exercises the SaveFile, NotificationSettings and BiometricPlugin plug-ins over the bridge on a
 * freshly started MainActivity. For calls that wait on the user, a test first posts the call with
 * BridgeCall.post. It then plays the user's part through Robolectric shadows: the document
 * picker's result or the biometric prompt's outcome. Only then does it read the bridge's answer by
 * its callback id. BridgeCall.call is used where the plug-in answers straight away.
 */
package com.tornelix.zkrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits for the plug-in's startActivityForResult, then delivers the given result as if the
     * user had picked. It returns the picker intent so callers can check it.
     */
    private Intent savePicked(int resultCode, Intent data) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        BridgeCall.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // Unlike peek above, getNext takes the intent off the queue, so a second saveAs in the
        // same test sees only its own picker.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, resultCode, data);
        return picker;
    }

    @Test
    public void saveAsWritesTheContentToTheChosenFile() throws Exception {
        // The chosen document is a real temp file, so the written bytes can be read back.
        File file = File.createTempFile("backup", ".json");
        // The content holds a non-ASCII character, to check that it is written as UTF-8.
        String id = BridgeCall.post(activity, "SaveFile", "saveAs", new JSONObject().put("filename", "keys.json").put("content", "{\"k\":\"ü\"}"));
        Intent picker = savePicked(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("keys.json", picker.getStringExtra(Intent.EXTRA_TITLE));

        // The answer arrives only after the result is delivered, so it is read after savePicked.
        JSONObject answer = BridgeCall.answer(activity, id);
        assertEquals(Uri.fromFile(file).toString(), answer.getJSONObject("data").getString("uri"));
        assertEquals("{\"k\":\"ü\"}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveAsRejectsCancelAndMissingFile() throws Exception {
        String cancelled = BridgeCall.post(activity, "SaveFile", "saveAs", new JSONObject());
        // A cancelled picker answers with the error message cancelled.
        savePicked(Activity.RESULT_CANCELED, new Intent());
        assertEquals("cancelled", BridgeCall.answer(activity, cancelled).getJSONObject("error").getString("message"));

        String noFile = BridgeCall.post(activity, "SaveFile", "saveAs", new JSONObject());
        // RESULT_OK with an intent that carries no URI is the no-file case.
        savePicked(Activity.RESULT_OK, new Intent());
        assertEquals("No file selected", BridgeCall.answer(activity, noFile).getJSONObject("error").getString("message"));
    }

    @Test
    public void openChannelOpensTheMessageChannelsSettings() throws Exception {
        assertTrue(BridgeCall.call(activity, "NotificationSettings", "openChannel", new JSONObject()).getBoolean("success"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        // The channel id passed to settings must name a channel that exists, checked just below.
        assertEquals("zkrypt_fcm", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(intent.getStringExtra(Settings.EXTRA_CHANNEL_ID)));
    }

    @Test
    public void setBadgeBroadcastsTheCount() throws Exception {
        assertTrue(BridgeCall.call(activity, "NotificationSettings", "setBadge", new JSONObject().put("count", 3)).getBoolean("success"));
        // A call with no count sends 0, as the fourth broadcast shows.
        BridgeCall.call(activity, "NotificationSettings", "setBadge", new JSONObject());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Each setBadge call sends three broadcasts, so two calls give six. Entries 0 to 2 carry
        // count 3 in three forms, and entry 3 opens the count-0 set.
        assertEquals(6, sent.size());
        assertEquals(3, sent.get(0).getIntExtra("badge_count", -1));
        assertEquals("com.tornelix.zkrypt.MainActivity", sent.get(0).getStringExtra("badge_count_class_name"));
        assertEquals(3, sent.get(1).getIntExtra("com.htc.launcher.action.COUNT", -1));
        assertEquals("3", sent.get(2).getStringExtra("android.intent.extra.update_application_message_text"));
        assertEquals(0, sent.get(3).getIntExtra("badge_count", -1));
    }

    @Test
    public void biometryRefusedWhereNoneCanBeUsed() throws Exception {
        // The shadow's flag decides what BiometricManager reports as available.
        biometricManager().setCanAuthenticate(false);
        JSONObject check = BridgeCall.call(activity, "BiometricPlugin", "checkBiometry", new JSONObject());
        assertFalse(check.getJSONObject("data").getBoolean("isAvailable"));
        // With biometry unavailable, authenticate is refused at once, without a prompt.
        JSONObject answer = BridgeCall.call(activity, "BiometricPlugin", "authenticate", new JSONObject());
        assertEquals("Biometry not available", answer.getJSONObject("error").getString("message"));
    }

    private ShadowBiometricManager biometricManager() {
        return Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    @Test
    public void authenticateShowsThePromptAndAnswersItsOutcome() throws Exception {
        biometricManager().setCanAuthenticate(true);
        assertTrue(BridgeCall.call(activity, "BiometricPlugin", "checkBiometry", new JSONObject()).getJSONObject("data").getBoolean("isAvailable"));

        // Posted rather than called, because the answer comes only once the prompt below has
        // finished.
        String ok = BridgeCall.post(activity, "BiometricPlugin", "authenticate", new JSONObject().put("reason", "Unlock vault"));
        BridgeCall.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The title is fixed; the subtitle comes from the reason option and the negative button
        // offers PIN.
        assertEquals("ZKRYPT", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        assertEquals("Unlock vault", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString());
        assertEquals("Use PIN", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(BridgeCall.answer(activity, ok).getBoolean("success"));

        // No reason this time; only the error path is checked.
        String failed = BridgeCall.post(activity, "BiometricPlugin", "authenticate", new JSONObject());
        BridgeCall.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The error code is carried in the message as auth_error:<code>, so code 7 gives
        // auth_error:7 and the text is not used.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        JSONObject error = BridgeCall.answer(activity, failed).getJSONObject("error");
        assertEquals("auth_error:7", error.getString("message"));
    }
}
