/*
 * Kinds 0 and 1 post the same sign-out request using the token held in target. Any other kind
 * writes the installing notice into the TextView held in target.
 */
package app.alnelix.login;

import android.widget.TextView;

import kotlin.collections.MapsKt;

/** Runnable that sets status text OR signs out; selected by kind. */
public final class SignOutOrStatusTask implements Runnable {
    private final int kind;
    private final Object target;

    public SignOutOrStatusTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            String token = (String) target;
            // A null token leaves nothing to sign out, so the request is skipped. Request failures
            // are dropped.
            if (token != null) {
                try { ApiClient.postForm("/wp-json/afig-wbc/v1/app/signout", MapsKt.emptyMap(), token); } catch (Exception ignored) {}
            }

        } else if (kind == 1) {
            String token = (String) target;
            if (token != null) {
                try { ApiClient.postForm("/wp-json/afig-wbc/v1/app/signout", MapsKt.emptyMap(), token); } catch (Exception ignored) {}
            }

        } else {
            // This branch touches a view, so it must run on the UI thread, as UpdateDownloadTask
            // arranges with runOnUiThread.
            CharSequence msg = Localizer.localize("Installing\u2026 Android will ask you to confirm.");
            ((TextView) target).setText(msg);
        }
    }
}
