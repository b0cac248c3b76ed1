/*
 * Hosts the Capacitor bridge, registers the four app plugins and sets up screen, notification and
 * install checks. onCreate blocks screenshots with FLAG_SECURE, creates the "zkrypt_fcm"
 * notification channel and runs a Play Integrity request at most once per 24 hours. It shows a
 * blocking dialog when the failure message says the app did not come from Play. Each resume clears
 * the badge counter and notifications, refreshes the FCM token in "zkrypt_prefs" and re-registers
 * it for the stored user ID. It then starts a thread that polls the WebView for
 * window._zkryptUserId until onPause interrupts it.
 */
package com.tornelix.zkrypt;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BridgeActivity {

    private static final String PREFS_INTEGRITY = "zkrypt_integrity";
    private static final long INTEGRITY_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L; // 24 hours
    /**
     * Holds only the latest verifier. It is written from the Firebase completion listener and read
     * in onPause, and both run on the main thread.
     */
    private Thread userIdVerifier; // stopped by onPause; onResume starts a fresh one

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the bridge created there loads the
        // registered plugins.
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(NotificationSettingsPlugin.class);
        registerPlugin(FcmTokenPlugin.class);
        registerPlugin(BiometricPlugin.class);
        super.onCreate(savedInstanceState);
        // Prevent screenshots and screen recording
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // The channel ID must match the one NotificationSettingsPlugin.openChannel opens.
        // Recreating an existing channel on each launch does not reset the sound or importance the
        // user chose.
        createFcmNotificationChannel();
        runIntegrityCheckIfDue();
    }

    private void createFcmNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        android.net.Uri soundUri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION);
        android.media.AudioAttributes audioAttrs = new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(
                "zkrypt_fcm", "Messages", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Incoming encrypted message alerts");
        channel.enableVibration(true);
        channel.setSound(soundUri, audioAttrs);
        // VISIBILITY_PRIVATE hides the message content on a secure lock screen.
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(channel);
    }

    private void runIntegrityCheckIfDue() {
        SharedPreferences prefs = getSharedPreferences(PREFS_INTEGRITY, Context.MODE_PRIVATE);
        // The default 0 makes the first launch always due. With a last check at time T, a launch
        // at T+23h returns early and one at T+25h runs the check.
        long lastCheck = prefs.getLong("last_integrity_check", 0);
        if (System.currentTimeMillis() - lastCheck < INTEGRITY_CHECK_INTERVAL_MS) return;

        IntegrityManager integrityManager =
                IntegrityManagerFactory.create(getApplicationContext());
        IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                .setNonce("zkrypt-" + System.currentTimeMillis())
                .build();

        integrityManager.requestIntegrityToken(request)
                .addOnSuccessListener(response -> {
                    // The timestamp is saved only on success, so any failure makes the check run
                    // again on the next onCreate.
                    prefs.edit().putLong("last_integrity_check", System.currentTimeMillis()).apply();
                })
                .addOnFailureListener(e -> {
                    // APP_NOT_INSTALLED_FROM_PLAY = sideloaded APK
                    String msg = e.getMessage() != null ? e.getMessage() : "";
                    // Matches on substrings of the exception message. Other failures, such as
                    // network errors, show nothing and leave the check due.
                    if (msg.contains("APP_NOT_INSTALLED_FROM_PLAY") || msg.contains("PLAY_STORE_NOT_FOUND")) {
                        showTamperedDialog();
                    }
                });
    }

    private void showTamperedDialog() {
        runOnUiThread(() -> {
            // The failure listener can fire after the activity has started finishing, and showing
            // a dialog on a finished activity throws.
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle("Security Warning")
                    .setMessage("This app was not installed from Google Play and may have been tampered with. " +
                            "For your security, please install ZKRYPT from the official Google Play Store.")
                    .setCancelable(false)
                    .setPositiveButton("Get on Play Store", (dialog, which) -> {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.tornelix.zkrypt")));
                        finish();
                    })
                    .setNegativeButton("Close App", (dialog, which) -> finish())
                    .show();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences(FcmTokenPlugin.PREFS, Context.MODE_PRIVATE);
        // Returning to the foreground resets the stored badge count and cancels all of this app's
        // notifications.
        prefs.edit().putInt("fcm_badge", 0).apply();
        NotificationManagerCompat.from(this).cancelAll();

        // The token is fetched on every resume so a rotated token replaces the cached one before
        // it is registered.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String token = task.getResult();
                prefs.edit().putString("fcm_token", token).apply();
                String storedId = prefs.getString("zkrypt_user_id", null);
                Log.e("FcmToken", "onResume storedId=" + storedId);
                // Registration waits until setUserId or the verifier has saved an ID.
                if (storedId != null && !storedId.isEmpty()) {
                    new Thread(() -> FcmTokenPlugin.saveTokenViaEdgeFunction(storedId, token)).start();
                }
                // Starts even when storedId is null, so the first non-empty ID found in the page
                // counts as a change and gets registered.
                startUserIdVerifier(prefs, storedId, token);
            } else {
                Log.e("FcmToken", "onResume getToken FAILED: " + (task.getException() != null ? task.getException().getMessage() : "null"));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (userIdVerifier != null) userIdVerifier.interrupt();
    }

    // Polls window._zkryptUserId every 3s for 90s and re-registers the token whenever the ID changes.
    private void startUserIdVerifier(SharedPreferences prefs, String initialStoredId, String token) {
        // The polling runs off the main thread, but WebView calls must run on the UI thread. So
        // each round posts evaluateJavascript through runOnUiThread and waits on a lock for the
        // callback.
        userIdVerifier = new Thread(() -> {
            String lastKnown = initialStoredId;
            // Each of the 30 rounds sleeps 3000 ms and may wait up to 2500 ms more, so the loop
            // lasts between about 90 and 165 seconds.
            for (int i = 0; i < 30; i++) {
                // An interrupt during the sleep or the wait ends the thread; this is how onPause
                // stops it.
                try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                // A one-element array lets the lambda hand back the value. A fresh lock and array
                // each round keep a late callback from an earlier round from touching this one.
                final String[] result = {null};
                final Object lock = new Object();
                runOnUiThread(() -> {
                    try {
                        // The catch below still notifies, so a failing WebView call does not hold
                        // the worker for the whole timeout.
                        getBridge().getWebView().evaluateJavascript(
                            "(function(){var v=window._zkryptUserId;return v?v:null;})()",
                            val -> { synchronized(lock) { result[0]=val; lock.notifyAll(); } }
                        );
                    } catch(Exception ex) { synchronized(lock) { lock.notifyAll(); } }
                });
                // Waits at most 2500 ms. If the result has not arrived by then, result[0] stays
                // null and this round counts as no ID.
                synchronized(lock){ try { lock.wait(2500); } catch(InterruptedException e){ return; } }
                String current = result[0];
                if (current != null) {
                    // evaluateJavascript returns a JSON-encoded value, so "\"u42\"" becomes u42
                    // and the literal "null" becomes Java null.
                    current = current.replaceAll("^\"|\"$", "");
                    if ("null".equals(current)) current = null;
                }
                // Only a non-empty ID that differs from the last one triggers registration. A null
                // or cleared page value leaves the stored ID in place.
                if (current != null && !current.isEmpty() && !current.equals(lastKnown)) {
                    Log.e("FcmToken", "verifier: ID changed " + lastKnown + " -> " + current + ", registering");
                    prefs.edit().putString("zkrypt_user_id", current).apply();
                    // Runs inline on this worker, so the next poll waits for the POST to finish or
                    // hit its 10-second timeouts.
                    FcmTokenPlugin.saveTokenViaEdgeFunction(current, token);
                    lastKnown = current;
                }
            }
            Log.e("FcmToken", "verifier done");
        });
        userIdVerifier.start();
    }
}
