/*
 * Runnable that a WebBridge posts to act on its MainActivity: kind 0 opens the about screen and
 * any other kind asks the user to confirm signing out.
 */
package app.alnelix.login;

import android.app.AlertDialog;
import android.content.Intent;

import app.alnelix.wb.AboutActivity;
import app.alnelix.wb.MainActivity;

public final class ActionRunnable implements java.lang.Runnable {
    public final int kind;
    public final WebBridge owner;

    public ActionRunnable(WebBridge owner, int type) {
        this.kind = type;
        this.owner = owner;
    }


    @Override
    public final void run() {
        WebBridge bridge2 = this.owner;
        switch (this.kind) {
            case 0:
                bridge2.activity.startActivity(new Intent(bridge2.activity, AboutActivity.class));
                return;
            default:
                MainActivity activity = bridge2.activity;
                // Only the confirm button gets a handler (DialogClickHandler kind 1). The cancel
                // button passes a null listener, so tapping it just dismisses the dialog. All four
                // strings go through Localizer.localize before display.
                new AlertDialog.Builder(activity).setTitle(Localizer.localize("Sign out?")).setMessage(Localizer.localize("Your captures stay in your aFig account.")).setPositiveButton(Localizer.localize("Sign out"), new DialogClickHandler(activity, 1)).setNegativeButton(Localizer.localize("Cancel"), null).show();
                return;
        }
    }
}
