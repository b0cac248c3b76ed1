package com.tornelix.zkrypt;

import android.os.Build;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.e_2;
import androidx.core.content.a_2;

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

        // 255 = BIOMETRIC_WEAK authenticators; 0 = BIOMETRIC_SUCCESS
        int canAuth = e_2.g(getContext()).a(255);
        if (canAuth != 0) {
            call.reject("Biometry not available");
            return;
        }

        String reason = call.getString("reason", "Unlock ZKRYPT");
        String cancelTitle = call.getString("cancelTitle", "Use PIN");

        getActivity().runOnUiThread(() -> {
            BiometricPrompt.a_2 callback = new BiometricPrompt.a_2() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.b_2 result) {
                    call.resolve();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    call.reject("auth_error:" + errorCode, errString.toString());
                }

                @Override
                public void onAuthenticationFailed() {
                    // Don't reject — user can retry
                }
            };

            BiometricPrompt prompt = new BiometricPrompt(
                    getActivity(),
                    a_2.h(getContext()),
                    callback
            );

            BiometricPrompt.d_2 promptInfo = new BiometricPrompt.d_2.a_2()
                    .e("ZKRYPT")
                    .d(reason)
                    .c(cancelTitle)
                    .b(255)
                    .a();

            prompt.a(promptInfo);
        });
    }

    @PluginMethod
    public void checkBiometry(PluginCall call) {
        int canAuth = e_2.g(getContext()).a(255);
        JSObject result = new JSObject();
        result.put("isAvailable", canAuth == 0);
        call.resolve(result);
    }
}
