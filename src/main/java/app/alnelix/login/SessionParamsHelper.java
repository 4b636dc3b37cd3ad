/*
 * Static helper that asks for a PackageInstaller session to complete without user confirmation,
 * using an API added in Android 12 (API level 31).
 */
package app.alnelix.login;

import android.content.pm.PackageInstaller;

public abstract class SessionParamsHelper {

    public static void requireNoUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
