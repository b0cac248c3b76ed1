/*
 * Exposes a Capacitor plugin that lets the web layer run a biometric check or ask whether one is
 * possible. authenticate rejects at once below Android P, or when BiometricManager reports weak
 * biometrics as unavailable. Otherwise it builds a BiometricPrompt on the UI thread and settles
 * the call later from the prompt's callbacks. checkBiometry runs the same availability query but
 * resolves with a boolean instead of rejecting.
 */
package com.tornelix.zkrypt;

import android.os.Build;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BiometricPlugin")
public class BiometricPlugin extends Plugin {

    @PluginMethod
    public void authenticate(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            call.reject("Biometrics not supported on this OS version");
            return;
        }

        // Queries the same BIOMETRIC_WEAK class the prompt allows below, so a passing check means
        // the prompt can be shown. Any other result, such as no hardware or nothing enrolled,
        // rejects here.
        int canAuth = BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject("Biometry not available");
            return;
        }

        String reason = call.getString("reason", "Unlock ZKRYPT");
        String cancelTitle = call.getString("cancelTitle", "Use PIN");

        // BiometricPrompt has to be created and shown on the main thread. The call stays pending
        // after this method returns until one of the callbacks settles it.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    call.resolve();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Also fires when the user taps the negative "Use PIN" button or dismisses the
                    // prompt, so the web side must read the numeric code after "auth_error:" to
                    // tell a choice from a failure.
                    call.reject("auth_error:" + errorCode, errString.toString());
                }

                @Override
                public void onAuthenticationFailed() {
                    // Don't reject — user can retry
                }
            };

            BiometricPrompt prompt = new BiometricPrompt(
                    getActivity(),
                    ContextCompat.getMainExecutor(getContext()),
                    callback
            );

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("ZKRYPT")
                    .setSubtitle(reason)
                    .setNegativeButtonText(cancelTitle)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .build();

            prompt.authenticate(promptInfo);
        });
    }

    @PluginMethod
    public void checkBiometry(PluginCall call) {
        int canAuth = BiometricManager.from(getContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        JSObject result = new JSObject();
        // Only BIOMETRIC_SUCCESS maps to true. Every other status code becomes false, without
        // saying why.
        result.put("isAvailable", canAuth == BiometricManager.BIOMETRIC_SUCCESS);
        call.resolve(result);
    }
}
