/*
 * Polls the cabinet server in the background for new events and posts each one as a tray
 * notification whose tap reopens the matching panel page. schedule registers a single persisted
 * periodic job; the system then calls onStartJob, which runs poll on a separate thread. poll sends
 * the WebView session cookie and the cursor stored in shared preferences, hands each returned
 * event to show, and then saves the server's new cursor. A 401 clears the cursor, and any other
 * failure leaves it as it was, so the next run asks for the same range again.
 */
package ru.renlemex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Серверные события в шторку.
 *
 * Периодический job опрашивает кабинет. Авторизация — по cookie сессии,
 * лежащим в CookieManager WebView: нет сессии — ничего не запрашиваем.
 */
public class NotifyJob extends JobService {

    /**
     * schedule looks for this id among pending jobs to avoid registering the job twice.
     */
    static final int JOB_ID = 4110;
    static final String BASE = "https://cabinet.example";
    private static final String CHANNEL_ID = "renlemex_events";
    private static final String KEY_CURSOR = "notify_cursor";
    /**
     * Offset for notification ids. For example, event id 123456 gives 123456 % 100000 = 23456,
     * which is posted as notification 28456 with PendingIntent request code 23456.
     */
    private static final int ID_BASE = 5000;
    private static final String TAG = "GeoNotify";

    /** Идемпотентно: раз расписание уже висит, повторно не ставим. */
    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // If a job with JOB_ID is already pending, return without calling schedule, so repeated
        // onCreate calls keep the existing job instead of replacing it.
        for (JobInfo j : js.getAllPendingJobs())
            if (j.getId() == JOB_ID) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, NotifyJob.class))
                .setPeriodic(15 * 60 * 1000L) // 15 минут
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // нужна сеть
                .setPersisted(true) // выживает ребут
                .build();
        try {
            js.schedule(job);
        } catch (RuntimeException ex) {
            // Ошибка планировщика не должна ронять приложение.
            Log.w(TAG, "schedule failed", ex);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        final Context app = getApplicationContext();
        // onStartJob is called on the main thread, so the network work runs on a new thread. The
        // finally block calls jobFinished even when poll throws; false asks for no retry of this
        // run, and the periodic schedule continues.
        new Thread(() -> {
            try {
                poll(app);
            } catch (RuntimeException ex) {
                Log.w(TAG, "poll failed", ex);
            } finally {
                jobFinished(params, false);
            }
        }).start();
        return true; // работа продолжается в отдельном потоке
    }

    /** Забрать новые события по cookie сессии WebView и показать их. */
    private static void poll(Context ctx) {
        String cookies;
        try {
            cookies = CookieManager.getInstance().getCookie(BASE + "/panel/");
        } catch (RuntimeException ex) {
            // CookieManager недоступен — тихий выход до следующего запуска.
            return;
        }
        // Without a session cookie no request is made at all.
        if (cookies == null || !cookies.contains("session=")) return;

        SharedPreferences prefs = GeoTrackService.prefs(ctx);
        // The cursor is 0 on the first run or after a 401, so the request then asks for after=0.
        long after = prefs.getLong(KEY_CURSOR, 0);
        HttpURLConnection con = null;
        try {
            URL url = new URL(BASE + "/panel/api/app/notifications?after=" + after);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("Cookie", cookies);
            int code = con.getResponseCode();
            // Removing the cursor makes the next poll with a session start again from 0.
            if (code == 401) {
                // Сессия закрылась — сбрасываем курсор.
                prefs.edit().remove(KEY_CURSOR).apply();
                return;
            }
            // Any other non-200 status returns early and leaves the cursor unchanged.
            if (code != 200) return;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is buffered before decoding as UTF-8, so multibyte characters split
            // across 4096-byte reads still decode correctly.
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            }
            JSONObject root = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            JSONArray events = root.optJSONArray("events");
            if (events != null)
                for (int i = 0; i < events.length(); i++)
                    show(ctx, events.getJSONObject(i));
            // The cursor comes from the response's "cursor" field, or stays at the old value if
            // that field is absent. It is saved only after every event has been shown, so an
            // exception during show leaves the old cursor in place.
            prefs.edit().putLong(KEY_CURSOR, root.optLong("cursor", after)).apply();
        } catch (Exception ex) {
            // Курсор не сдвинут: следующий запуск продолжит со старого.
            Log.w(TAG, "poll: " + ex);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static void show(Context ctx, JSONObject ev) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is created once, and later
        // calls find it already there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Уведомления", NotificationManager.IMPORTANCE_DEFAULT));
        }
        long id = ev.optLong("id");
        // Путь события: по нему тап открывает нужную страницу кабинета.
        Intent open = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_OPEN_PATH, ev.optString("url", ""));
        // A separate request code per event keeps FLAG_UPDATE_CURRENT from overwriting another
        // event's open_path extra.
        PendingIntent pi = PendingIntent.getActivity(ctx, (int) (id % 100000), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = ev.optString("body", "");
        try {
            NotificationManagerCompat.from(ctx).notify((int) (id % 100000) + ID_BASE,
                    new NotificationCompat.Builder(ctx, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_track)
                            .setContentTitle(ev.optString("title", "ГеоТабель"))
                            .setContentText(body)
                            // BigText: длинный текст виден целиком, а не одной обрезанной строкой.
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .build());
        } catch (SecurityException ignored) {
            // Нет разрешения на уведомления.
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a run stopped by the system is not retried; later periodic runs still
        // happen.
        return false; // не перепланировать
    }
}
