/*
 * Runs the update check on a background thread and turns every outcome into a status string plus
 * an optional UpdateInfo. It then posts both to LoginTask via runOnUiThread, which writes them
 * into the shared holders. A null from fetchLatestUpdate means there is no newer release.
 */
package app.alnelix.login;

import android.widget.TextView;

import app.alnelix.wb.AboutActivity;
import kotlin.Pair;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/** Checks for an update off the UI thread, then hands the status text and the result to
 *  {@link LoginTask} on the UI thread. A failure shows its message instead. */
public final class UpdateCheckTask implements Runnable {
    private final TextView statusView;
    private final AboutActivity activity;
    private final BooleanRef autoClickFlag;
    private final ObjectRef updateHolder;
    private final ObjectRef installHolder;

    public UpdateCheckTask(TextView statusView, AboutActivity act, BooleanRef autoClickFlag, ObjectRef updHolder, ObjectRef updBtnHolder) {
        activity = act;
        this.statusView = statusView;
        updateHolder = updHolder;
        this.installHolder = updBtnHolder;
        this.autoClickFlag = autoClickFlag;
    }

    @Override
    public final void run() {
        Pair r;
        try {
            UpdateInfo avail = AppUtils.fetchLatestUpdate();
            UpdateInfo availOrNull = avail;
            String status = (availOrNull == null) ? ((String) Localizer.localize("You have the latest version.")) :
                ((String) Localizer.format((String) "Version %s is available.", availOrNull.version));
r = new Pair(status, avail);
        } catch (Exception e) {
            String message = e.getMessage();
// The message is localized only when it exists, otherwise "no connection" is used. The null update
// clears any earlier result from the holder.
r = new Pair((String) Localizer.format((String) "Could not check: %s", Localizer.localize(message == null ? "no connection" : message)), null);
        }Pair result = r;
// The Ref holders and the flag pass through unchanged so the UI-thread step can update them.
activity.runOnUiThread(new LoginTask(statusView, (String) result.getFirst(), updateHolder, (UpdateInfo) result.getSecond(), installHolder, autoClickFlag));
    }
}
