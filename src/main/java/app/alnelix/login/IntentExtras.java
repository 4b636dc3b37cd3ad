/*
 * Returns the Intent nested under EXTRA_INTENT, read with the typed getParcelableExtra overload.
 */
package app.alnelix.login;

import android.content.Intent;

public abstract class IntentExtras {
    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }
}
