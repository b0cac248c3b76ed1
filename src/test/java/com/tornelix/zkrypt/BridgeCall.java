package com.tornelix.zkrypt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Calls a plug-in as the web page does: a message to the bridge's JavaScript interface, answered in the web view. */
final class BridgeCall {
    private BridgeCall() {}

    static String post(MainActivity activity, String pluginId, String method, JSONObject options) throws JSONException {
        String callbackId = "cb" + System.nanoTime();
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    /** The answer the bridge sends the page for that call: {success, data} or {success, error}. */
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        waitFor(() -> webView.getLastEvaluatedJavascript() != null && webView.getLastEvaluatedJavascript().contains(callbackId));
        String js = webView.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Runs the main looper's tasks one at a time, for up to about 4 s, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static JSONObject call(MainActivity activity, String pluginId, String method, JSONObject options) throws Exception {
        return answer(activity, post(activity, pluginId, method, options));
    }
}
