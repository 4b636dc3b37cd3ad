/*
 * Kotlin Function0 that runs one of two MainActivity actions chosen by kind and returns Unit, so
 * it can stand wherever a no-argument Kotlin lambda is expected. Kind 0 calls submitLogin, and
 * every other kind opens the site's lost-password page through openInBrowser.
 */
package app.alnelix.login;

import android.net.Uri;

import app.alnelix.wb.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionSupplier implements Function0 {
    public final int kind;
    public final MainActivity owner;

    public ActionSupplier(MainActivity owner, int type) {
        this.kind = type;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.owner;
        switch (this.kind) {
            case 0:
                Object obj2 = MainActivity.offlineAssets;
                activity.submitLogin();
                return Unit.INSTANCE;
            default:
                Object obj = MainActivity.offlineAssets;
                String str = ApiClient.userAgent;
                activity.openInBrowser(Uri.parse("https://web.example/wp-login.php?action=lostpassword"));
                return Unit.INSTANCE;
        }
    }
}
