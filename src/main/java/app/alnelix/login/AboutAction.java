/*
 * Carries out one of three About-screen actions, chosen by the kind set at construction, through
 * Kotlin's Function0. Only kind 0 returns a value the caller uses, a LayoutParams. The other kinds
 * return Unit and have their effect by starting activities. The PDF path copies an asset into the
 * share directory, opens it with a viewer, and falls back to a share chooser when no viewer
 * exists.
 */
package app.alnelix.login;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.alnelix.wb.AboutActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** About-screen actions: kind 0 builds the layout params of a button, kind 1 opens the website,
 *  any other kind opens the bundled quick-start PDF. */
public final class AboutAction implements Function0 {
    private final int kind;
    private final AboutActivity activity;

    public AboutAction(AboutActivity act, int kind) {
        this.kind = kind;
        activity = act;
    }

        @Override
    public final Object invoke() {
switch (kind) {
    case 0:
        int h = activity.dp(48);
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
        lp.topMargin = activity.dp(10);
        return lp;
    case 1:
        try {
            // Any failure, such as no app that can show a web page, is swallowed, so the tap
            // simply does nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }return Unit.INSTANCE;
    default:
        try {
            // Every file already in the share directory is deleted first so old copies do not pile
            // up. listFiles returns null when the directory cannot be listed, and the check skips
            // that case.
            File[] old = AppUtils.getShareDir(activity).listFiles();
            if (old != null) {
                for (File f : old) f.delete();
            }
            File of = new File(AppUtils.getShareDir(activity), "Acme-Viewer-Quick-start.pdf");
            InputStream i = activity.getAssets().open("offline/aFig-WB-App-Quick-start.pdf");
            try {
                FileOutputStream o = new FileOutputStream(of);
                // Each stream is closed once. On failure closeSafely receives the throwable before
                // it is rethrown, and on success it gets null, with the output closed before the
                // input.
                try {
                    AppUtils.copyStream(i, o, 8192);
                } catch (Throwable th) {
                    AppUtils.closeSafely(o, th);
                    throw th;
                }
                AppUtils.closeSafely(o, null);
            } catch (Throwable th) {
                AppUtils.closeSafely(i, th);
                throw th;
            }
            AppUtils.closeSafely(i, null);
            Uri u = AppUtils.getShareUri(of);
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(view);
            } catch (ActivityNotFoundException e2) {
                // No PDF viewer: offer to share the file instead.
                Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, u)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FLAG_GRANT_READ_URI_PERMISSION covers the intent's data and ClipData but not its
                // extras, so the Uri is also put in ClipData for the share target to be allowed to
                // read EXTRA_STREAM.
                share.setClipData(ClipData.newRawUri("", u));
                activity.startActivity(
                    Intent.createChooser(share, Localizer.localize("Quick start guide (PDF)")));
            }
        } catch (Exception e) {
            Toast.makeText(activity, Localizer.localize("Could not open the guide."), Toast.LENGTH_LONG)
                .show();
        }
        return Unit.INSTANCE;
}
}
}
