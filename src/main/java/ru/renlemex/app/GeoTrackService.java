/*
 * Records location fixes while running in the foreground and sends them to the server in batches.
 * Each fix arrives on the main looper and is appended as JSON to the queue in the geotrack
 * preferences, then an upload is scheduled on one background thread. The upload posts every parked
 * session first, then the live queue, and removes only what got a 2xx answer. The static helpers
 * lock on the class, so the service thread, the upload thread and callers of parkSession and
 * discardSession edit the store one at a time. onStartCommand reads the settings and registers for
 * fixes.
 */
package ru.renlemex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that takes a location every interval_sec seconds, queues it as a point and
 * posts the queue to ingest_url with the token; points leave the queue only on a 2xx answer.
 * Parked sessions are posted the same way with their own token, url and shift.
 */
public class GeoTrackService extends Service implements LocationListener {

    /**
     * Set true once the service is in the foreground and false in onDestroy; volatile so a read
     * from another thread sees the latest value.
     */
    static volatile boolean running;
    private static final String PREFS = "geotrack";
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_PARKED = "parked";
    /**
     * Only a prefix: the priority number is appended, so each priority gets its own channel, since
     * Android keeps the importance a channel was created with.
     */
    private static final String CHANNEL_ID = "renlemex_track_";
    private static final int NOTIFICATION_ID = 4112;
    private static final String TAG = "GeoTrack";

    /**
     * One thread runs uploads one after another and off the main thread, where Android does not
     * allow network calls.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();

    /** The app's one preferences file. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean hasFineLocation(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Moves the queue aside with its token, ingest_url and shift_id; false when not saved. */
    static synchronized boolean parkSession(Context ctx) {
        SharedPreferences p = prefs(ctx);
        try {
            JSONArray queue = read(ctx, KEY_QUEUE);
            // An empty queue has nothing to keep, which counts as saved.
            if (queue.length() == 0) return true;
            JSONArray parked = read(ctx, KEY_PARKED).put(new JSONObject()
                    .put("token", p.getString("token", null))
                    .put("ingest_url", p.getString("ingest_url", null))
                    .put("shift_id", p.getInt("shift_id", 0))
                    .put("points", queue));
            // commit writes at once and returns false on failure; the parked list grows and the
            // queue goes in one edit, so the points move in a single write.
            return p.edit().putString(KEY_PARKED, parked.toString()).remove(KEY_QUEUE).commit();
        } catch (JSONException ex) {
            return false;
        }
    }

    static synchronized void discardSession(Context ctx) {
        // Only the live queue goes; parked sessions stay for the next upload.
        prefs(ctx).edit().remove(KEY_QUEUE).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start applies the new settings.
        SharedPreferences p = prefs(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification(p), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification(p));
        }
        running = true;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Clears any earlier request before the interval from the new settings is registered.
        lm.removeUpdates(this);
        // Seconds become milliseconds, so the default 300 gives 300000; minimum distance 0 means
        // fixes come on time alone; callbacks run on the main looper.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                p.getInt("interval_sec", 300) * 1000L, 0, this, Looper.getMainLooper());
        // Sends whatever is already queued or parked without waiting for the first fix.
        uploads.execute(this::upload);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private Notification notification(SharedPreferences p) {
        // PRIORITY_MIN..MAX are -2..2; an unknown value is high.
        int priority = Arrays.asList("min", "low", "default", "high", "max")
                .indexOf(p.getString("priority", "high")) - 2;
        // For example, "low" is index 1 and gives -1; an unknown string has index -1 and gives -3,
        // which is below PRIORITY_MIN and becomes PRIORITY_HIGH.
        if (priority < NotificationCompat.PRIORITY_MIN) priority = NotificationCompat.PRIORITY_HIGH;
        String channel = CHANNEL_ID + priority;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and each one is created only the first time its
        // priority is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel) == null) {
            // A channel's importance is the priority plus 3: PRIORITY_LOW (-1) is IMPORTANCE_LOW (2).
            nm.createNotificationChannel(new NotificationChannel(channel, "Трекинг смены", priority + 3));
        }
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_track)
                .setContentTitle(p.getString("title", "ГеоТабель"))
                .setContentText(p.getString("text", ""))
                .setPriority(priority)
                .build();
    }

    @Override
    public void onLocationChanged(Location loc) {
        try {
            // A point in the queue holds lat, lon, accuracy in metres and time in epoch
            // milliseconds.
            append(this, new JSONObject()
                    .put("lat", loc.getLatitude())
                    .put("lon", loc.getLongitude())
                    .put("accuracy", loc.getAccuracy())
                    .put("time", loc.getTime()));
        } catch (JSONException ex) {
            // put rejects NaN or infinite numbers with a JSONException; such a fix is dropped and
            // no upload is scheduled.
            Log.w(TAG, "bad fix: " + ex);
            return;
        }
        uploads.execute(this::upload);
    }

    /** Parked sessions, then the queue; what the server took leaves the store. */
    private void upload() {
        try {
            // The loop works on a snapshot; remove reads the store again, so sessions parked while
            // this loop runs are kept.
            JSONArray parked = read(this, KEY_PARKED);
            for (int i = 0; i < parked.length(); i++) {
                JSONObject s = parked.getJSONObject(i);
                if (post(s.getString("ingest_url"), s.getString("token"), s.getInt("shift_id"),
                        s.getJSONArray("points"))) remove(this, KEY_PARKED, s);
            }
            SharedPreferences p = prefs(this);
            JSONArray queue = read(this, KEY_QUEUE);
            if (queue.length() > 0 && post(p.getString("ingest_url", null), p.getString("token", null),
                    p.getInt("shift_id", 0), queue)) {
                // Removing the sent points one at a time, rather than clearing the key, keeps the
                // fixes appended while the post was under way.
                for (int i = 0; i < queue.length(); i++) remove(this, KEY_QUEUE, queue.get(i));
            }
        } catch (JSONException ex) {
            // A corrupt stored entry stops this upload; whatever was removed before it stays
            // removed.
            Log.w(TAG, "upload: " + ex);
        }
    }

    private static boolean post(String ingestUrl, String token, int shiftId, JSONArray points) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(ingestUrl).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = con.getOutputStream()) {
                out.write(new JSONObject().put("shift_id", shiftId).put("points", points)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any 2xx code counts, for example 204 / 100 == 2; other codes and any exception,
            // including a null URL, give false and the points stay.
            return con.getResponseCode() / 100 == 2;
        } catch (Exception ex) {
            Log.w(TAG, "post: " + ex);
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static synchronized JSONArray read(Context ctx, String key) throws JSONException {
        // A missing key reads as an empty array.
        return new JSONArray(prefs(ctx).getString(key, "[]"));
    }

    private static synchronized void append(Context ctx, JSONObject point) throws JSONException {
        // Reading, adding and writing happen under the class lock, so an append and a removal
        // cannot overwrite each other.
        prefs(ctx).edit().putString(KEY_QUEUE, read(ctx, KEY_QUEUE).put(point).toString()).commit();
    }

    /** Drops one entry equal to item from the stored array. */
    private static synchronized void remove(Context ctx, String key, Object item) throws JSONException {
        JSONArray all = read(ctx, key);
        for (int i = 0; i < all.length(); i++) {
            // Entries are compared by their JSON text because JSONObject has no value equality;
            // only the first match is dropped, so one sent point removes one stored copy.
            if (all.get(i).toString().equals(item.toString())) {
                all.remove(i);
                break;
            }
        }
        prefs(ctx).edit().putString(key, all.toString()).commit();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // shutdown lets queued uploads finish but takes no new ones.
        uploads.shutdown();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
