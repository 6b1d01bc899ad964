package ru.renlemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app the way the launcher does, in Robolectric, the app's host. */
final class Host {
    /**
     * Counts callback ids for the whole JVM. answer matches only the latest one.
     */
    private static int calls;

    private Host() {}

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's MAIN/LAUNCHER intent, as the home screen sends it. */
    static Intent launcherIntent() {
        return application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start(Intent intent) throws ClassNotFoundException {
        // The WebView provider is the device's part; Robolectric reports none unless told.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "137.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Taken from the intent, so a notification's saved intent starts whatever activity it
        // names.
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Sends the bridge the message that the page's Capacitor JS sends for a plugin call. */
    static void send(MainActivity app, String plugin, String method, String options) {
        WebView webView = app.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
    }

    /** The bridge's answer to the last call, as it hands it to window.Capacitor.fromNative(...). */
    static JSONObject answer(MainActivity app) throws Exception {
        // The closing quote keeps id "1" from matching "12".
        String id = "\"callbackId\":\"" + calls + "\"";
        String js = await(() -> {
            String last = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            return last != null && last.contains(id) ? last : null;
        });
        // Keeps the text from the first '{' and drops the last character, the closing ')' of
        // fromNative(...).
        return new JSONObject(js.substring(js.indexOf('{'), js.length() - 1));
    }

    static JSONObject call(MainActivity app, String plugin, String method, String options) throws Exception {
        send(app, plugin, method, options);
        return answer(app);
    }

    /** Runs the main looper until the value is there (not null), for at most ten seconds. */
    static <T> T await(Callable<T> value) throws Exception {
        // 1000 rounds of 10 ms are about ten seconds, plus the time taken by each check.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) return result;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
