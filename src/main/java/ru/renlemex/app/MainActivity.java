package ru.renlemex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;

public class MainActivity extends BridgeActivity {

    /** Путь в кабинете, который открыть по тапу на уведомление. */
    static final String EXTRA_OPEN_PATH = "open_path";
    private static final String KEY_NOTIFY_ASKED = "notify_permission_asked";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, since the bridge is built there and
        // only picks up plugins already registered.
        registerPlugin(GeoTrackPlugin.class);
        registerPlugin(AppFilesPlugin.class);
        super.onCreate(savedInstanceState);
        // These helpers all call getBridge().getWebView(), so they must run after super.onCreate
        // has created the bridge.
        fixKeyboardBeforeAndroid15();
        skipCookieBanner();
        handleDownloads();
        // Фоновые события в шторке. Job переживает перезагрузку.
        NotifyJob.schedule(this);
        askNotificationsOnce();
        // Холодный старт по тапу на уведомление или по ссылке.
        openFromNotification(getIntent());
        openAppLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromNotification(intent);
        openAppLink(intent);
    }

    /** Ссылку https://cabinet.example/panel/... открываем прямо в WebView. */
    private void openAppLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null || !"https".equals(uri.getScheme())
                || !"cabinet.example".equals(uri.getHost())) return;
        String path = uri.getPath();
        if (path == null || !path.startsWith("/panel/")) return;
        // Погасить ссылку: повторная доставка интента не должна грузить её заново.
        intent.setData(null);
        String url = uri.toString();
        // Posted to the WebView's queue so the load runs after the bridge's own startup load
        // instead of being replaced by it.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Сохранить cookie сессии на диск при уходе из активити.
        CookieManager.getInstance().flush();
    }

    /** Отмечаем согласие на cookie ещё до загрузки страницы, чтобы баннер
     *  согласия в WebView не показывался. */
    private void skipCookieBanner() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(),
                "try{if(!localStorage.getItem('cookie_ok'))"
                        + "localStorage.setItem('cookie_ok','essential')}catch(e){}",
                Collections.singleton("https://cabinet.example"));
    }

    /** Загрузки из WebView передаём в FileDownloads. */
    private void handleDownloads() {
        getBridge().getWebView().setDownloadListener((url, ua, cd, mime, length) -> {
            // Only http and https URLs are handed on; blob: and data: downloads fall through to
            // the hint toast.
            if (url != null && url.startsWith("http")) {
                FileDownloads.start(this, url, ua, null);
                return;
            }
            // Не http-ссылку скачать нельзя — объясняем, что делать.
            Toast.makeText(this, "Обновите страницу и повторите выгрузку", Toast.LENGTH_LONG).show();
        });
    }

    /** Тап по уведомлению: грузим переданный путь в WebView. */
    private void openFromNotification(Intent intent) {
        String path = intent != null ? intent.getStringExtra(EXTRA_OPEN_PATH) : null;
        // Only cabinet paths are accepted; anything else in the extra, including the empty string
        // a notification without a url puts there, is ignored.
        if (path == null || !path.startsWith("/panel/")) return;
        // Погасить тап: иначе повторная доставка интента прыгнула бы туда ещё раз.
        intent.removeExtra(EXTRA_OPEN_PATH);
        getBridge().getWebView().post(() ->
                getBridge().getWebView().loadUrl(NotifyJob.BASE + path));
    }

    /** Запросить разрешение на уведомления только один раз. */
    private void askNotificationsOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences p = GeoTrackService.prefs(this);
        if (p.getBoolean(KEY_NOTIFY_ASKED, false)) return;
        // The flag is written before the request, so a dismissed or denied dialog is never shown
        // again by this method.
        p.edit().putBoolean(KEY_NOTIFY_ASKED, true).apply();
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 4111);
    }

    /** На Android до 15 контейнер WebView не получает паддингов, а инсеты
     *  клавиатуры, системных панелей и выреза гасятся. */
    private void fixKeyboardBeforeAndroid15() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        // The listener goes on the WebView's parent container, which is the view whose padding is
        // reset.
        View container = (View) getBridge().getWebView().getParent();
        ViewCompat.setOnApplyWindowInsetsListener(container, (view, wi) -> {
            view.setPadding(0, 0, 0, 0);
            // Returning the insets as NONE stops them from reaching children, so nothing below
            // re-applies them as padding.
            return new WindowInsetsCompat.Builder(wi)
                    .setInsets(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
                    .build();
        });
        // Сбросить паддинги сразу, не дожидаясь первого вызова листенера.
        container.setPadding(0, 0, 0, 0);
    }
}
