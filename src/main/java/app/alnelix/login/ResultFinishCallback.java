/*
 * Takes a string value through the web view's ValueCallback interface and closes MainActivity
 * depending on it.
 */
package app.alnelix.login;

import android.webkit.ValueCallback;

import app.alnelix.wb.MainActivity;

import kotlin.text.StringsKt;

/** Closes the activity unless the evaluated script result contains "1". */
public final class ResultFinishCallback implements ValueCallback {
    public final MainActivity activity;
    public ResultFinishCallback(MainActivity activity) { this.activity = activity; }
    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        Object tag = MainActivity.tag;
        // The test is a plain substring search, so 1, "1" or 10 keep the activity open, while
        // null, 0 or false finish it.
        if (result == null || StringsKt.indexOf(result, "1", 0, false) < 0) this.activity.finish();
    }
}
