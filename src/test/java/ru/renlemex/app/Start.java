/*
 * Launches the app once under Robolectric and prints three things it did: the URL its bridge's
 * WebView last loaded, each pending JobScheduler job with its period, and the first permission the
 * activity last asked for.
 */
package ru.renlemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the app from its launcher intent and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        MainActivity app = Host.start(Host.launcherIntent()).get();
        System.out.println("WebView opened: " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
        // The interval is in milliseconds and integer division truncates to whole minutes, so
        // 900000 prints 15 and 90000 prints 1.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs())
            System.out.println("Job scheduled: " + job.getService().getShortClassName() + " every "
                    + job.getIntervalMillis() / 60000 + " min");
        System.out.println("Permission asked: " + shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    }
}
