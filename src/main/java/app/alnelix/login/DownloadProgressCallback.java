/*
 * Receives download progress, possibly off the UI thread, and posts each value to the status view
 * as a DownloadProgressTask.
 */
package app.alnelix.login;

import android.widget.TextView;

import app.alnelix.wb.AboutActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Shows "Downloading… N %" as the package downloads. */
public final class DownloadProgressCallback implements Function1 {
    private final AboutActivity activity;
    private final TextView statusView;
    public DownloadProgressCallback(AboutActivity act, TextView statusView) {

        activity = act;
        this.statusView = statusView;
    }

    @Override
    public Object invoke(Object o) {
        // The value must be a boxed Integer percentage, since any other type fails the cast.
        activity.runOnUiThread(new DownloadProgressTask(statusView, ((Integer) o).intValue()));
        return Unit.INSTANCE;
    }
}
