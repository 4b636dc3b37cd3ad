/*
 * The fields take different meanings depending on which constructor set kind. Kind 0 is posted to
 * the UI thread by UpdateCheckTask and publishes a check result into Ref holders that
 * UpdateButtonAction reads. Kind 1 signs in over the network through ApiClient and then posts
 * either MainTask or an error-showing UpdateDownloadTask with runOnUiThread.
 */
package app.alnelix.login;

import android.widget.Button;
import android.widget.TextView;

import app.alnelix.wb.MainActivity;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.Serializable;

import org.json.JSONObject;

/** Runnable that reports either the update-check result OR the sign-in outcome. */
public final class LoginTask implements Runnable {
    private final int kind;
    private final TextView statusView;
    private final String message;
    private final ObjectRef holder;
    private final Object payload;
    private final Serializable extra;
    private final Object target;

    /** Update-check result: shows the status text, stores the found update, labels the install
     *  button and clicks it if an automatic install was asked for. */
    public LoginTask(TextView statusView, String message, ObjectRef holder, UpdateInfo payload,
                     ObjectRef extra, BooleanRef target) {
        this.kind = 0;
        this.statusView = statusView;
        this.message = message;
        this.holder = holder;
        this.payload = payload;
        this.extra = extra;
        this.target = target;
    }

    /** Sign-in: posts the credentials, stores the returned token and name, or reports the error. */
    public LoginTask(String login, String password, String device, MainActivity activity,
                     TextView statusView, ObjectRef buttonHolder) {
        // The fields are reused here: message holds the login, extra the password, payload the
        // device, target the activity and holder the sign-in button holder.
        this.kind = 1;
        this.message = login;
        this.extra = password;
        this.payload = device;
        this.target = activity;
        this.statusView = statusView;
        this.holder = buttonHolder;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            statusView.setText(message);
            ObjectRef holder = this.holder;
            UpdateInfo info = (UpdateInfo) payload;
            // The holder is always overwritten, even with null after a failed check, so the next
            // tap of the update button checks again instead of installing.
            holder.element = info;
            if (info != null) {
                ObjectRef other = (ObjectRef) extra;
                Button b = (Button) other.element;
                b.setText((CharSequence) Localizer.format((String) "Install version %s", info.version));
                BooleanRef it = (BooleanRef) target;
                // The flag is cleared before the click so the automatic click happens only once
                // per setting. performClick runs whatever listener the install button has.
                if (it.element) {
                    it.element = false;
                    ((Button) other.element).performClick();
                }
            }
        } else {
            String  message = this.message;
            String  password = (String) extra;
            String  device = (String) payload;
            MainActivity activity = (MainActivity) target;
            try {
                Pair[] params = {
                    new Pair("login", message),
                    new Pair("password", password),
                    new Pair("device", device) };
                JSONObject body = ApiClient.postForm("/wp-json/afig-wbc/v1/app/login", MapsKt.mapOf(params), null);
                TokenStore access = activity.store;
                // getString throws when the reply has no token, which lands in the catch below and
                // shows that error. optString yields an empty string for a missing name.
                access.saveToken(body.getString("token"));
                String name = body.optString("name");
                access.prefs.edit().putString("name", name).apply();
                activity.runOnUiThread(new MainTask(activity, 2));
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null) msg = Localizer.localize("Sign-in failed. Please try again.");
                CharSequence shown = msg;
                // UpdateDownloadTask with kind 1 shows the message and re-enables the sign-in
                // button, or opens the accounts screen when the message starts with "Admin
                // accounts".
                activity.runOnUiThread(new UpdateDownloadTask(shown, activity, statusView, holder, 1));
            }
        }
    }
}
