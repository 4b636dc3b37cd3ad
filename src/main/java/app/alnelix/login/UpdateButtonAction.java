/*
 * The shared updateHolder decides what a tap does. A check runs UpdateCheckTask on a new thread,
 * and that task later fills the holder through LoginTask on the UI thread. An install runs
 * UpdateDownloadTask on a new thread.
 */
package app.alnelix.login;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.alnelix.wb.AboutActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/** The update button: while no update is known a tap checks for one; once one is known, a tap
 *  downloads it and hands the package to the installer, first asking for the permission to
 *  install apps when it is missing. */
public final class UpdateButtonAction implements Function0 {
    private final TextView statusView;
    private final ObjectRef installHolder;
    private final ObjectRef updateHolder;
    private final AboutActivity activity;
    private final BooleanRef checkFlag;

    /**
     * The arguments come in a different order from the fields: the last holder is the button's
     * holder, stored as installHolder.
     */
    public UpdateButtonAction(TextView statusView, AboutActivity act, BooleanRef checkFlag, ObjectRef updHolder, ObjectRef updBtnHolder) {
        this.statusView = statusView;
        activity = act;
        this.installHolder = updBtnHolder;
        this.checkFlag = checkFlag;

        updateHolder = updHolder;
    }

    @Override
    public final Object invoke() {
        ObjectRef holder = updateHolder;
        UpdateInfo upd = (UpdateInfo) holder.element;
        TextView t = statusView;
        ObjectRef bh = installHolder;
        AboutActivity act = activity;
        if (upd == null) {
            t.setText((CharSequence) Localizer.localize("Checking\u2026"));
            new Thread(new UpdateCheckTask(t, act, checkFlag, holder, bh)).start();
        } else {
            if (act.getPackageManager().canRequestPackageInstalls()) {
                ((Button) bh.element).setEnabled(false);
                new Thread(new UpdateDownloadTask(act, upd, t, bh, 0)).start();
            } else {
                CharSequence msg = Localizer.localize("Allow aFig WB App to install updates, then go back and tap Install again.");
                Toast.makeText(act, msg, 1).show();
                // Opens the system page where the user can let this package install apps. Nothing
                // is downloaded on this tap.
                Intent grant = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + act.getPackageName()));
                act.startActivity(grant);
            }
        }
        return Unit.INSTANCE;
        }
}
