/*
 * Helper statics for the app's Android side: inset padding, stream copying and hashing, a cache
 * folder whose files are exposed as content URIs, and the in-app update path. An update runs in a
 * fixed order. fetchLatestUpdate reads the release record from the site's API. downloadUpdate
 * fetches the package into the cache and checks its length and SHA-256 against that record.
 * installPackage then streams the checked file into a PackageInstaller session. sha256Hex serves
 * both the update check and any caller that reports a file's digest.
 */
package app.alnelix.login;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import app.alnelix.wb.InstallReceiver;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** Files, sharing and in-app updates. */
public final class AppUtils {
    /** ShareProvider's authority, as the manifest declares it. */
    public static final String shareAuthority = "app.alnelix.wb.share";

    private AppUtils() {
    }

    /** Keeps the view's own padding and adds the system bars and cutout to it. */
    public static void applyInsetPadding(View view) {
        // The padding is read once, at this call, and handed to the listener as its fixed base.
        view.setOnApplyWindowInsetsListener(new WindowInsetsPadding(view.getPaddingLeft(),
            view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
    }

    /** Closes c; a failure while closing is added to cause rather than hiding it. */
    public static void closeSafely(Closeable c, Throwable cause) {
        CloseableKt.closeFinally(c, cause);
    }

    /**
     * Returns the number of bytes copied. Neither stream is closed, so the caller keeps ownership
     * of both.
     */
    public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    /**
     * The whole text is encoded into one array and written in a single call. The stream is neither
     * flushed nor closed here.
     */
    public static void writeText(OutputStream out, String text, Charset charset) throws IOException {
        out.write(text.getBytes(charset));
    }

    public static String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            // Reads in 8 KiB chunks, so a large file is hashed without loading it whole.
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        } finally {
            closeSafely(in, null);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, and a negative byte such as -1 prints as
        // "ff", so the result is always 64 characters.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The folder whose files ShareProvider serves. */
    public static File getShareDir(Context context) {
        // The folder lives inside the app's cache. mkdirs runs on every call and its result is not
        // checked.
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        return dir;
    }

    public static Uri getShareUri(File file) {
        return new Uri.Builder().scheme("content").authority(shareAuthority).appendPath(file.getName()).build();
    }

    /** The newest release the API offers, or null when it is not newer than this version (7). */
    public static UpdateInfo fetchLatestUpdate() throws Exception {
        JSONObject latest = ApiClient.readResponse(ApiClient.openConnection2("/wp-json/afig-wbc/v1/app/update", null));
        // A missing field makes the JSON getters throw, so a malformed answer reaches the caller
        // as an exception rather than as "no update".
        int code = latest.getInt("code");
        // For example, code 7 or lower returns null, while code 8 builds an UpdateInfo from the
        // other four fields.
        if (code <= 7) return null;
        return new UpdateInfo(latest.getString("version"), code, latest.getString("url"),
            latest.getString("sha256"), latest.getLong("size"));
    }

    /** Downloads the release into the cache, telling progress in percent; refuses a damaged file. */
    public static File downloadUpdate(Context context, UpdateInfo info, Function1 progress) throws Exception {
        // A new download overwrites any earlier package at this path.
        File apk = new File(context.getCacheDir(), "update.apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("User-Agent", ApiClient.userAgent);
        // Any status other than 200 fails here, before the file is opened.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("The server answered " + conn.getResponseCode() + ".");
        InputStream in = conn.getInputStream();
        try {
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buf = new byte[65536];
                long done = 0;
                // Starting at -1 makes the first chunk always report, even at 0 percent. After
                // that, progress fires only when the whole percent changes.
                int shown = -1;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // With size 2,000,000 and 65,536 bytes done, 6,553,600 / 2,000,000 gives 3. A
                    // size of 0 or less keeps the value at 0, and min caps it at 100 if more bytes
                    // arrive than promised.
                    int percent = info.size > 0 ? (int) Math.min(100, done * 100 / info.size) : 0;
                    if (percent != shown) progress.invoke(shown = percent);
                }
            } finally {
                closeSafely(out, null);
            }
        } finally {
            closeSafely(in, null);
        }
        // Both checks run after the streams are closed, so the hash covers every written byte. A
        // wrong length skips hashing altogether, and the hex comparison ignores letter case.
        if (apk.length() != info.size || !sha256Hex(apk).equalsIgnoreCase(info.sha256)) {
            apk.delete();
            throw new IOException("The download is damaged. Please try again.");
        }
        return apk;
    }

    /** Hands the package to the installer; InstallReceiver gets its status. */
    public static void installPackage(Context context, File apk) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The helper is called only on API level 31 and later.
        if (Build.VERSION.SDK_INT >= 31) SessionParamsHelper.requireNoUserAction(params);
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            OutputStream out = session.openWrite("update.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            try {
                copyStream(in, out, 65536);
                // fsync runs before the streams close so the written bytes are persisted before
                // the session is committed.
                session.fsync(out);
            } finally {
                closeSafely(in, null);
                closeSafely(out, null);
            }
            Intent status = new Intent(context, InstallReceiver.class);
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent. FLAG_MUTABLE lets the installer add its status extras to the
            // broadcast.
            PendingIntent pending = PendingIntent.getBroadcast(context, id, status,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        } finally {
            // Closing after commit only releases this handle; the committed session goes ahead.
            closeSafely(session, null);
        }
    }
}
