/*
 * Bridges the web layer to a foreground location-tracking service, letting it start, stop and
 * query that service. start stores the session settings in the service's shared preferences, then
 * either launches the service at once when fine location is already granted or requests
 * permissions and launches from afterPermission. stop either parks or discards the queued points
 * before stopping the service. start, afterPermission, stop and status answer with the object
 * built by status(), which reports the running flag, permission state and battery-optimization
 * state. Each launch also asks to be exempted from battery optimization, at most once.
 */
package ru.renlemex.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "GeoTrack",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class GeoTrackPlugin extends Plugin {
    // Preference flag that limits the battery-optimization exemption prompt to a single showing,
    // even when the user dismisses it.
    private static final String KEY_BG_ASKED = "background_asked";

    @PluginMethod
    public void start(final PluginCall call) {
        final String token = call.getString("token");
        final String ingestUrl = call.getString("ingestUrl");
        if (token == null || ingestUrl == null) {
            call.reject("token and ingestUrl are required");
            return;
        }
        Context ctx = getContext();
        // A missing shiftId reads as 0, so it compares equal to a shift_id that was never stored,
        // which also reads as 0.
        int shiftId = call.getInt("shiftId", 0);
        String storedToken = GeoTrackService.prefs(ctx).getString("token", null);
        int storedShiftId = GeoTrackService.prefs(ctx).getInt("shift_id", 0);
        // Switching to another shift: keep the previous session's queued points first.
        if (storedToken != null && storedShiftId != shiftId && !GeoTrackService.parkSession(ctx)) {
            // Rejecting before the edit below leaves the old token and shift in the preferences,
            // so the previous session stays intact.
            call.reject("queued points could not be saved");
            return;
        }
        // Defaults are a 300 second interval and "high" priority. apply() writes to disk
        // asynchronously but updates the in-memory preferences at once, so the service started
        // just after this reads the new values.
        GeoTrackService.prefs(ctx).edit()
            .putString("token", token)
            .putString("ingest_url", ingestUrl)
            .putInt("interval_sec", call.getInt("intervalSec", 300))
            .putInt("shift_id", shiftId)
            .putString("title", call.getString("title", "ГеоТабель"))
            .putString("text", call.getString("text", ""))
            .putString("priority", call.getString("priority", "high"))
            .apply();

        if (GeoTrackService.hasFineLocation(getContext())) {
            launchService();
            call.resolve(status());
            return;
        }
        // Notifications only need a runtime grant from Android 13 (TIRAMISU) on, so older systems
        // are asked for location alone.
        String[] aliases = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[] { "location", "notifications" }
            : new String[] { "location" };
        requestPermissionForAliases(aliases, call, "afterPermission");
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // The call resolves even when fine location was refused. The service then stays stopped,
        // and the caller reads the outcome from the permission field.
        if (GeoTrackService.hasFineLocation(getContext())) launchService();
        call.resolve(status());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // keepPending defaults to false, so a plain stop discards the queued points.
        if (Boolean.TRUE.equals(call.getBoolean("keepPending", false))) {
            if (!GeoTrackService.parkSession(ctx)) {
                call.reject("queued points could not be saved");
                return;
            }
        } else {
            GeoTrackService.discardSession(ctx);
        }
        ctx.stopService(new Intent(ctx, GeoTrackService.class));
        call.resolve(status());
    }

    @PluginMethod
    public void status(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context ctx = getContext();
        try {
            ctx.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Used when no activity handles the battery-optimization list screen. It opens this
            // app's details page instead.
            ctx.startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    private void launchService() {
        Context ctx = getContext();
        ContextCompat.startForegroundService(ctx, new Intent(ctx, GeoTrackService.class));
        askBackgroundOnce(ctx);
    }

    private void askBackgroundOnce(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Nothing is recorded when the app is already exempt or PowerManager is unavailable, so
        // the prompt can still appear on a later launch.
        if (pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return;
        if (GeoTrackService.prefs(ctx).getBoolean(KEY_BG_ASKED, false)) return;
        // The flag is written before the prompt opens, so a device without the request screen
        // still counts as asked.
        GeoTrackService.prefs(ctx).edit().putBoolean(KEY_BG_ASKED, true).apply();
        try {
            ctx.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {}
    }

    private JSObject status() {
        Context ctx = getContext();
        JSObject obj = new JSObject();
        obj.put("running", GeoTrackService.running);
        // "granted" requires fine location. Otherwise the value is "denied" if the location alias
        // is denied, and "prompt" if it is not.
        String location = GeoTrackService.hasFineLocation(ctx)
            ? "granted"
            : getPermissionState("location") == PermissionState.DENIED ? "denied" : "prompt";
        // Example: coarse granted and fine not, with the alias still askable, gives location
        // "prompt", which the else branch reports as "denied".
        if ("granted".equals(location)) {
            obj.put("permission", "granted");
        } else {
            // Only coarse location granted counts as denied.
            obj.put("permission", ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ? "denied"
                : location);
        }
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A true value means the app is still subject to battery optimization. A null PowerManager
        // yields false.
        obj.put("batteryOptimized", pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        return obj;
    }
}
