/*
 * Exposes JavaScript-callable methods to a WebView page, each gated by a host check on most paths,
 * to keep capture originals in app storage, share or publish them, and save page-supplied files to
 * the phone's Downloads. File transfers are stateful: a begin call registers a token in
 * pendingSaves, saveChunk appends base64-decoded data to that token's file, and an end call
 * removes the token and reports or publishes the result. Capture work is queued on a single-thread
 * executor, and replies go back through evaluateReply, which posts a script to the UI thread. Each
 * keep method that takes a serial resolves it through capDir, so a serial that fails capPattern
 * yields no folder.
 */
package app.alnelix.login;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.alnelix.wb.MainActivity;
import app.alnelix.wb.R;
import app.alnelix.wb.ShareProvider;

import lang.Checks;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.FileSystemException;
import kotlin.io.FileTreeWalk;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves all bridge calls; JavascriptInterface methods run on a WebView background
 * thread, not the UI thread, so anything touching views is posted with runOnUiThread.
 */
public final class WebBridge {
    public final MainActivity activity;
    public final WebView webView;
    /**
     * Volatile so a value written on one thread is seen by bridge calls on another; isAllowed
     * compares it to the site's host.
     */
    public volatile String origin = "";

    public final TokenStore storage;
    /**
     * A single worker thread, so rawShot and rawUpload tasks run one at a time in the order they
     * were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // computed once on first use; reported as "raw" by info()
    public final Lazy rawFlag;

    // id -> (file, (name, mime or "keep")); accessed under its own lock because
    // bridge calls can arrive on different threads
    public final HashMap<String, Pair<File, Pair<String, String>>> pendingSaves;
    // capture serials, and the file names that may be kept under a serial
    public final Regex capPattern;
    /**
     * Names keepBegin accepts: a known prefix, a dash, one to three digits and .png or .tif;
     * frame-7.png and sigma32-120.tif pass, frame-1000.png fails, and no matching name can hold a
     * slash, so it can't leave the capture folder.
     */
    public final Regex filePattern;

    /**
     * act is checked non-null; web is stored as given.
     */
    public WebBridge(MainActivity act, WebView web) {
        Checks.checkParameter(act, "act");
        activity = act;
        webView = web;
        storage = new TokenStore(act);
        // The value is only computed when info() first reads it, by SettingsAction(2, this), and
        // reused after that.
        rawFlag = LazyKt.lazy(new SettingsAction(2, this));
        pendingSaves = new HashMap<>();
        // WBC, then two groups of four uppercase letters or digits: WBC-AB12-CD34 matches,
        // WBC-ab12-CD34 and WBC-AB12-CD345 do not.
        capPattern = new Regex("^WBC-[A-Z0-9]{4}-[A-Z0-9]{4}$");
        filePattern = new Regex("^(frame|dark|ladder|stack32|sigma32)-[0-9]{1,3}\\.(png|tif)$");
    }

    public final boolean isAllowed() throws URISyntaxException {
        // Read once into a local so the comparison uses one consistent value even if another
        // thread changes the field.
        String origin = this.origin;
        String site = AppConstants.baseUrl;
        // Only an origin equal to the site's host passes. Since origin starts as "", every bridge
        // call is refused until it is set.
        return Checks.equal(origin, new URI(site).getHost());
    }

    // folder of a capture's originals in app storage; null unless the serial is well-formed
    public final File capDir(String input) {
        Checks.checkParameter(input, "input");
        // The whole-string match keeps slashes and dots out of the path: WBC-AB12-CD34 maps to
        // filesDir/originals/WBC-AB12-CD34, anything else to null.
        return capPattern.toPattern().matcher(input).matches()
                ? new File(activity.getFilesDir(), "originals/" + input) : null;
    }

    // where a raw capture lands before keepRaw moves it into the capture's folder
    public final File rawFrameFile() {
        File cacheDir = activity.getCacheDir();
        // A fixed name, so each raw frame written here replaces the previous one until keepRaw
        // moves it away.
        return new File(cacheDir, "raw-frame.dng");
    }

    public final void evaluateReply(String id, JSONObject object) {
        String toString = object.toString();
        String quote = JSONObject.quote(id);
        MainActivity mainActivity = activity;
        // The object's JSON is quoted a second time as a JavaScript string literal, so the page
        // function receives the reply id and a string it has to parse itself.
        String expr = "window.__afigNat(" + quote + "," + JSONObject.quote(toString) + ")";
        // The expression goes to a NotifyTask run on the UI thread, where WebView calls have to be
        // made.
        mainActivity.runOnUiThread(new NotifyTask(this, expr, 1));
    }

    public final void replyError(String id, String why) {
        JSONObject object;
        try {
            // Sends ok false and the given reason to the reply id; any failure building or sending
            // it is rethrown unchecked.
            object = new JSONObject().put("ok", false).put("why", why);
            Checks.checkExpression(object, "put(...)");
            evaluateReply(id, object);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @JavascriptInterface
    public final void rawShot(String arg, String id) throws URISyntaxException {
        Checks.checkParameter(arg, "arg");
        Checks.checkParameter(id, "id");
        // A refused call returns silently, queuing nothing and sending no reply.
        if (!isAllowed()) {
            return;
        } else {
            ExecutorService executor = this.executor;
            // Queued with last argument 0; rawUpload passes 1 and otherwise does the same.
            CaptureUploadTask task = new CaptureUploadTask(arg, this, id, 0);
            executor.execute(task);
        }
    }

    @JavascriptInterface
    public final void rawUpload(String arg, String id) throws URISyntaxException {
        Checks.checkParameter(arg, "arg");
        Checks.checkParameter(id, "id");
        if (!isAllowed()) {
            return;
        } else {
            ExecutorService executor = this.executor;
            // Shares the one worker with rawShot, so a shot and an upload never run at the same
            // time.
            CaptureUploadTask task = new CaptureUploadTask(arg, this, id, 1);
            executor.execute(task);
        }
    }

    @JavascriptInterface
    public final String info() throws URISyntaxException, JSONException {
        String toString;
        if (!isAllowed()) {
            // Refused callers get an empty JSON object rather than an error.
            return "{}";
        } else {
            JSONObject object = new JSONObject();
            MainActivity ctx = activity;
            // Reading rawFlag here is what triggers its lazy computation on the first info() call.
            JSONObject object1 = object.put("app", ctx.getString(R.string.app_name))
                    .put("version", "1.0.6")
                    .put("versionCode", 7)
                    .put("raw", ((Boolean) rawFlag.getValue()).booleanValue())
                    .put("android", Build.VERSION.RELEASE)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL);
            Checks.checkParameter(ctx, "ctx");
            // Mode 0 is MODE_PRIVATE; the name defaults to empty, and the null check below keeps
            // user a string in every case.
            String string = ctx.getSharedPreferences("afig_wb", 0).getString("name", "");
            toString = object1.put("user", string != null ? string : "").toString();
            Checks.checkExpression(toString, "toString(...)");
            return toString;
        }
    }

    @JavascriptInterface
    public final void signOut() throws URISyntaxException {
        if (!isAllowed()) {
            return;
        } else {
            MainActivity mainActivity = activity;
            // Posted to the UI thread; the method returns without waiting for it to run.
            mainActivity.runOnUiThread(new ActionRunnable(this, 1));
        }
    }

    @JavascriptInterface
    public final void about() throws URISyntaxException {
        if (!isAllowed()) {
            return;
        } else {
            MainActivity mainActivity = activity;
            // Same as signOut but posts ActionRunnable with 0.
            mainActivity.runOnUiThread(new ActionRunnable(this, 0));
        }
    }

    // ---- capture originals kept in app storage ----

    // true once anything besides fingerprints.json is kept for the capture
    @JavascriptInterface
    public final boolean keepHas(String cap) throws URISyntaxException {
        File[] listFiles;
        Checks.checkParameter(cap, "cap");
        if (!isAllowed()) {
            return false;
        } else {
            // A bad serial, a missing folder (listFiles returns null) or an empty folder all give
            // false.
            File file = capDir(cap);
            if (file != null) {
                listFiles = file.listFiles();
                if (listFiles != null) {
                    boolean found = false;
                    for (File file1 : listFiles) {
                        // Returns at the first file with another name, so a folder holding only
                        // fingerprints.json counts as having nothing kept.
                        if (!Checks.equal(file1.getName(), "fingerprints.json")) {
                            return true;
                        }
                    }
                    return found;
                }
            }
            return false;
        }
    }

    @JavascriptInterface
    public final void keepNote(String cap, String json) throws IOException, IllegalAccessException, InvocationTargetException, URISyntaxException {
        Checks.checkParameter(cap, "cap");
        Checks.checkParameter(json, "json");
        if (!isAllowed()) {
            return;
        } else {
            File d = capDir(cap);
            if (d != null) {
                // Creates originals/<serial> on first use; if that fails, opening the stream below
                // throws instead.
                d.mkdirs();
                File file = new File(d, "fingerprints.json");
                // Keeps at most the first 200000 characters; longer text is cut there.
                String text = StringsKt.take(json, 200000);
                Charset charset = Charsets.UTF_8;
                Checks.checkParameter(charset, "charset");
                // Opened without append, so each call replaces the previous note.
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    OutputStream os = stream;
                    AppUtils.writeText(os, text, charset);
                } catch (Throwable err) {
                    try {
                        throw err;
                    } finally {
                        AppUtils.closeSafely(stream, err);
                    }
                }
                AppUtils.closeSafely(stream, null);
            }
        }
    }

    @JavascriptInterface
    public final String keepRaw(String cap) throws IOException, IllegalAccessException, InvocationTargetException, URISyntaxException, JSONException {
        // Returns JSON with ok and bytes, or an empty object when refused or the serial is bad.
        try {
            JSONObject put;
            String toString;
            boolean moved;
            Checks.checkParameter(cap, "cap");
            if (!isAllowed()) {
                return "{}";
            } else {
                File dir = capDir(cap);
                if (dir != null) {
                    dir.mkdirs();
                    File target = rawFrameFile();
                    // The moved frame always takes this one name, so a later keepRaw for the same
                    // capture overwrites it.
                    File destFile = new File(dir, "raw-0.dng");
                    // With no pending raw frame, ok is false and bytes reports whatever raw-0.dng
                    // already holds, 0 if it doesn't exist.
                    if (target.exists()) {
                        // renameTo can fail, for example across file systems, so a
                        // copy-then-delete path follows.
                        if (target.renameTo(destFile)) {
                            moved = true;
                        } else {
                            // rename failed: copy over the destination, then delete the source
                            if (!target.exists()) {
                                throw new FileSystemException(target, null, "The source file doesn't exist.");
                            }
                            // An existing destination is deleted so the copy replaces it; if it
                            // can't be deleted, FileSystemException is thrown.
                            if (destFile.exists() && !destFile.delete()) {
                                throw new FileSystemException(target, destFile, "Tried to overwrite the destination, but failed to delete it.");
                            }
                            // A regular source is copied in 8192-byte steps; a directory source
                            // only gets an empty directory created at the destination.
                            if (!target.isDirectory()) {
                                File parentFile = destFile.getParentFile();
                                if (parentFile != null) {
                                    parentFile.mkdirs();
                                }
                                FileInputStream input = new FileInputStream(target);
                                try {
                                    FileOutputStream output = new FileOutputStream(destFile);
                                    try {
                                        AppUtils.copyStream(input, output, 8192);
                                    } catch (Throwable inner) {
                                        try {
                                            throw inner;
                                        } finally {
                                            AppUtils.closeSafely(output, inner);
                                        }
                                    }
                                    AppUtils.closeSafely(output, null);
                                } catch (Throwable outer) {
                                    try {
                                        throw outer;
                                    } finally {
                                        AppUtils.closeSafely(input, outer);
                                    }
                                }
                                AppUtils.closeSafely(input, null);
                            } else if (!destFile.mkdirs()) {
                                throw new FileSystemException(target, destFile, "Failed to create target directory.");
                            }
                            // moved reports whether the source was deleted, so a finished copy
                            // whose source can't be removed still gives ok false.
                            moved = target.delete();
                        }
                    } else {
                        moved = false;
                    }
                    // ok needs both the move and a regular file at the destination; a 24 MB frame
                    // moved gives ok true and bytes 25165824.
                    put = new JSONObject().put("ok", moved && destFile.isFile()).put("bytes", destFile.length());
                    toString = put.toString();
                    Checks.checkExpression(toString, "toString(...)");
                    return toString;
                }
                return "{}";
            }
        } catch (Throwable undeclared) {
            // Checked exceptions from the body escape unchecked through rethrow.
            throw rethrow(undeclared);
        }
    }

    // copy a capture's PNG frames into the phone's Pictures; returns the count copied or a reason
    @JavascriptInterface
    public final String keepGallery(String cap) throws IOException, IllegalAccessException, InvocationTargetException, URISyntaxException {
        try {
            Checks.checkParameter(cap, "cap");
            if (!isAllowed()) {
                return "not allowed";
            } else {
                File dir0 = capDir(cap);
                if (dir0 != null) {
                    // A well-formed serial whose folder was never created falls through to the
                    // not-on-this-phone message.
                    if (!dir0.isDirectory()) {
                        dir0 = null;
                    }
                    if (dir0 != null) {
                        // SDK 29 is Android 10, the first release with MediaStore's relative_path
                        // column; older phones get a message pointing to sharing instead.
                        if (Build.VERSION.SDK_INT < 29) {
                            return "needs Android 10 or newer; use Share originals";
                        } else {
                            File[] files = dir0.listFiles();
                            int count = 0;
                            if (files != null) {
                                ArrayList<File> pngs = new ArrayList<>();
                                for (File file1 : files) {
                                    String name = file1.getName();
                                    Checks.checkExpression(name, "getName(...)");
                                    // Only names ending in .png are copied; .tif frames, raw-0.dng
                                    // and fingerprints.json are left out.
                                    if (name.endsWith(".png")) {
                                        pngs.add(file1);
                                    }
                                }
                                // Frames are inserted in the order MultiComparator(1) gives.
                                for (File file2 : (List<File>) CollectionsKt.sortedWith(pngs, new MultiComparator(1))) {
                                    ContentValues values = new ContentValues();
                                    // The display name is prefixed with the serial, so frame-3.png
                                    // of WBC-AB12-CD34 becomes WBC-AB12-CD34-frame-3.png in
                                    // Pictures under a folder per serial.
                                    values.put("_display_name", cap + "-" + file2.getName());
                                    values.put("mime_type", "image/png");
                                    values.put("relative_path", Environment.DIRECTORY_PICTURES + "/aFig/" + cap);
                                    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    if (uri != null) {
                                        OutputStream output = activity.getContentResolver().openOutputStream(uri);
                                        if (output != null) {
                                            try {
                                                FileInputStream input = new FileInputStream(file2);
                                                try {
                                                    AppUtils.copyStream(input, output, 8192);
                                                } catch (Throwable inner) {
                                                    try {
                                                        throw inner;
                                                    } finally {
                                                        AppUtils.closeSafely(input, inner);
                                                    }
                                                }
                                                AppUtils.closeSafely(input, null);
                                            } catch (Throwable outer) {
                                                try {
                                                    throw outer;
                                                } finally {
                                                    // The MediaStore stream is closed with the error
                                                    // attached if opening or copying the source fails,
                                                    // then the error propagates.
                                                    AppUtils.closeSafely(output, outer);
                                                }
                                            }
                                            AppUtils.closeSafely(output, null);
                                        }
                                        // count goes up for each row MediaStore inserted, so three
                                        // inserted PNGs return the string 3.
                                        count++;
                                    }
                                }
                            }
                            return String.valueOf(count);
                        }
                    }
                }
                return "the originals are not on this phone";
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // pack a capture's originals and a README into a zip and send it with ACTION_SEND
    @JavascriptInterface
    public final String keepShare(String cap) throws URISyntaxException {
        try {
            MainActivity act = activity;
            Checks.checkParameter(cap, "cap");
            if (!isAllowed()) {
                return "not allowed";
            } else {
                File dir0 = capDir(cap);
                if (dir0 != null) {
                    if (!dir0.isDirectory()) {
                        dir0 = null;
                    }
                    if (dir0 != null) {
                        try {
                            int i0 = ShareProvider.flag;
                            // Empties the share folder first so zips from earlier calls don't pile
                            // up there; delete results are ignored.
                            File[] oldFiles = AppUtils.getShareDir(act).listFiles();
                            if (oldFiles != null) {
                                for (File old : oldFiles) {
                                    old.delete();
                                }
                            }
                            int i1 = ShareProvider.flag;
                            // Named after the serial, e.g. WBC-AB12-CD34-originals.zip.
                            File zip = new File(AppUtils.getShareDir(act), cap + "-originals.zip");
                            ZipOutputStream zos = new ZipOutputStream(
                                    new BufferedOutputStream(new FileOutputStream(zip), 8192));
                            try {
                                // Every entry sits under a folder named for the serial, README
                                // first, so unzipping gives one folder per capture.
                                String name = cap + "/README.txt";
                                zos.putNextEntry(new ZipEntry(name));
                                String site = AppConstants.baseUrl;
                                String txt = "aFig WB App \u00b7 original files of " + cap
                                        + "\nCheck them at https://originals.example/verify/" + cap
                                        + " (fingerprints are in fingerprints.json).\n";
                                byte[] bytes = txt.getBytes(Charsets.UTF_8);
                                Checks.checkExpression(bytes, "getBytes(...)");
                                zos.write(bytes);
                                zos.closeEntry();
                                // listFiles is one level deep, so only entries directly in the
                                // capture folder are packed, in the order MultiComparator(2) gives
                                // the sorted copy.
                                File[] members = dir0.listFiles();
                                if (members != null) {
                                    MultiComparator comparator = new MultiComparator(2);
                                    if (members.length != 0) {
                                        members = Arrays.copyOf(members, members.length);
                                        Checks.checkExpression(members, "copyOf(...)");
                                        if (members.length > 1) {
                                            Arrays.sort(members, comparator);
                                        }
                                    }
                                    List<File> sortedList = Arrays.asList(members);
                                    Checks.checkExpression(sortedList, "asList(...)");
                                    for (File fx : sortedList) {
                                        name = cap + "/" + fx.getName();
                                        zos.putNextEntry(new ZipEntry(name));
                                        FileInputStream input = new FileInputStream(fx);
                                        try {
                                            AppUtils.copyStream(input, zos, 8192);
                                        } catch (Throwable copyError) {
                                            try {
                                                throw copyError;
                                            } finally {
                                                AppUtils.closeSafely(input, copyError);
                                            }
                                        }
                                        AppUtils.closeSafely(input, null);
                                        // Each entry is closed before the next putNextEntry so its
                                        // size and checksum are written.
                                        zos.closeEntry();
                                    }
                                }
                            } catch (Throwable inner) {
                                try {
                                    throw inner;
                                } finally {
                                    // On any error while writing, the zip stream is closed with
                                    // the error attached and the error is rethrown to the catch
                                    // below.
                                    AppUtils.closeSafely(zos, inner);
                                }
                            }
                            // Closing writes the zip's central directory, so it must finish before
                            // the file is handed to another app.
                            AppUtils.closeSafely(zos, null);
                            int i2 = ShareProvider.flag;
                            Uri uri = AppUtils.getShareUri(zip);
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("application/zip");
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            intent.putExtra("android.intent.extra.SUBJECT",
                                    "aFig WB App originals \u00b7 " + cap);
                            // The ClipData copy of the URI together with flag 1,
                            // FLAG_GRANT_READ_URI_PERMISSION, lets the receiving app read the zip.
                            intent.setClipData(ClipData.newRawUri("", uri));
                            intent.addFlags(1);
                            // The intent goes to a DialogTask on the UI thread; ok is returned
                            // before anything is shown.
                            act.runOnUiThread(new DialogTask(this, intent, 2));
                            return "ok";
                        } catch (Exception afig) {
                            // Any packing or sharing exception is returned as its message, or as
                            // packing failed when it has none.
                            String afigMsg = afig.getMessage();
                            if (afigMsg == null) {
                                afigMsg = "packing failed";
                            }
                            return afigMsg;
                        }
                    }
                }
                return "the originals are not on this phone";
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // start receiving a capture file into its originals folder; the data comes through saveChunk
    @JavascriptInterface
    public final String keepBegin(String cap, String name) throws URISyntaxException {
        Checks.checkParameter(cap, "cap");
        Checks.checkParameter(name, "name");
        if (isAllowed()) {
            // The name is checked before anything touches disk; a refused origin, a bad name or a
            // bad serial all return an empty string.
            if (filePattern.toPattern().matcher(name).matches()) {
                File dir = capDir(cap);
                if (dir == null) {
                    return "";
                }
                dir.mkdirs();
                File file = new File(dir, name);
                // Any earlier file of that name is removed so saveChunk's appends start from
                // empty.
                file.delete();
                // The k prefix separates keep tokens from the s tokens of saveBegin; the mime slot
                // holds keep instead of a MIME type, and the file is written straight into the
                // capture folder.
                String token = "k" + System.nanoTime();
                // Locked because the map is a plain HashMap shared with saveChunk and the end
                // calls on other threads.
                synchronized (pendingSaves) {
                    Map<String, Pair<File, Pair<String, String>>> map = pendingSaves;
                    Pair<String, String> details = new Pair<>(name, "keep");
                    map.put(token, new Pair<>(file, details));
                }
                return token;
            }
        }
        return "";
    }

    @JavascriptInterface
    public final String keepEnd(String id) {
        Checks.checkParameter(id, "id");
        Pair<File, Pair<String, String>> entry;
        synchronized (pendingSaves) {
            // Removing the entry ends the transfer; later saveChunk calls with this id find
            // nothing and write nothing.
            entry = pendingSaves.remove(id);
        }
        if (entry == null) {
            return "";
        }
        // ok only if a regular file exists; a transfer with no chunks leaves none, since keepBegin
        // deleted it, and returns empty.
        return entry.getFirst().isFile() ? "ok" : "";
    }

    // ---- save a file into the phone's Downloads folder, sent in base64 chunks ----

    @JavascriptInterface
    public final String saveBegin(String name, String mime) throws URISyntaxException {
        Checks.checkParameter(name, "name");
        Checks.checkParameter(mime, "mime");
        if (!isAllowed()) {
            return "";
        } else {
            String token = "s" + System.nanoTime();
            // Every character other than letters, digits, dot, underscore, space and dash becomes
            // an underscore: my/report?.pdf becomes my_report_.pdf.
            Pattern pattern = Pattern.compile("[^A-Za-z0-9._ -]");
            Checks.checkExpression(pattern, "compile(...)");
            String replaceAll = pattern.matcher(name).replaceAll("_");
            Checks.checkExpression(replaceAll, "replaceAll(...)");
            // The first 120 characters are kept, and an empty name falls back to a fixed default.
            String trimmed = StringsKt.take(replaceAll, 120);
            if (trimmed.length() != 0) {
                name = trimmed;
            } else {
                name = "afig-file";
            }
            // Data lands in a cache file named by the token, not by the user's name, so two saves
            // of the same name don't collide.
            File file = new File(activity.getCacheDir(), token);
            file.delete();
            synchronized (pendingSaves) {
                Map<String, Pair<File, Pair<String, String>>> map = pendingSaves;
                Pair<String, String> details = new Pair<>(name, mime);
                Pair<File, Pair<String, String>> entry = new Pair<>(file, details);
                // The returned token is what the page passes to saveChunk and saveEnd.
                map.put(token, entry);
                return token;
            }
        }
    }

    @JavascriptInterface
    public final void saveChunk(String id, String b64) throws IOException, IllegalAccessException, InvocationTargetException {
        Checks.checkParameter(id, "id");
        Checks.checkParameter(b64, "b64");
        Pair<File, Pair<String, String>> entry;
        synchronized (pendingSaves) {
            // Only the lookup is locked; the append runs outside it, so the chunks of one token
            // need to arrive one call at a time and in order.
            entry = pendingSaves.get(id);
        }
        // Unknown or finished ids are ignored without an error.
        if (entry != null) {
            // Append mode: chunks that decode to 3000 and 1200 bytes give a 4200-byte file.
            FileOutputStream os = new FileOutputStream(entry.getFirst(), true);
            try {
                OutputStream output = os;
                // Flag 0 is Base64.DEFAULT; malformed base64 makes decode throw
                // IllegalArgumentException, which closes the stream and propagates to the caller.
                byte[] decoded = Base64.decode(b64, 0);
                output.write(decoded);
            } catch (Throwable err) {
                try {
                    throw err;
                } finally {
                    AppUtils.closeSafely(os, err);
                }
            }
            AppUtils.closeSafely(os, null);
        }
    }

    @JavascriptInterface
    public final String saveEnd(String id) {
        try {
            boolean ok;
            Checks.checkParameter(id, "id");
            Pair<File, Pair<String, String>> entry;
            synchronized (pendingSaves) {
                // Removed before copying, so a second saveEnd with the same id returns empty and
                // does nothing.
                entry = pendingSaves.remove(id);
            }
            if (entry == null) {
                return "";
            }
            File tmp = entry.getFirst();
            Pair<String, String> meta = entry.getSecond();
            String name = meta.getFirst();
            String mime = meta.getSecond();
            try {
                try {
                    // On Android 10 and later a MediaStore Downloads row in an app subfolder is
                    // created and filled; a null row goes to the failure path.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues values = new ContentValues();
                        values.put("_display_name", name);
                        values.put("mime_type", mime);
                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/aFig");
                        Uri out = activity.getContentResolver().insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (out == null) throw new Exception("no Downloads");
                        OutputStream output = activity.getContentResolver().openOutputStream(out);
                        Checks.checkNotNull(output);
                        try {
                            FileInputStream copyInput = new FileInputStream(tmp);
                            try {
                                AppUtils.copyStream(copyInput, output, 8192);
                            } catch (Throwable inner) {
                                try {
                                    throw inner;
                                } finally {
                                    AppUtils.closeSafely(copyInput, inner);
                                }
                            }
                            AppUtils.closeSafely(copyInput, null);
                        } catch (Throwable outer) {
                            try {
                                throw outer;
                            } finally {
                                AppUtils.closeSafely(output, outer);
                            }
                        }
                        AppUtils.closeSafely(output, null);
                    } else {
                        // Before Android 10 the file goes to the app's own external Downloads
                        // folder, replacing any file of the same name.
                        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (dir == null) throw new Exception("no storage");
                        File outFile = new File(dir, name);
                        FileInputStream input = new FileInputStream(tmp);
                        try {
                            FileOutputStream output = new FileOutputStream(outFile);
                            try {
                                AppUtils.copyStream(input, output, 8192);
                            } catch (Throwable inner) {
                                try {
                                    throw inner;
                                } finally {
                                    AppUtils.closeSafely(output, inner);
                                }
                            }
                            AppUtils.closeSafely(output, null);
                        } catch (Throwable outer) {
                            try {
                                throw outer;
                            } finally {
                                AppUtils.closeSafely(input, outer);
                            }
                        }
                        AppUtils.closeSafely(input, null);
                    }
                    MainActivity mainActivity = activity;
                    // A notice naming the file is posted to the UI thread on success; a failure
                    // posts ActionRunnable2 with the name and the error instead.
                    mainActivity.runOnUiThread(new NotifyTask(this, name, 0));
                    ok = true;
                } catch (Exception err) {
                    MainActivity mainActivity = activity;
                    mainActivity.runOnUiThread(new ActionRunnable2(this, name, err));
                    ok = false;
                }
            } finally {
                // The temporary file is deleted whether the copy succeeded or not.
                tmp.delete();
            }
            // Returns the sanitized name, e.g. my_report_.pdf, or empty on failure.
            return ok ? name : "";
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // delete a capture's originals, going on past files that can't be deleted
    @JavascriptInterface
    public final void keepFree(String cap) throws URISyntaxException {
        Checks.checkParameter(cap, "cap");
        if (!isAllowed()) return;
        File dir = capDir(cap);
        if (dir != null) {
            // Bottom-up order deletes each folder's contents before the folder itself and the
            // capture folder last, so each directory is empty when its delete runs.
            FileTreeWalk rec = FilesKt.walkBottomUp(dir);
            Iterator<File> it = rec.iterator();
            while (it.hasNext()) {
                File f = (File) it.next();
                if (!f.delete() && f.exists()) {
                    // keep going; one stuck file doesn't stop the rest
                }
            }
        }
    }

    // throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
        // T erases to Throwable, so the cast never fails and checked exceptions leave methods that
        // don't declare them; the RuntimeException return type lets callers write throw rethrow(e)
        // so the compiler sees the branch end.
        throw (T) err;
    }
}
