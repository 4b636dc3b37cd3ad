/*
 * Click listener whose kind picks one of three MainActivity actions. Kind 0 clears the pending
 * value in store and calls showNotice with null. Kind 1 opens the privacy page with a VIEW intent.
 * Any other kind starts AboutActivity.
 */
package app.alnelix.login;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.alnelix.wb.AboutActivity;
import app.alnelix.wb.MainActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity owner;

    public MenuClickListener(MainActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.owner;
        switch (this.kind) {
            case 0:
                activity.store.setPending(null);
                activity.showNotice(null);
                return;
            case 1:
                Object obj = MainActivity.offlineAssets;
                try {
                    String str = ApiClient.userAgent;
                    // If no app can open the link, the exception is swallowed and the click has no
                    // effect.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://web.example/app/privacy/")));
                } catch (Exception unused) {
                }
                return;
            default:
                Object obj2 = MainActivity.offlineAssets;
                activity.startActivity(new Intent(activity, AboutActivity.class));
                return;
        }
    }
}
