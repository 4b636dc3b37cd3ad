/*
 * Kotlin Function0 that returns the host part of the site's base URL. If parsing yields no host it
 * returns a fixed fallback name, so the result is never null.
 */
package app.alnelix.login;

import android.net.Uri;

import app.alnelix.wb.MainActivity;

import kotlin.jvm.functions.Function0;

public final class HostNameProvider implements Function0 {

    @Override
    public final Object invoke() {
        Object obj = MainActivity.offlineAssets;
        String str = ApiClient.userAgent;
        String host = Uri.parse("https://web.example").getHost();
        return host == null ? "web.example" : host;
    }
}
