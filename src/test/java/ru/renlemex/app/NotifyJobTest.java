/*
 * Runs NotifyJob as the JobScheduler would and checks the notifications it posts and the
 * notify_cursor it keeps in the geotrack preferences. Each test starts its own stub server, so
 * events and sessions from one test do not reach the next. The session cookie is put into the
 * WebView's CookieManager, where the page's login would leave it.
 */
package ru.renlemex.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** NotifyJob run as the system runs it, against the cabinet stand-in (a fresh one per test). */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobTest {
    /**
     * The job shares the service's preferences file, so the cursor is read there.
     */
    private final SharedPreferences prefs = GeoTrackService.prefs(Host.application());
    private final NotificationManager notifications = Host.application().getSystemService(NotificationManager.class);

    @Before
    public void startCabinet() throws Exception {
        Cabinet.start();
        shadowOf(Host.application()).grantPermissions(POST_NOTIFICATIONS);
    }

    @After
    public void stopCabinet() throws Exception {
        Cabinet.stop();
    }

    /** Logs in as the page does, leaving the session cookie in the WebView. */
    private static void logIn() throws Exception {
        CookieManager.getInstance().setCookie(NotifyJob.BASE + "/panel/", Cabinet.call("POST", "login", null, null));
    }

    private void runJob() throws Exception {
        NotifyJob job = Robolectric.buildService(NotifyJob.class).create().get();
        // null JobParameters is enough here; the job finishes asynchronously, so the test polls
        // the shadow until jobFinished has been called.
        job.onStartJob(null);
        Host.await(() -> shadowOf(job).getIsJobFinished() ? true : null);
    }

    @Test
    public void postsNewEventsAndMovesCursor() throws Exception {
        logIn();
        Cabinet.call("POST", "events", null, "{\"id\":7,\"title\":\"Смена\",\"body\":\"Смена начнётся в 9:00\",\"url\":\"/panel/shifts/7\"}");
        runJob();
        // The notification id is 5000 plus the event id, so event 7 gives 5007.
        Notification shown = shadowOf(notifications).getNotification(5007);
        assertEquals("Смена", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Смена начнётся в 9:00", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A tap is simulated by launching the activity with the intent that the PendingIntent
        // wraps.
        MainActivity tapped = Host.start(shadowOf(shown.contentIntent).getSavedIntent()).get();
        assertEquals(NotifyJob.BASE + "/panel/shifts/7", shadowOf(tapped.getBridge().getWebView()).getLastLoadedUrl());
        // The cursor moves to the last event shown, so the next run posts nothing.
        assertEquals(7, prefs.getLong("notify_cursor", 0));

        notifications.cancelAll();
        runJob();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withoutSessionAsksNothing() throws Exception {
        // A request would get 401, which drops the cursor.
        prefs.edit().putLong("notify_cursor", 5).commit();
        runJob();
        assertEquals(5, prefs.getLong("notify_cursor", 0));
    }

    @Test
    public void closedSessionDropsCursorAndNextSessionStartsOver() throws Exception {
        logIn();
        Cabinet.call("POST", "events", null, "{\"id\":3,\"title\":\"T\",\"body\":\"B\"}");
        runJob();
        // Logging out ends the session on the server while the cookie stays in the WebView, so the
        // next request is refused.
        Cabinet.call("POST", "logout", CookieManager.getInstance().getCookie(NotifyJob.BASE + "/panel/"), null);
        runJob();
        assertFalse(prefs.contains("notify_cursor"));
        notifications.cancelAll();
        logIn();
        // With the cursor gone, event 3 is shown again under the new session.
        runJob();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void otherStatusOrBrokenBodyKeepsCursor() throws Exception {
        logIn();
        prefs.edit().putLong("notify_cursor", 2).commit();
        // Maintenance makes the server answer with another status, which must leave the cursor at
        // 2.
        Cabinet.call("POST", "maintenance?on=true", null, null);
        runJob();
        assertEquals(2, prefs.getLong("notify_cursor", 0));
        Cabinet.call("POST", "maintenance?on=false", null, null);
        // Unterminated JSON makes the body unparseable, and the cursor again stays.
        Cabinet.call("POST", "events", null, "{\"id\":4,\"title\":");
        runJob();
        assertEquals(2, prefs.getLong("notify_cursor", 0));
    }

    @Test
    public void cyrillicAcrossReadBoundaryStaysWhole() throws Exception {
        logIn();
        // 4001 one-byte characters push the Cyrillic body of event 2 past a read boundary, where a
        // two-byte character could be split; it must come out whole.
        Cabinet.call("POST", "events", null, "{\"id\":1,\"title\":\"T\",\"body\":\"" + "a".repeat(4001) + "\"}");
        Cabinet.call("POST", "events", null, "{\"id\":2,\"title\":\"T\",\"body\":\"" + "ж".repeat(200) + "\"}");
        runJob();
        assertEquals("ж".repeat(200), shadowOf(notifications).getNotification(5002)
                .extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
