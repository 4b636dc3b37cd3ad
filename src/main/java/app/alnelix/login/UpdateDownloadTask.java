/*
 * payload and context carry different types per kind. Kind 0 runs on a worker thread. It downloads
 * the package with progress shown, posts the installing notice, and then starts the install. A
 * failure goes to ActionRunnable2 on the UI thread. Other kinds touch views directly and so must
 * run on the UI thread.
 */
package app.alnelix.login;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.alnelix.wb.AboutActivity;
import app.alnelix.wb.MainActivity;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.File;

/** Kind 0 downloads and installs an update; any other kind shows a sign-in error, or opens the
 *  accounts screen when the error starts with "Admin accounts". */
public final class UpdateDownloadTask implements Runnable {
    private final TextView statusView;
    private final ObjectRef buttonHolder;
    private final Object context;
    private final Object payload;
    private final int kind;
    public UpdateDownloadTask(Object payload, Object context, TextView statusView, ObjectRef buttonHolder, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.context = context;
        this.statusView = statusView;
        this.buttonHolder = buttonHolder;
    }

    @Override
    public final void run() {
        if (kind==0) {
            // For kind 0, payload holds the activity and context holds the UpdateInfo, in the
            // order UpdateButtonAction passes them.
            AboutActivity act = (AboutActivity) payload;
            UpdateInfo info = (UpdateInfo) context;
            try {
                File apk = AppUtils.downloadUpdate(act, info, new DownloadProgressCallback(act, statusView));
                // The notice is posted before installPackage so the status already reads
                // "Installing…" when the install is started.
                act.runOnUiThread(new SignOutOrStatusTask(2, statusView));
                AppUtils.installPackage(act, apk);
            } catch (Exception e) {
                act.runOnUiThread(new ActionRunnable2(statusView, e, buttonHolder, 0));
            }
        } else if (((String) payload).startsWith("Admin accounts")) {
             ((MainActivity) context).showAccounts();
        } else {
            statusView.setText((CharSequence) Localizer.localize(((String) payload)));
            // The status is made visible and the button is re-enabled with the "Sign in" label so
            // the user can retry.
            statusView.setVisibility(View.VISIBLE);
            ((Button) buttonHolder.element).setEnabled(true);
            ((Button) buttonHolder.element).setText((CharSequence) Localizer.localize("Sign in"));
        }
    }
}
