/*
 * Runnable for a WebBridge that, by kind, either shows a toast that a file was saved (with text as
 * its name) or runs text as JavaScript in the bridge's WebView. evaluateJavascript has to be
 * called on the WebView's thread, so this task is posted there rather than run inline.
 */
package app.alnelix.login;

import android.webkit.WebView;
import android.widget.Toast;

import app.alnelix.wb.MainActivity;

public final class NotifyTask implements java.lang.Runnable {
    public final int kind;
    public final WebBridge owner;
    public final String text;

    public NotifyTask(WebBridge owner, String text, int type) {
        this.kind = type;
        this.owner = owner;
        this.text = text;
    }


    @Override
    public final void run() {
        final String name = this.text;
        final WebBridge owner = this.owner;
        switch (this.kind) {
            case 0:
                MainActivity activity = owner.activity;
                Object strings = Localizer.zhStrings;
                // A duration of 1 is Toast.LENGTH_LONG; the file name is substituted into the
                // localized format string.
                Toast.makeText(activity, Localizer.format("Saved to Downloads/aFig: %s", name), 1).show();
                return;
            default:
                WebView webView = owner.webView;
                // The callback is null, so the script's result value is discarded.
                webView.evaluateJavascript(name, null);
        }
    }
}
