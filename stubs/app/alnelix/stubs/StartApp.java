/*
 * The app's start command here, where Robolectric is the app's host: launches MainActivity as the
 * launcher would, with the camera stand-ins of this folder, and prints what the screen shows
 * (texts, hints, buttons, the page a WebView loads, and a dialog if one opens). Run it through
 * Maven with -Dtest=StartApp (README); -Dwb.api points ApiClient at the stand-in API server.
 */
package app.alnelix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.alnelix.wb.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRawCaptureSession.class, ShadowRawImageReader.class, ShadowRawDngCreator.class})
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
        // The update check runs off the UI thread; a newer release opens a dialog.
        for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
            System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "(web page) " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
