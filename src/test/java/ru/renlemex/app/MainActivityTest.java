/*
 * Launches MainActivity the way the launcher or a notification does and checks what the WebView
 * loads, what the activity registers and asks for, and how a download is handed to the system.
 * Intents with a path or link outside the cabinet panel must leave the page as it was.
 */
package ru.renlemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String loaded(MainActivity app) {
        // Robolectric records the last URL the WebView was told to load; nothing is fetched.
        return shadowOf(app.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static void deliver(ActivityController<MainActivity> controller, Intent intent) {
        controller.newIntent(intent);
        // Idling runs whatever the activity posted while handling the intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchBuildsBridgeOpensCabinetSchedulesJobAndAsksOnce() throws Exception {
        MainActivity app = Host.start(Host.launcherIntent()).get();
        assertNotNull(app.getBridge().getPlugin("GeoTrack"));
        assertNotNull(app.getBridge().getPlugin("AppFiles"));
        assertEquals("https://cabinet.example/panel/", loaded(app));
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);

        // A second launch keeps exactly one pending job, NotifyJob's, and does not ask for the
        // notification permission again.
        MainActivity again = Host.start(Host.launcherIntent()).get();
        assertEquals(1, again.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertEquals(NotifyJob.JOB_ID, again.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void notificationTapOpensPanelPathOnly() throws Exception {
        // The extra holds a path, which is appended to the cabinet origin.
        Intent tap = Host.launcherIntent().putExtra(MainActivity.EXTRA_OPEN_PATH, "/panel/tasks/7");
        ActivityController<MainActivity> controller = Host.start(tap);
        assertEquals("https://cabinet.example/panel/tasks/7", loaded(controller.get()));

        deliver(controller, new Intent().putExtra(MainActivity.EXTRA_OPEN_PATH, "/panel/chat"));
        assertEquals("https://cabinet.example/panel/chat", loaded(controller.get()));
        // /admin lies outside /panel/, so it is ignored and the chat page stays.
        deliver(controller, new Intent().putExtra(MainActivity.EXTRA_OPEN_PATH, "/admin"));
        assertEquals("https://cabinet.example/panel/chat", loaded(controller.get()));
    }

    @Test
    public void appLinkOpensCabinetOnly() throws Exception {
        ActivityController<MainActivity> controller = Host.start(Host.launcherIntent());
        deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse("https://cabinet.example/panel/shift/3")));
        assertEquals("https://cabinet.example/panel/shift/3", loaded(controller.get()));
        // A link to another host is ignored.
        deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/panel/x")));
        assertEquals("https://cabinet.example/panel/shift/3", loaded(controller.get()));
    }

    @Test
    public void downloadGoesToDownloadManagerWithCookieAndAgent() throws Exception {
        MainActivity app = Host.start(Host.launcherIntent()).get();
        // The session cookie that the download must carry.
        CookieManager.getInstance().setCookie("https://cabinet.example/panel/", "session=abc");
        String url = "https://cabinet.example/panel/files/report.pdf";
        shadowOf(app.getBridge().getWebView()).getDownloadListener()
                .onDownloadStart(url, "TestAgent", null, "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest request = shadowOf(
                shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals(url, request.getUri().toString());
        // The Cookie header comes from CookieManager for the url, and User-Agent from the value
        // the WebView passed.
        assertEquals("[Pair{Cookie session=abc}, Pair{User-Agent TestAgent}]",
                request.getRequestHeaders().toString());
        // No name is passed, so it is guessed from the URL.
        assertEquals("report.pdf", request.getDestination().getLastPathSegment());

        shadowOf(app.getBridge().getWebView()).getDownloadListener()
                .onDownloadStart("blob:https://cabinet.example/1", "TestAgent", null, "text/csv", 10);
        assertEquals("Обновите страницу и повторите выгрузку", ShadowToast.getTextOfLatestToast());
    }
}
