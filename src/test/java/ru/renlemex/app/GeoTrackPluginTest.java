package ru.renlemex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        app = Host.start(Host.launcherIntent()).get();
    }

    private JSONObject start(String token, int shiftId) throws Exception {
        return Host.call(app, "GeoTrack", "start", "{\"token\":\"" + token + "\",\"ingestUrl\":\"" + Cabinet.API
                + "track\",\"shiftId\":" + shiftId + ",\"intervalSec\":60,\"title\":\"Смена\",\"text\":\"Идёт запись\"}");
    }

    /** Runs the service that the plugin asked for, as the system does. */
    private ServiceController<GeoTrackService> runService() {
        return Robolectric.buildService(GeoTrackService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void fix(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(30.3);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latitudes that reached the cabinet under the token and shift, once there are count. */
    private static String arrived(String token, int shiftId, int count) throws Exception {
        return Host.await(() -> {
            JSONArray points = new JSONArray(Cabinet.call("GET", "track?token=" + token + "&shift=" + shiftId, null, null));
            double[] lats = new double[points.length()];
            for (int i = 0; i < lats.length; i++) lats[i] = points.getJSONObject(i).getDouble("lat");
            return lats.length >= count ? Arrays.toString(lats) : null;
        });
    }

    /** A fix that the cabinet refuses: it stays queued. */
    private void refusedFix(double lat) throws Exception {
        Cabinet.call("POST", "maintenance?on=true", null, null);
        fix(lat);
        Thread.sleep(500);
    }

    @Test
    public void startTracksToCabinetAndAsksBatteryOnce() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        JSONObject data = start("t1", 1).getJSONObject("data");
        assertEquals("granted", data.getString("permission"));
        assertEquals(true, data.getBoolean("batteryOptimized"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).clearNextStartedActivities();

        ServiceController<GeoTrackService> service = runService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Смена", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Идёт запись", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(60000, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        fix(59.9);
        assertEquals("[59.9]", arrived("t1", 1, 1));
        assertEquals(true, start("t1", 1).getJSONObject("data").getBoolean("running"));
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    @Test
    public void startWithoutTokenOrUrlIsRejected() throws Exception {
        JSONObject answer = Host.call(app, "GeoTrack", "start", "{\"token\":\"t\"}");
        assertEquals("token and ingestUrl are required", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void startWithoutLocationAsksAndReportsDenied() throws Exception {
        Host.send(app, "GeoTrack", "start", "{\"token\":\"t2\",\"ingestUrl\":\"" + Cabinet.API + "track\"}");
        ShadowActivity.PermissionsRequest asked = Host.await(() -> shadowOf(app).getLastRequestedPermission());
        Arrays.sort(asked.requestedPermissions);
        assertEquals("[android.permission.ACCESS_COARSE_LOCATION, android.permission.ACCESS_FINE_LOCATION, "
                + "android.permission.POST_NOTIFICATIONS]", Arrays.toString(asked.requestedPermissions));
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1, -1});
        assertEquals("denied", Host.answer(app).getJSONObject("data").getString("permission"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shiftSwitchParksRefusedPointsThatArriveLaterUnderTheirShift() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        start("t3", 31);
        ServiceController<GeoTrackService> service = runService();
        refusedFix(1);
        start("t4", 32);
        service.startCommand(0, 2);
        Cabinet.call("POST", "maintenance?on=false", null, null);
        fix(2);
        assertEquals("[1.0]", arrived("t3", 31, 1));
        assertEquals("[2.0]", arrived("t4", 32, 1));
        service.destroy();
    }

    @Test
    public void stopDiscardsOrParksQueuedPointsAndStopsService() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        start("t5", 5);
        ServiceController<GeoTrackService> service = runService();
        refusedFix(1);
        Host.call(app, "GeoTrack", "stop", "{}");
        assertEquals(GeoTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(false, Host.call(app, "GeoTrack", "status", "{}").getJSONObject("data").getBoolean("running"));

        start("t5", 5);
        service = runService();
        refusedFix(2);
        Host.call(app, "GeoTrack", "stop", "{\"keepPending\":true}");
        service.destroy();
        Cabinet.call("POST", "maintenance?on=false", null, null);
        start("t6", 6);
        service = runService();
        assertEquals("[2.0]", arrived("t5", 5, 1));
        service.destroy();
    }

    @Test
    public void statusReportsPermissionAndBattery() throws Exception {
        assertEquals("prompt", Host.call(app, "GeoTrack", "status", "{}").getJSONObject("data").getString("permission"));
        shadowOf(app.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        JSONObject data = Host.call(app, "GeoTrack", "status", "{}").getJSONObject("data");
        assertEquals("denied", data.getString("permission"));
        assertEquals(false, data.getBoolean("batteryOptimized"));
    }

    @Test
    public void openBatterySettingsFallsBackToAppDetails() throws Exception {
        shadowOf(app.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new android.content.pm.ResolveInfo());
        Host.call(app, "GeoTrack", "openBatterySettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
