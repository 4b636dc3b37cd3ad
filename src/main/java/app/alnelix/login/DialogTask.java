/*
 * Runs one piece of user-interface work picked by kind, casting target and payload to the types
 * that kind expects. Kind 0 expects a MainActivity and an Exception, and kind 1 a MainActivity and
 * an UpdateInfo. Any other kind expects a WebBridge and an Intent. A mismatched pair fails with a
 * ClassCastException. MainTask posts kind 1 through runOnUiThread once it finds an update.
 */
package app.alnelix.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import app.alnelix.wb.MainActivity;

/** UI work chosen by kind: 0 shows a sign-in error, 1 offers an update, otherwise opens the share chooser. */
public final class DialogTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public DialogTask(Object target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }
    @Override
    public final void run() {
        Object payload = this.payload;
        Object target = this.target;
        switch (this.kind) {
            case 0: {
                    Object tag = MainActivity.tag;
                    Object obj3 = Localizer.zhStrings;
                    String message = ((Exception) payload).getMessage();
                    // A null exception message falls back to the localized generic sign-in failure
                    // text.
                    String text = Localizer.localize(message == null ? Localizer.localize("Sign-in failed. Please try again.") : message);
                    ((MainActivity) target).showMessage(text);
                    return;
                }
            case 1: {
                    Object tag = MainActivity.tag;
                    MainActivity mainActivity2 = (MainActivity) target;
                    // No dialog is built for an activity that is already finishing.
                    if (!mainActivity2.isFinishing()) {
                        UpdateInfo updateInfo = (UpdateInfo) payload;
                        // The first %s takes the offered version and the second the fixed
                        // installed version "1.0.6"; Install routes to DialogClickHandler kind 0.
                        AlertDialog.Builder positiveButton = new AlertDialog.Builder(mainActivity2).setTitle(Localizer.localize("Update available")).setMessage(Localizer.format("aFig WB App %s is ready. You have %s.", updateInfo.version, "1.0.6")).setPositiveButton(Localizer.localize("Install"), new DialogClickHandler(mainActivity2, 0));
                        String localize = Localizer.localize("Later");
                        // Later has no listener, so it only closes the dialog.
                        positiveButton.setNegativeButton(localize, null).show();
                    }
                    return;
                }
            default: {
                    Context context = ((WebBridge) target).activity;
                    String title = Localizer.localize("Share originals");
                    // The WebBridge's activity serves as the context that starts the chooser, with
                    // the localized title and flag 1 added.
                    context.startActivity(Intent.createChooser((Intent) payload, title).addFlags(1));
                    return;
                }
        }
    }
}
