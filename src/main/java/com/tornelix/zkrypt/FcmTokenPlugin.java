/*
 * Keeps the device's Firebase Cloud Messaging token and the app's user ID in the "zkrypt_prefs"
 * preferences and registers the pair with a Supabase edge function. getStoredToken returns the
 * cached "fcm_token" or fetches one from FirebaseMessaging and caches it, and getToken simply
 * delegates to it. setUserId stores "zkrypt_user_id" and posts the user/token pair on a new
 * thread, fetching the token first if none is cached. MainActivity reads the same preference keys
 * and calls saveTokenViaEdgeFunction directly, so both classes share the key names and the static
 * methods.
 */
package com.tornelix.zkrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "FcmToken")
public class FcmTokenPlugin extends Plugin {

    static final String PREFS = "zkrypt_prefs";
    /**
     * Read from the JVM system property "zkrypt.sb_url" with a literal fallback.
     * saveTokenViaEdgeFunction appends "/functions/v1/send-push" to it.
     */
    static final String SB_URL = System.getProperty("zkrypt.sb_url", "https://project.example");
    /**
     * Sent twice per request, as the apikey header and as the bearer token.
     */
    static final String SB_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    // Saves the FCM token via the edge function.
    static void saveToken(String userId, String token) {
        saveTokenViaEdgeFunction(userId, token);
    }

    /**
     * Blocking network I/O, which Android forbids on the main thread, so it must run on a worker
     * thread, as setUserId and MainActivity do. It returns nothing: every exception is caught and
     * only logged, and the HTTP status is logged without being checked.
     */
    static void saveTokenViaEdgeFunction(String userId, String token) {
        try {
            // Min(20, length) keeps substring from throwing on short tokens; an 8-character token
            // is logged whole. A null token throws here and lands in the outer catch.
            Log.e("FcmToken", "saveTokenViaEdgeFunction userId=" + userId + " token=" + token.substring(0, Math.min(20, token.length())) + "...");
            URL url = new URL(SB_URL + "/functions/v1/send-push");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("apikey", SB_KEY);
            conn.setRequestProperty("Authorization", "Bearer " + SB_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Produces a body such as {"action":"register","userId":"u1","fcmToken":"..."}.
            String body = new JSONObject()
                    .put("action", "register")
                    .put("userId", userId)
                    .put("fcmToken", token)
                    .toString();
            // The inner finally disconnects even when the write or response read throws, and the
            // exception still reaches the outer catch.
            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // This call sends the request and reads the status. A 4xx or 5xx status does not
                // throw here.
                int code = conn.getResponseCode();
                Log.e("FcmToken", "saveTokenViaEdgeFunction HTTP " + code);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e("FcmToken", "saveTokenViaEdgeFunction FAILED: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getStoredToken(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A cache hit resolves without contacting Firebase. A rotated token is seen here only
        // after something overwrites "fcm_token", as MainActivity.onResume does.
        String cached = prefs.getString("fcm_token", null);
        Log.e("FcmToken", "getStoredToken cached=" + (cached != null ? "YES" : "null"));
        if (cached != null) {
            JSObject result = new JSObject();
            result.put("token", cached);
            call.resolve(result);
            return;
        }
        // The listener runs asynchronously, so the call stays pending until the Firebase task
        // completes.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String token = task.getResult();
                Log.e("FcmToken", "getStoredToken OK token=" + token.substring(0, Math.min(20, token.length())) + "...");
                prefs.edit().putString("fcm_token", token).apply();
                JSObject result = new JSObject();
                result.put("token", token);
                call.resolve(result);
            } else {
                Log.e("FcmToken", "getStoredToken FAILED: " + (task.getException() != null ? task.getException().getMessage() : "null"));
                call.reject("token unavailable");
            }
        });
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        getStoredToken(call);
    }

    @PluginMethod
    public void setUserId(PluginCall call) {
        String userId = call.getString("userId");
        Log.e("FcmToken", "setUserId called, userId=" + userId);
        // Rejects whitespace-only IDs, but the ID is stored untrimmed.
        if (userId == null || userId.trim().isEmpty()) { call.reject("empty userId"); return; }

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString("zkrypt_user_id", userId).apply();

        String cachedToken = prefs.getString("fcm_token", null);
        Log.e("FcmToken", "setUserId cachedToken=" + (cachedToken != null ? "YES" : "null"));
        if (cachedToken != null) {
            // Resolves before the upload finishes, so the web side never learns whether
            // registration succeeded.
            new Thread(() -> saveTokenViaEdgeFunction(userId, cachedToken)).start();
            call.resolve();
        } else {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult();
                    Log.e("FcmToken", "setUserId getToken OK token=" + token.substring(0, Math.min(20, token.length())) + "...");
                    prefs.edit().putString("fcm_token", token).apply();
                    new Thread(() -> saveTokenViaEdgeFunction(userId, token)).start();
                } else {
                    Log.e("FcmToken", "setUserId getToken FAILED: " + (task.getException() != null ? task.getException().getMessage() : "null"));
                }
                // Runs in both branches, so a failed token fetch still resolves. Only an empty ID
                // rejects.
                call.resolve();
            });
        }
    }
}
