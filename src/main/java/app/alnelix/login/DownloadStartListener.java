package app.alnelix.login;

import android.webkit.DownloadListener;

import app.alnelix.wb.MainActivity;

/** Ignores downloads started by the web view. */
public final class DownloadStartListener implements DownloadListener {
    /**
     * The body is empty, so downloads the page starts are dropped silently.
     */
    @Override
    public final void onDownloadStart(String url, String ua, String cd, String mime, long len) {
        Object tag = MainActivity.tag;
    }
}
