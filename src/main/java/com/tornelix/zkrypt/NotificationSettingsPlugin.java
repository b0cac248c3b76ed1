/*
 * Offers two Capacitor methods for notification UI outside the WebView. openChannel opens the
 * system settings screen for the "zkrypt_fcm" channel that MainActivity creates. setBadge sends
 * the launcher badge count as three vendor broadcasts, each in its own try so one failure does not
 * stop the others. Both methods resolve without reporting whether any receiver acted.
 */
package com.tornelix.zkrypt;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NotificationSettings")
public class NotificationSettingsPlugin extends Plugin {

    @PluginMethod
    public void openChannel(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        // Must equal the channel ID created in MainActivity.createFcmNotificationChannel, or the
        // screen has no channel to show.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "zkrypt_fcm");
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void setBadge(PluginCall call) {
        // Defaults to 0 when the web side passes no count, which clears the badge.
        int count = call.getInt("count", 0);
        Context ctx = getContext();
        String pkg = ctx.getPackageName();
        // Builds the component name as the package root plus ".MainActivity", which matches this
        // package's MainActivity.
        String cls = pkg + ".MainActivity";

        // Badge count broadcast
        try {
            Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badge.putExtra("badge_count", count);
            badge.putExtra("badge_count_package_name", pkg);
            badge.putExtra("badge_count_class_name", cls);
            ctx.sendBroadcast(badge);
        } catch (Exception ignored) {}

        // HTC badge broadcast
        try {
            Intent htc = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            htc.putExtra("com.htc.launcher.action.COUNT", count);
            htc.putExtra("com.htc.launcher.action.PACKAGENAME", pkg);
            ctx.sendBroadcast(htc);
        } catch (Exception ignored) {}

        // Application message broadcast
        try {
            Intent miui = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            miui.putExtra("android.intent.extra.update_application_component_name", cls);
            // A zero count sends empty text instead of "0"; a count of 5 sends "5" and 0 sends "".
            miui.putExtra("android.intent.extra.update_application_message_text", count > 0 ? String.valueOf(count) : "");
            ctx.sendBroadcast(miui);
        } catch (Exception ignored) {}

        call.resolve();
    }
}
