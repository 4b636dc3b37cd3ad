/*
 * invoke opens a site page, given as a path, in a browser task. emailSupport drafts a support
 * e-mail in a mail app. Both swallow a failure to start the activity, and only the mail path tells
 * the user about it.
 */
package app.alnelix.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.alnelix.wb.AboutActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Opens a page of the website, or drafts an e-mail to support. */
public final class SupportMailer implements Function1 {
    private final AboutActivity activity;
    public SupportMailer(AboutActivity a) {
        activity = a;
    }

    @Override
    public Object invoke(Object o) {
        Context ctx = activity;
        String path = (String) o;
        try {
            // The path is appended unchanged, so it must start with a slash, as in
            // "/wb-app/privacy/".
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example".concat(path)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
        return Unit.INSTANCE;
    }

    
    public Object emailSupport(Object o, String subject) {
        Context c = activity;
        String body = (String) o;
        try {
            // The subject and body are percent-encoded so spaces, newlines and ampersands stay
            // inside their query fields. ACTION_SENDTO with a mailto Uri only matches mail apps.
            c.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@vendor.example"
                + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))));
        } catch (Exception e) {
            Toast.makeText(c, Localizer.localize("Write to help@vendor.example"), Toast.LENGTH_LONG)
                .show();
        }
        return Unit.INSTANCE;
    }
}
