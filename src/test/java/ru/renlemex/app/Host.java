package ru.renlemex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app the way the launcher does, in Robolectric, the app's host. */
final class Host {
    private Host() {}

    /** The manifest's MAIN/LAUNCHER intent, as the home screen sends it. */
    static Intent launcherIntent() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start(Intent intent) throws ClassNotFoundException {
        // The WebView provider is the device's part; Robolectric reports none unless told.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "137.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
