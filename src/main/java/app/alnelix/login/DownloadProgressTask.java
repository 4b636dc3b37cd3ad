package app.alnelix.login;

import android.widget.TextView;

/** Shows the download progress in the status text on the UI thread. */
public final class DownloadProgressTask implements Runnable {
    private final TextView statusView;
    private final int percent;
    /**
     * Holds a single progress value; the callback posts a new task for each update.
     */
    public DownloadProgressTask(TextView statusView, int percent) {
        super();
        this.statusView = statusView;
        this.percent = percent;
    }

    @Override
    public final void run() {
        statusView.setText((CharSequence) Localizer.format((String) "Downloading\u2026 %s %", percent));
    }
}
