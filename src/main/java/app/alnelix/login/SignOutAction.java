/*
 * Signs the user out on the device at once, tells the server in the background, and then finishes
 * the activity.
 */
package app.alnelix.login;

import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Toast;

import app.alnelix.wb.AboutActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SignOutAction implements Function0 {
    private final TokenStore session;
    private final AboutActivity activity;
    public SignOutAction(TokenStore access, AboutActivity act) {
        session = access;
        activity = act;
    }

    @Override
    public final Object invoke() {
                    TokenStore access = session;
                    String token = access.readToken();
                    // The token is read before it is cleared so the background request can still
                    // send it. This method does not wait for that request's outcome.
                    new Thread(new SignOutOrStatusTask(0, token)).start();
                    access.saveToken(null);
                    // Clearing WebView cookies and web storage ends any web session as well as the
                    // stored token.
                    CookieManager.getInstance().removeAllCookies(null);
                    WebStorage.getInstance().deleteAllData();
                    Toast.makeText(activity, Localizer.localize("Signed out."), 0).show();
                    activity.finish();
                return Unit.INSTANCE;
    }
}
