package com.tornelix.zkrypt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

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
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.contains(callbackId)) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + callbackId + "; last: " + webView.getLastEvaluatedJavascript());
    }

    static JSONObject call(MainActivity activity, String pluginId, String method, JSONObject options) throws Exception {
        return answer(activity, post(activity, pluginId, method, options));
    }
}
