/*
 * Hands a WebView download to the system DownloadManager. It fetches the file with the page's
 * session cookie and User-Agent, keeps a notification after completion and saves the file under
 * the public Downloads folder.
 */
package ru.renlemex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

/** Загрузки из WebView: DownloadManager с cookie сессии и User-Agent WebView, в Downloads. */
final class FileDownloads {
    /**
     * No instances; the class only holds the static start method.
     */
    private FileDownloads() {}

    /** fileName null: имя угадывается по URL. */
    static void start(Context ctx, String url, String userAgent, String fileName) {
        // For example, ".../files/report.pdf" with fileName null gives "report.pdf", which is used
        // both as the title and as the saved file name.
        String name = fileName != null ? fileName : URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
