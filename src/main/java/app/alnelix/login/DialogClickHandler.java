/*
 * Handles a press on a dialog button shown over MainActivity, choosing its work from the kind
 * fixed at construction. Kind 0 opens AboutActivity with the update extra set, and that screen
 * then presses its own update button. Every other kind reads the saved token and starts a
 * background sign-out task with it. It then clears the token and the web cookies and tells the
 * user.
 */
package app.alnelix.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;

import app.alnelix.wb.AboutActivity;
import app.alnelix.wb.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/** Dialog button handler: kind 0 opens About to install an update, otherwise signs out of this phone. */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public DialogClickHandler(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override
    public final void onClick(DialogInterface d, int i) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                    Object tag = MainActivity.tag;
                    activity.startActivity(new Intent(activity, AboutActivity.class).putExtra("update", true));
                    return;
                }
            default: {
                    TokenStore tokenStore = activity.store;
                    // Throws an uninitialized-property error naming "store" if the activity's
                    // store has not been set yet.
                    if (tokenStore == null) { Intrinsics.throwUninitializedPropertyAccessException("store"); throw null; }
                    // The token is read before it is cleared below, so the task started next still
                    // gets the old value; swapping the order would hand it null.
                    String readToken = tokenStore.readToken();
                    new Thread(new SignOutOrStatusTask(1, readToken)).start();
                    TokenStore tokenStore2 = activity.store;
                    if (tokenStore2 == null) { Intrinsics.throwUninitializedPropertyAccessException("store"); throw null; }
                    // Saving null wipes the local token at once, without waiting for the
                    // background task to finish.
                    tokenStore2.saveToken(null);
                    CookieManager.getInstance().removeAllCookies(null);
                    activity.showMessage(Localizer.localize("Signed out."));
                    return;
                }
        }
    }
}
