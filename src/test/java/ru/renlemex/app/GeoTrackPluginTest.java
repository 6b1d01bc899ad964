/*
 * Drives the GeoTrack plugin through the Capacitor bridge in Robolectric and checks its effects on
 * Android: the permissions it asks for, the battery-optimization prompt, the foreground service
 * and its notification, and the points that reach the cabinet stub. The stub server runs once for
 * the whole class, and each test launches MainActivity again with notifications already allowed.
 * Tests start the service by hand from the intent the plugin recorded, feed GPS fixes through the
 * shadow LocationManager and poll the server until the points arrive.
 */
package ru.renlemex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The GeoTrack jobs, called through the bridge as the cabinet page calls them. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackPluginTest {
    private MainActivity app;

    @BeforeClass
    public static void startCabinet() throws Exception {
        Cabinet.start();
    }

    @AfterClass
    public static void stopCabinet() throws Exception {
        Cabinet.stop();
    }

    @Before
    public void launch() throws Exception {
        // Notifications allowed already, so the launch leaves no permission request open.
        shadowOf(Host.application()).grantPermissions(POST_NOTIFICATIONS);
        app = Host.start(Host.launcherIntent()).get();
    }

    private JSONObject call(String method, String options) throws Exception {
        return Host.call(app, "GeoTrack", method, options);
    }

    private JSONObject start(String token, int shiftId) throws Exception {
        // The options are built as a JSON string; the ingest URL points at the stub's track
        // endpoint, and intervalSec 60 should become a 60000 ms location request.
        return call("start", "{\"token\":\"" + token + "\",\"ingestUrl\":\"" + Cabinet.API + "track\",\"shiftId\":"
                + shiftId + ",\"intervalSec\":60,\"title\":\"Смена\",\"text\":\"Идёт запись\"}").getJSONObject("data");
    }

    /** Runs the service that the plugin asked for, as the system does. */
    private ServiceController<GeoTrackService> runService() {
        // Robolectric only records startService, so the service is built from the recorded intent
        // and given one start command, which puts it in the foreground and registers it for fixes.
        return Robolectric.buildService(GeoTrackService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void fix(double lat, boolean refused) throws Exception {
        // With refused true the stub is in maintenance, so the upload for this fix is not accepted
        // and the point stays stored.
        Cabinet.call("POST", "maintenance?on=" + refused, null, null);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Delivers the fix on the main looper, where the service listens; the sleep gives the
        // upload thread time to post.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
    }

    /** The latitude of the first point that reached the cabinet under the token and shift. */
    private static double arrived(String token, int shiftId) throws Exception {
        return Host.await(() -> {
            // Returns null until a point is there, which keeps Host.await polling.
            JSONArray points = new JSONArray(Cabinet.call("GET", "track?token=" + token + "&shift=" + shiftId, null, null));
            return points.length() > 0 ? points.getJSONObject(0).getDouble("lat") : null;
        });
    }

    @Test
    public void startTracksToCabinetAndAsksBatteryOnce() throws Exception {
        shadowOf(Host.application()).grantPermissions(ACCESS_FINE_LOCATION);
        JSONObject status = start("t1", 1);
        assertEquals("granted", status.getString("permission"));
        // The first start finds the app still under battery optimization and opens the request to
        // exempt it.
        assertEquals(true, status.getBoolean("batteryOptimized"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).clearNextStartedActivities();

        ServiceController<GeoTrackService> service = runService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Смена", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Идёт запись", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(60000, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        fix(59.9, false);
        assertEquals(59.9, arrived("t1", 1), 0);
        // A second start on the running service reports running and does not ask for the battery
        // exemption again.
        assertEquals(true, start("t1", 1).getBoolean("running"));
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    @Test
    public void startWithoutTokenOrLocation() throws Exception {
        assertEquals("token and ingestUrl are required",
                call("start", "{\"token\":\"t\"}").getJSONObject("error").getString("message"));
        // send, not call: the answer waits on the permission dialog, so it is read only after the
        // result is given.
        Host.send(app, "GeoTrack", "start", "{\"token\":\"t2\",\"ingestUrl\":\"" + Cabinet.API + "track\"}");
        ShadowActivity.PermissionsRequest asked = Host.await(() -> shadowOf(app).getLastRequestedPermission());
        // Sorted so the check does not depend on the order of the request.
        Arrays.sort(asked.requestedPermissions);
        assertEquals("[" + ACCESS_COARSE_LOCATION + ", " + ACCESS_FINE_LOCATION + ", " + POST_NOTIFICATIONS + "]",
                Arrays.toString(asked.requestedPermissions));
        // -1 is PERMISSION_DENIED, one for each of the three permissions.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1, -1});
        assertEquals("denied", Host.answer(app).getJSONObject("data").getString("permission"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void queuedPointsAreParkedOnShiftSwitchOrKeepPendingElseDiscarded() throws Exception {
        shadowOf(Host.application()).grantPermissions(ACCESS_FINE_LOCATION);
        start("t3", 31);
        ServiceController<GeoTrackService> service = runService();
        fix(1, true);
        // Switching to shift 32 while point 1 is unsent parks it under t3 and shift 31.
        start("t4", 32);
        // A second start command makes the running service use the new token and shift.
        service.startCommand(0, 2);
        fix(2, true);
        // A plain stop discards the queued point 2.
        call("stop", "{}");
        assertEquals(GeoTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(false, call("status", "{}").getJSONObject("data").getBoolean("running"));

        start("t4", 32);
        service = runService();
        fix(3, true);
        // keepPending keeps point 3 under t4 and shift 32 for a later upload.
        call("stop", "{\"keepPending\":true}");
        service.destroy();
        Cabinet.call("POST", "maintenance?on=false", null, null);
        // With the server accepting again, the first upload of the new service sends both kept
        // sessions; 3.0 arriving first under t4 shows that point 2 was discarded.
        start("t5", 5);
        service = runService();
        assertEquals(1.0, arrived("t3", 31), 0);
        assertEquals(3.0, arrived("t4", 32), 0);
        service.destroy();
    }

    @Test
    public void statusReportsPermissionAndBattery() throws Exception {
        // Nothing granted and nothing asked yet reads as prompt.
        assertEquals("prompt", call("status", "{}").getJSONObject("data").getString("permission"));
        shadowOf(Host.application()).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        JSONObject data = call("status", "{}").getJSONObject("data");
        // Coarse location alone counts as denied, since tracking asks for fine location.
        assertEquals("denied", data.getString("permission"));
        // An app exempt from battery optimization reads as batteryOptimized false.
        assertEquals(false, data.getBoolean("batteryOptimized"));
    }

    @Test
    public void openBatterySettingsOrAppDetails() throws Exception {
        call("openBatterySettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // With checkActivities on, startActivity fails for intents nothing resolves; only the
        // app-details intent gets a resolver, so the plugin falls back to it.
        shadowOf(Host.application()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        call("openBatterySettings", "{}");
        assertEquals(details.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }
}
