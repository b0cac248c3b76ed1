/*
 * Lets the web layer save a JSON text through the system file picker. saveAs opens
 * ACTION_CREATE_DOCUMENT with a suggested name and hands the same PluginCall to Capacitor, which
 * passes it back to handleSaveResult once the picker closes. That callback reads "content" from
 * the original call's options, writes it to the chosen URI and resolves with the URI string.
 */
package com.tornelix.zkrypt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void saveAs(PluginCall call) {
        String filename = call.getString("filename", "backup.json");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        // The string must match the name of the @ActivityCallback method. Capacitor keeps the call
        // until the picker returns.
        startActivityForResult(call, intent, "handleSaveResult");
    }

    @ActivityCallback
    private void handleSaveResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to settle, so it returns silently.
        if (call == null) return;

        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            // RESULT_OK without a URI rejects with "No file selected". Any other result code
            // rejects with "cancelled".
            call.reject(result.getResultCode() == Activity.RESULT_OK ? "No file selected" : "cancelled");
            return;
        }

        Uri uri = result.getData().getData();
        // Reads the option passed to saveAs. A missing "content" writes an empty file.
        String content = call.getString("content", "");

        try {
            try (ParcelFileDescriptor pfd = getContext().getContentResolver()
                .openFileDescriptor(uri, "w")) {
                // If the resolver returns no descriptor, nothing is written, yet the call still
                // resolves with the URI below.
                if (pfd != null) {
                    try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                        fos.write(content.getBytes("UTF-8"));
                    }
                }
            }
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            call.resolve(ret);
        } catch (IOException e) {
            // Also catches FileNotFoundException from openFileDescriptor, since it is an
            // IOException.
            call.reject("Write failed: " + e.getMessage());
        }
    }
}
