/*
 * Reads the status extra of an incoming broadcast, defaulting to -999 when it is absent, and acts
 * on three cases. A status of -1 starts the intent carried inside the broadcast, and 0 does
 * nothing. Any other value, including the default, shows a long toast with the installer's
 * message.
 */
package app.alnelix.wb;

import app.alnelix.login.IntentExtras;
import app.alnelix.login.Localizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

/** Handles package installer status: asks the user to confirm, or reports a failed install. */
public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent i) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(i, "i");
        int status = i.getIntExtra("android.content.pm.extra.STATUS", -999);
        if (status != -1) {
            if (status != 0) {
                Intent intent = i;
                Object obj = Localizer.zhStrings;
                String message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                // A missing status message is shown as the localized word "cancelled".
                Toast.makeText(ctx, Localizer.format("Update not installed: %s", message == null ? Localizer.localize("cancelled") : message), 1).show();
                return;
            }
            return;
        }
        // From API level 33 the nested intent is read through IntentExtras; older versions use the
        // untyped getParcelableExtra. A missing nested intent ends the handling quietly.
        Intent confirm = (Intent) (Build.VERSION.SDK_INT >= 33 ? IntentExtras.getIntentExtra(i) : i.getParcelableExtra("android.intent.extra.INTENT"));
        if (confirm == null) {
            return;
        }
        ctx.startActivity(confirm.addFlags(268435456));
    }
}
