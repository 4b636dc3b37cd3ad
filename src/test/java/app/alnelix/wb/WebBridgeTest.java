/*
 * Drives the WebBridge JavaScript interface of MainActivity's WebView under Robolectric, against
 * the ApiServer that Phone starts in-process, with three shadow classes from the stubs package
 * registered for the RAW camera path. Before each test, a sign-in stores a token, the activity
 * opens, the bridge registered as "AfigNative" is taken from the WebView, and a page on the site
 * is marked as started. Synchronous bridge calls are checked through their return values. rawShot
 * and rawUpload answer through a script that Phone.reply reads back by call id. Started
 * activities, dialogs and toasts appear later, so Phone.waitFor polls for them.
 */
package app.alnelix.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import app.alnelix.login.ApiClient;
import app.alnelix.login.AppUtils;
import app.alnelix.login.AppWebViewClient;
import app.alnelix.login.WebBridge;
import app.alnelix.stubs.ShadowRawCaptureSession;
import app.alnelix.stubs.ShadowRawDngCreator;
import app.alnelix.stubs.ShadowRawImageReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRawCaptureSession.class, ShadowRawImageReader.class, ShadowRawDngCreator.class})
public class WebBridgeTest {
    // Matches the server's WBC-XXXX-XXXX pattern; the lower-case form "wbc-ab12-cd34" is used
    // below to check rejection.
    private static final String CAP = "WBC-AB12-CD34";
    private MainActivity activity;
    private WebView web;
    private WebBridge bridge;
    // Kept so the sign-out tests can compare the stored token and retry an upload with it once it
    // is revoked.
    private String token;

    @Before
    public void openSession() throws Exception {
        // Must run before setupActivity, so the activity finds the token and the name "Ada
        // Lovelace" in the prefs when it starts.
        token = Phone.signIn();
        activity = Robolectric.setupActivity(MainActivity.class);
        web = Phone.web(activity);
        bridge = (WebBridge) shadowOf(web).getJavascriptInterface("AfigNative");
        // onlyTheSitesPagesReachTheBridge shows that the bridge answers only the site's pages, so
        // every test begins on a web.example page.
        pageStarted("https://web.example/camera/");
    }

    // Calls onPageStarted directly, which lets the bridge see the URL without any page being
    // loaded.
    private void pageStarted(String url) {
        ((AppWebViewClient) shadowOf(web).getWebViewClient()).onPageStarted(web, url, null);
    }

    // Only the last evaluated script is checked, so a reply followed by another script would be
    // missed; each asynchronous call is therefore awaited before the next one starts.
    private JSONObject answer(String id) throws InterruptedException {
        Phone.waitFor(() -> Phone.reply(web, id) != null);
        return Phone.reply(web, id);
    }

    // Runs a complete keep in three steps: keepBegin returns a transfer id, one Base64 chunk
    // follows, and keepEnd must answer "ok".
    private void keep(String name, byte[] bytes) throws Exception {
        String id = bridge.keepBegin(CAP, name);
        bridge.saveChunk(id, Base64.encodeToString(bytes, Base64.DEFAULT));
        assertEquals("ok", bridge.keepEnd(id));
    }

    // The file is empty but carries its own SHA-256, so the server can only refuse the upload
    // because of the token.
    private static void uploadWith(String token) throws Exception {
        File file = File.createTempFile("raw", ".dng");
        ApiClient.uploadFile("/wp-json/demo-capture/v1/captures/" + CAP + "/file", token,
            Map.of("sha256", AppUtils.sha256Hex(file)), file);
    }

    @Test
    public void onlyTheSitesPagesReachTheBridge() throws Exception {
        JSONObject info = new JSONObject(bridge.info());
        assertEquals("WB App", info.getString("app"));
        assertEquals("Ada Lovelace", info.getString("user"));
        assertFalse(info.getBoolean("raw"));
        // The activity starts later, so the test peeks without consuming it and then takes it with
        // getNextStartedActivity.
        bridge.about();
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // On a page from any other host, info gives "{}" and keepBegin refuses with "".
        pageStarted("https://originals.example/verify/" + CAP);
        assertEquals("{}", bridge.info());
        assertEquals("", bridge.keepBegin(CAP, "frame-1.png"));
    }

    @Test
    public void rawShotThenUploadReachesTheSite() throws Exception {
        // Adds back camera "0" with RAW capability and the sizes 32x24 and 64x48; only after this
        // does info report raw as true.
        Phone.addRawCamera();
        assertTrue(new JSONObject(bridge.info()).getBoolean("raw"));
        // "shot" is the call id that the reply script carries, and answer("shot") matches on it.
        bridge.rawShot("{\"exposureNs\":20000000,\"iso\":200,\"focusDistance\":2.5,\"cameraLabel\":\"back\"}", "shot");
        JSONObject shot = answer("shot");
        assertTrue(shot.toString(), shot.getBoolean("ok"));
        File frame = bridge.rawFrameFile();
        // the largest RAW size, 64 x 48 samples of 2 bytes
        assertEquals(64 * 48 * 2, shot.getLong("bytes"));
        assertEquals(AppUtils.sha256Hex(frame), shot.getString("sha256"));
        assertEquals(2.5, shot.getJSONObject("meta").getDouble("focusDistance"), 0.0);

        String sha = shot.getString("sha256");
        // The server stores the file under uploads/CAP/raw-0.dng, the name it uses when no valid
        // orig is sent.
        bridge.rawUpload("{\"id\":\"" + CAP + "\",\"meta\":{\"iso\":200}}", "up");
        assertTrue(answer("up").getBoolean("ok"));
        assertEquals(sha, AppUtils.sha256Hex(new File(Phone.api().uploads, CAP + "/raw-0.dng")));
        // After a successful upload, the frame is deleted from the phone.
        assertFalse(frame.exists());
    }

    @Test
    public void rawFailuresSayWhy() throws Exception {
        // This test adds no camera, so rawShot fails.
        bridge.rawShot("{}", "nocam");
        assertEquals("no RAW camera", answer("nocam").getString("why"));
        bridge.rawUpload("{\"id\":\"" + CAP + "\"}", "noframe");
        assertEquals("the RAW frame is no longer on this phone", answer("noframe").getString("why"));
        // No frame exists here either, yet the answer is "bad capture", not the missing-frame
        // message: the id is checked before the frame.
        bridge.rawUpload("{\"id\":\"wbc-ab12-cd34\"}", "badid");
        assertEquals("bad capture", answer("badid").getString("why"));

        // Three bytes in the frame file get past the frame check, so the failure comes from the
        // token.
        Files.write(bridge.rawFrameFile().toPath(), new byte[]{1, 2, 3});
        // Removes the token on the server only; the prefs still hold it, so the bridge still sends
        // it.
        ApiClient.postForm("/wp-json/afig-wbc/v1/app/signout", Map.of(), token);
        bridge.rawUpload("{\"id\":\"" + CAP + "\"}", "revoked");
        assertEquals("This phone was signed out. Please sign in again.", answer("revoked").getString("why"));
        // The frame stays for another try.
        assertTrue(bridge.rawFrameFile().exists());
        // With no local token, the bridge answers with its own message, which differs from the
        // server's 403 message above.
        activity.store.saveToken(null);
        bridge.rawUpload("{\"id\":\"" + CAP + "\"}", "signedout");
        assertEquals("this phone is signed out", answer("signedout").getString("why"));
    }

    @Test
    public void originalsAreKeptMovedAndFreed() throws Exception {
        // keepNote alone does not count as a kept original; keepHas stays false until a file is
        // written.
        bridge.keepNote(CAP, "{\"frame-1.png\":\"ab\"}");
        assertFalse(bridge.keepHas(CAP));
        keep("frame-1.png", new byte[]{1, 2});
        // A second keep of the same name replaces the file: chunks {3} and {4,5} give {3,4,5}, not
        // {1,2,3,4,5}.
        String id = bridge.keepBegin(CAP, "frame-1.png");
        bridge.saveChunk(id, Base64.encodeToString(new byte[]{3}, Base64.DEFAULT));
        bridge.saveChunk(id, Base64.encodeToString(new byte[]{4, 5}, Base64.DEFAULT));
        assertEquals("ok", bridge.keepEnd(id));
        File dir = bridge.capDir(CAP);
        assertArrayEquals(new byte[]{3, 4, 5}, Files.readAllBytes(new File(dir, "frame-1.png").toPath()));
        assertTrue(bridge.keepHas(CAP));
        // A name with "../" and a lower-case capture id are both refused with "".
        assertEquals("", bridge.keepBegin(CAP, "../frame-1.png"));
        assertEquals("", bridge.keepBegin("wbc-ab12-cd34", "frame-1.png"));
        // The transfer has already ended, so a second keepEnd gives "".
        assertEquals("", bridge.keepEnd(id));

        // keepRaw moves the 4-byte frame into the capture directory; a second call finds no frame
        // and reports ok as false.
        Files.write(bridge.rawFrameFile().toPath(), new byte[]{9, 9, 9, 9});
        JSONObject raw = new JSONObject(bridge.keepRaw(CAP));
        assertTrue(raw.getBoolean("ok"));
        assertEquals(4, raw.getLong("bytes"));
        assertFalse(bridge.rawFrameFile().exists());
        assertFalse(new JSONObject(bridge.keepRaw(CAP)).getBoolean("ok"));

        // keepFree deletes the capture's whole directory.
        bridge.keepFree(CAP);
        assertFalse(dir.exists());
    }

    @Test
    public void originalsGoToTheGalleryAndAreShared() throws Exception {
        keep("frame-2.png", new byte[]{2});
        keep("frame-1.png", new byte[]{1});
        keep("sigma32-1.tif", new byte[]{7});
        // Three files are kept but the count is "2": only the two .png files reach the gallery,
        // each prefixed with the capture id.
        assertEquals("2", bridge.keepGallery(CAP));
        ContentResolver resolver = activity.getContentResolver();
        List<String> names = new ArrayList<>();
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        assertEquals(List.of(CAP + "-frame-1.png", CAP + "-frame-2.png"), names);
        // A capture with no directory on the phone gives this message instead of a count.
        assertEquals("the originals are not on this phone", bridge.keepGallery("WBC-ZZZZ-ZZZZ"));

        assertEquals("ok", bridge.keepShare(CAP));
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity carries the SEND intent inside EXTRA_INTENT, and the zip's content
        // URI is its EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://app.alnelix.wb.share/" + CAP + "-originals.zip", zip.toString());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(resolver.openInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Unlike the gallery, the zip holds every kept file, the .tif included, under a folder
        // named after the capture, with README.txt first.
        assertEquals(List.of(CAP + "/README.txt", CAP + "/frame-1.png", CAP + "/frame-2.png", CAP + "/sigma32-1.tif"), entries);
        assertEquals("application/zip", resolver.getType(zip));
    }

    @Test
    public void filesAreSavedToDownloads() throws Exception {
        // The "/" in the name becomes "_", so the saved name is fig_1.pdf.
        String id = bridge.saveBegin("fig/1.pdf", "application/pdf");
        bridge.saveChunk(id, Base64.encodeToString("%PDF".getBytes(), Base64.DEFAULT));
        assertEquals("fig_1.pdf", bridge.saveEnd(id));
        // The transfer is closed after the first saveEnd, so a repeat gives "".
        assertEquals("", bridge.saveEnd(id));
        // The toast is shown later, so the test waits for it.
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saved to Downloads/aFig: fig_1.pdf", ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor c = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("fig_1.pdf", c.getString(1));
            Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0));
            try (java.io.InputStream in = resolver.openInputStream(saved)) {
                assertEquals("%PDF", new String(in.readAllBytes()));
            }
        }
        // A transfer whose data never came is not saved, and the toast says so.
        String empty = bridge.saveBegin("empty.pdf", "application/pdf");
        assertEquals("", bridge.saveEnd(empty));
        // The earlier toast is still the latest until the new one appears, so getText is never
        // null here and the loop waits for the new prefix.
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not save empty.pdf: "));
    }

    @Test
    public void signOutFromTheSession() throws Exception {
        bridge.signOut();
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out?", shadowOf(dialog).getTitle().toString());
        // Cancel keeps the session, so the stored token is unchanged.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(token, activity.store.readToken());

        bridge.signOut();
        // getLatestAlertDialog still returns the cancelled dialog, so the test waits for a
        // different instance.
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming shows "Signed out.", clears the stored token and removes the WebView.
        Phone.waitFor(() -> Phone.find(activity.getWindow().getDecorView(), "Signed out.") != null);
        assertNull(activity.store.readToken());
        assertNull(Phone.web(activity));
        // Retries until the server refuses the old token with its 403 message; a success or any
        // other error counts as not done yet.
        Phone.waitFor(() -> {
            try {
                uploadWith(token);
                return false;
            } catch (Exception e) {
                return "This phone was signed out. Please sign in again.".equals(e.getMessage());
            }
        });
    }
}
