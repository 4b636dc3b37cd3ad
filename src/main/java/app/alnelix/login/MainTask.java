/*
 * Carries out a MainActivity job chosen by kind. Kind 0 asks AppUtils for the latest update and,
 * when one comes back, posts a DialogTask of kind 1 to the UI thread to offer it. Every other kind
 * only calls refresh().
 */
package app.alnelix.login;

import app.alnelix.wb.MainActivity;

/** Work posted for MainActivity, chosen by kind: 0 looks for an app update, the others call refresh(). */
public final class MainTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public MainTask(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                    Object tag = MainActivity.tag;
                    UpdateInfo u = null;
                    // Any exception from the fetch is swallowed and treated the same as no update.
                    try { u = AppUtils.fetchLatestUpdate(); } catch (Exception eIgn) { /* no update offered */ }
                    if (u != null) activity.runOnUiThread(new DialogTask(activity, u, 1));
                    return;
                }
            case 1: {
                    Object tag = MainActivity.tag;
                    activity.refresh();
                    return;
                }
            default: {
                    Object tag = MainActivity.tag;
                    activity.refresh();
                    return;
                }
        }
    }
}
