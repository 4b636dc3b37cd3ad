/*
 * Drives MainActivity under Robolectric through password sign-in, browser sign-in with its
 * deep-link return and the returns it must refuse, the links under the form, and a signed-in
 * session's camera permission, file chooser, offline guide, back handling, refusal by the site and
 * the start-up update offer. Tests reach the activity's stored state through activity.store and
 * its WebView through Phone.web, while helpers find fields by hint, build fake WebView requests
 * and act out the site's sign-in page over HTTP. Whether a test starts signed in depends only on
 * calling Phone.signIn before launch.
 */
package app.alnelix.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import app.alnelix.login.AppWebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can hand new intents, the browser's return links, to the same running
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Phone.api();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private EditText field(String hint) {
        // Searches the whole content view, because the form's fields are found by hint rather than
        // by id.
        return findHint(activity.findViewById(android.R.id.content), hint);
    }

    private static EditText findHint(View view, String hint) {
        // Depth-first search that returns the first EditText whose hint equals the text;
        // String.valueOf makes a missing hint compare as "null" instead of throwing.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findHint(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // A fixed main-frame GET with a user gesture and no headers; only the URL differs from
        // call to call.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private AppWebViewClient client(WebView web) {
        // Fails with a ClassCastException if the WebView's client is not an AppWebViewClient.
        return (AppWebViewClient) shadowOf(web).getWebViewClient();
    }

    private boolean inSession() {
        WebView web = Phone.web(activity);
        // Signed-in session means a WebView exists and its last load began with the app-session
        // URL.
        return web != null && shadowOf(web).getLastLoadedUrl().startsWith("https://web.example/camera/app-session");
    }

    /** What the browser does on the site's sign-in page: signs in there and follows it back. */
    private static String signInOnSite(Uri browserUri, String login, String password) throws Exception {
        // Acts out the browser: posts the state and challenge taken from the app's sign-in URL
        // along with the credentials, and returns the Location of the site's 302 without following
        // it, which is the deep link the browser would open. The credentials are sent as given,
        // unencoded.
        HttpURLConnection conn = (HttpURLConnection) new URL(Phone.api().base() + "/camera/app-login").openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.getOutputStream().write(("state=" + URLEncoder.encode(browserUri.getQueryParameter("state"), "UTF-8")
            + "&challenge=" + URLEncoder.encode(browserUri.getQueryParameter("challenge"), "UTF-8")
            + "&login=" + login + "&password=" + password).getBytes());
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    private Uri openBrowserSignIn() {
        // The tap loads the site's sign-in URL into the in-app WebView; its state and challenge
        // parameters are what signInOnSite and the forged returns reuse.
        Phone.view(activity, "Continue with Google or Microsoft").performClick();
        return Uri.parse(shadowOf(Phone.web(activity)).getLastLoadedUrl());
    }

    @Test
    public void passwordSignInOpensTheSession() throws Exception {
        launch();
        field("Email or username").setText("ada@lab.example");
        field("Password").setText("lovelace42");
        Phone.view(activity, "Sign in").performClick();
        Phone.waitFor(this::inSession);
        WebView web = Phone.web(activity);
        assertEquals("Ada Lovelace", activity.store.getName());
        // The session load carries the stored token in the X-Afig-Token header, and the page gets
        // the AfigNative bridge.
        assertEquals(activity.store.readToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("X-Afig-Token"));
        assertNotNull(shadowOf(web).getJavascriptInterface("AfigNative"));
    }

    @Test
    public void signInFormReportsErrorsAndSendsAdminsToTheBrowser() throws Exception {
        launch();
        // Empty fields give an inline message without a network round trip.
        Phone.view(activity, "Sign in").performClick();
        assertTrue(Phone.view(activity, "Enter your email and password.").isShown());

        field("Email or username").setText("ada");
        field("Password").setText("wrong");
        // The keyboard's Done action submits the form just as the button does.
        field("Password").onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.waitFor(() -> Phone.find(activity.getWindow().getDecorView(), "Wrong email or password.") != null);
        // After a wrong password the button is enabled again and no token is stored.
        assertTrue(Phone.view(activity, "Sign in").isEnabled());
        assertNull(activity.store.readToken());

        // This account does not sign in through the form; instead the WebView loads the site's
        // login page with a state, as in browser sign-in.
        field("Email or username").setText("root");
        field("Password").setText("rootpass");
        Phone.view(activity, "Sign in").performClick();
        Phone.waitFor(() -> Phone.web(activity) != null);
        assertTrue(shadowOf(Phone.web(activity)).getLastLoadedUrl().startsWith("https://web.example/camera/app-login?state="));
    }

    @Test
    public void browserSignInComesBackSignedIn() throws Exception {
        launch();
        Uri browserUri = openBrowserSignIn();
        WebView web = Phone.web(activity);
        // Leaving for an outside sign-in provider is overridden (true): the system browser opens
        // the URL the WebView had loaded and a notice replaces the form.
        assertTrue(client(web).shouldOverrideUrlLoading(web, request("https://accounts.google.com/o/oauth2/auth")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(browserUri, browser.getData());
        assertTrue(Phone.view(activity, "Finish signing in in your browser. You will come back here.").isShown());

        // Delivers the site's redirect as the deep link; the activity completes the sign-in, opens
        // the session, stores the account name and clears the pending sign-in.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signInOnSite(browserUri, "ada", "lovelace42"))));
        Phone.waitFor(this::inSession);
        assertEquals("Ada Lovelace", activity.store.getName());
        assertNull(activity.store.readPending());
    }

    @Test
    public void browserReturnsThatDidNotStartHereAreRefused() throws Exception {
        launch();
        openBrowserSignIn();
        // A state other than the pending one is refused with a message.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://signin?code=abc&state=other")));
        assertNotNull(Phone.view(activity, "That sign-in did not start on this phone, or it took too long. Please try again."));

        Uri cancelled = openBrowserSignIn();
        // An error parameter with the matching state reports a cancelled sign-in.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("exampleapp://signin?error=access_denied&state=" + cancelled.getQueryParameter("state"))));
        assertNotNull(Phone.view(activity, "Sign-in cancelled."));

        // A code the site never gave is refused there, and its answer is shown.
        Uri bogus = openBrowserSignIn();
        // The state matches but the code is unknown, so the site is asked and its refusal is
        // shown; the wait covers that network call, and no token is stored.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("exampleapp://signin?code=bogus&state=" + bogus.getQueryParameter("state"))));
        Phone.waitFor(() -> Phone.find(activity.getWindow().getDecorView(),
            "This sign-in link has expired. Please sign in again.") != null);
        assertNull(activity.store.readToken());

        // Cancel under the browser notice drops the pending sign-in.
        openBrowserSignIn();
        WebView web = Phone.web(activity);
        // Moving on to an outside provider shows the browser notice with its Cancel button.
        client(web).shouldOverrideUrlLoading(web, request("https://login.microsoftonline.com/common"));
        Phone.view(activity, "Cancel").performClick();
        assertNull(activity.store.readPending());
        assertFalse(Phone.view(activity, "Cancel").isShown());
    }

    @Test
    @Config(qualifiers = "es")
    public void signInScreenSpeaksThePhonesLanguage() {
        launch();
        assertNotNull(Phone.view(activity, "Iniciar sesi\u00f3n"));
        assertNotNull(Phone.view(activity, "Acerca de \u00b7 versi\u00f3n 1.0.6"));
    }

    @Test
    public void linksUnderTheForm() {
        launch();
        Phone.view(activity, "Forgot password?").performClick();
        assertEquals("https://web.example/wp-login.php?action=lostpassword",
            shadowOf(activity).getNextStartedActivity().getDataString());
        Phone.view(activity, "Privacy policy").performClick();
        assertEquals("https://web.example/app/privacy/", shadowOf(activity).getNextStartedActivity().getDataString());
        // The about link, whose label carries the version, opens AboutActivity.
        Phone.view(activity, "About \u00b7 version 1.0.6").performClick();
        assertEquals(AboutActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionAsksForTheCameraAndChoosesFiles() throws Exception {
        // Signing in before launch makes the activity open straight into the session.
        Phone.signIn();
        launch();
        WebView web = Phone.web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String[] answer = new String[1];
        PermissionRequest fromSite = permission("https://web.example/camera/", answer);
        chrome.onPermissionRequest(fromSite);
        // A request from the site's origin makes the activity ask Android for the camera with
        // request code 7; a result of 0, PackageManager.PERMISSION_GRANTED, grants the page, while
        // a request from another origin is denied.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertEquals("granted", answer[0]);
        chrome.onPermissionRequest(permission("https://elsewhere.example/", answer));
        assertEquals("denied", answer[0]);

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        // The picker's result goes back to the page's callback as an array of the chosen URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/1")));
        assertEquals(Arrays.asList(Uri.parse("content://pics/1")), Arrays.asList(chosen[0]));
        chrome.onShowFileChooser(web, callback, params);
        // A cancelled picker still answers the callback, with null, so the page is not left
        // waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    private static PermissionRequest permission(String origin, String[] answer) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        };
    }

    @Test
    public void sessionPagesBackAndOfflineGuide() throws Exception {
        Phone.signIn();
        launch();
        WebView web = Phone.web(activity);
        // The quick start URL is intercepted and answered with the bundled PDF instead of a
        // network fetch.
        WebResourceResponse guide = client(web).shouldInterceptRequest(web, request("https://web.example/camera/quick-start/"));
        assertEquals("application/pdf", guide.getMimeType());
        InputStream asset = activity.getAssets().open("offline/aFig-WB-App-Quick-start.pdf");
        assertArrayEquals(asset.readAllBytes(), guide.getData().readAllBytes());

        // A sign-in page inside the session opens a new session on the camera page it leads to.
        assertTrue(client(web).shouldOverrideUrlLoading(web,
            request("https://web.example/wp-login.php?redirect_to=" + Uri.encode("https://web.example/camera/box?a=1"))));
        // The override replaced the WebView, so it is fetched again; the new session's "to"
        // parameter is the path and query of the redirect target, here "/camera/box?a=1".
        web = Phone.web(activity);
        assertEquals("/camera/box?a=1", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("to"));

        // Back asks the page through JavaScript: an answer of "1" keeps the activity open, and "0"
        // lets it finish.
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());

        // The site refusing the session goes back to sign-in.
        client(web).onReceivedHttpError(web, request("https://web.example/camera/app-session"),
            new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        // A 401 on the session URL replaces the session with the sign-in form.
        assertNotNull(Phone.view(activity, "Sign in"));
    }

    @Test
    public void newerReleaseIsOfferedAtStart() throws Exception {
        launch();
        // At launch the activity checks for a newer release and, finding one, shows the "Update
        // available" dialog.
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Accepting opens AboutActivity with the "update" extra set to true, which makes it check
        // and install by itself.
        assertTrue(about.getBooleanExtra("update", false));
    }
}
