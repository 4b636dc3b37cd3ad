/*
 * Runs the app's screens within this one activity by replacing the content view each time. refresh
 * chooses between the sign-in form built by showMessage and the site's camera pages built by
 * openAppSession, depending on whether TokenStore holds a token. showAccounts starts a browser
 * sign-in: it stores a random state, a PKCE verifier and the start time as the pending entry, then
 * loads the site's sign-in page. When the app is reopened through its link scheme, handleIntent
 * checks the returned state and age before handing the code to a worker thread. The session and
 * notice fields record which screen is showing, so back presses and showNotice act only on the
 * right screen. The permission and file-chooser callbacks are held here until their results
 * arrive.
 */
package app.alnelix.wb;

import app.alnelix.login.ActionRunnable2;
import app.alnelix.login.ActionSupplier;
import app.alnelix.login.AppChromeClient;
import app.alnelix.login.AppConstants;
import app.alnelix.login.AppUtils;
import app.alnelix.login.AppWebViewClient;
import app.alnelix.login.DownloadStartListener;
import app.alnelix.login.HostNameProvider;
import app.alnelix.login.Localizer;
import app.alnelix.login.LoginClickListener;
import app.alnelix.login.MainTask;
import app.alnelix.login.MenuClickListener;
import app.alnelix.login.ResultFinishCallback;
import app.alnelix.login.TokenStore;
import app.alnelix.login.ViewFactory;
import app.alnelix.login.WebBridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/** The app's start: the native sign-in screens, then the site's camera pages in a WebView. */
public final class MainActivity extends Activity {
    public static final String tag = "MainActivity";
    /** Pages on the app host, by path without trailing "/", served from files under assets/offline/. */
    public static final Map<String, String> offlineAssets =
        MapsKt.mapOf(new Pair<>("/camera/quick-start", "aFig-WB-App-Quick-start.pdf"));
    /** A browser sign-in must come back within this time. */
    private static final long pendingLimitMs = 10 * 60 * 1000L;

    public final Lazy appHost = LazyKt.lazy(new HostNameProvider());
    /**
     * Set in onCreate before refresh runs, because refresh reads the token from it.
     */
    public TokenStore store;
    /**
     * Held until onActivityResult hands the picked URIs back and clears it.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Held until onRequestPermissionsResult answers it and clears it.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Non-null only while the camera pages are showing. showMessage and showAccounts reset it, and
     * onBackPressed uses it to decide where back goes.
     */
    private WebView session;
    /**
     * A Ref, so the click listener and submitLogin both reach the button of the form currently
     * shown.
     */
    private Ref.ObjectRef<Button> signInButton;
    /**
     * Non-null only on the showAccounts screen. The other screens set it to null, so showNotice
     * does nothing there.
     */
    private LinearLayout notice;
    private TextView noticeText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new TokenStore(this);
        refresh();
        // Looks for a newer release off the UI thread; a found one offers itself in a dialog.
        new Thread(new MainTask(this, 0)).start();
        // Checked after refresh so that a message from a returning sign-in replaces the screen
        // refresh just built.
        handleIntent(getIntent());
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest link, and then the same handling as in
        // onCreate runs.
        setIntent(intent);
        handleIntent(intent);
    }

    public final int dp(int v) {
        // The result is truncated. At density 2.75, dp(10) is 27.5 and becomes 27, and dp(28)
        // gives 77.
        return (int) (((float) v) * getResources().getDisplayMetrics().density);
    }

    /** The web session when a token is stored, else the sign-in screen. */
    public final void refresh() {
        String token = store.readToken();
        if (token == null) {
            showSignIn();
        } else {
            openAppSession(token, null);
        }
    }

    public final void showSignIn() {
        showMessage(null);
    }

    /** The sign-in screen, with message shown under the form when it is not null. */
    public final void showMessage(String message) {
        // Clearing session sends back presses to the default handling. Clearing notice keeps
        // showNotice from touching a screen that is gone.
        session = null;
        notice = null;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(28);
        root.setPadding(pad, dp(40), pad, pad);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.afig_logo);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("aFig");
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(96), LinearLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(logo, logoParams);
        TextView title = text(Localizer.localize("WB App"), 24.0f, getColor(R.color.ink));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        ViewFactory fields = new ViewFactory(this, 0);
        EditText email = (EditText) fields.createView(false, Localizer.localize("Email or username"));
        EditText password = (EditText) fields.createView(true, Localizer.localize("Password"));
        root.addView(email, fullWidth(52));
        root.addView(password, fullWidth(52));
        // With no message, the red status line is GONE, so it takes no space.
        TextView status = text(message == null ? "" : message, 14.0f, 0xFFB3261E);
        status.setVisibility(message == null ? View.GONE : View.VISIBLE);
        root.addView(status);
        Button signIn = new Button(this);
        signIn.setText(Localizer.localize("Sign in"));
        signIn.setAllCaps(false);
        signIn.setTextSize(15.0f);
        signIn.setTextColor(Color.WHITE);
        signIn.setBackground(getDrawable(R.drawable.btn_blue));
        // A fresh Ref is made each time the form is built, so it points at this form's button.
        signInButton = new Ref.ObjectRef<>();
        signInButton.element = signIn;
        signIn.setOnClickListener(new LoginClickListener(email, password, status, signInButton, this));
        password.setOnEditorActionListener((v, actionId, event) -> {
            new ActionSupplier(this, 0).invoke();
            return true;
        });
        root.addView(signIn, fullWidth(48));
        ViewFactory links = new ViewFactory(this, 1);
        Function0<Unit> accounts = () -> {
            showAccounts();
            return Unit.INSTANCE;
        };
        root.addView((TextView) links.createView(accounts, Localizer.localize("Continue with Google or Microsoft")));
        root.addView((TextView) links.createView(new ActionSupplier(this, 1), Localizer.localize("Forgot password?")));
        root.addView(text(Localizer.localize("Same account as afig.app. No account yet? Create it on afig.app on your computer."),
            13.0f, getColor(R.color.muted)));
        TextView privacy = (TextView) links.createView(null, Localizer.localize("Privacy policy"));
        privacy.setOnClickListener(new MenuClickListener(this, 1));
        root.addView(privacy);
        // The key uses the middle-dot character so it matches the table entry exactly. The version
        // text is filled in after translation.
        TextView about = (TextView) links.createView(null, Localizer.format("About \u00b7 version %s", "1.0.6"));
        about.setOnClickListener(new MenuClickListener(this, 2));
        root.addView(about);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(root);
        AppUtils.applyInsetPadding(scroller);
        setContentView(scroller);
    }

    /** The IME action of the password field: the same as tapping "Sign in". */
    public final void submitLogin() {
        // performClick runs the same listener as a tap, so the keyboard action and the button
        // share one path.
        signInButton.element.performClick();
    }

    public final void openInBrowser(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            // No browser: nothing to open it with.
        }
    }

    /**
     * Sign-in through the site, where Google and Microsoft accounts work: its page in a WebView,
     * and the same address with a fresh state and PKCE challenge for the system browser.
     */
    public final void showAccounts() {
        // 16 random bytes give 22 URL-safe characters and 32 bytes give 43. Neither contains a
        // space, which the pending entry's format relies on.
        String state = randomKey(16);
        String verifier = randomKey(32);
        String challenge;
        try {
            // The challenge is the SHA-256 of the verifier's ASCII bytes in unpadded URL-safe
            // Base64, 43 characters long. Only the challenge goes into the address; the verifier
            // stays in the pending entry.
            challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            // SHA-256 is a required MessageDigest algorithm on Java platforms, so this path is not
            // expected to run.
            throw new IllegalStateException(e);
        }
        // This overwrites any earlier pending entry, so only the newest sign-in attempt can pass
        // handleIntent's state check.
        store.setPending(state + " " + verifier + " " + System.currentTimeMillis());
        Uri browserUri = Uri.parse(AppConstants.baseUrl + "/camera/app-login").buildUpon()
            .appendQueryParameter("state", state).appendQueryParameter("challenge", challenge).build();
        // With no session, back on this screen uses the default handling instead of asking a page.
        session = null;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(Localizer.localize("Sign in with aFig"), 18.0f, getColor(R.color.ink));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        notice = new LinearLayout(this);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setVisibility(View.GONE);
        noticeText = text("", 15.0f, getColor(R.color.ink));
        notice.addView(noticeText);
        Button cancel = new Button(this);
        cancel.setText(Localizer.localize("Cancel"));
        cancel.setAllCaps(false);
        cancel.setTextColor(getColor(R.color.ink));
        cancel.setBackground(getDrawable(R.drawable.btn_line));
        cancel.setOnClickListener(new MenuClickListener(this, 0));
        notice.addView(cancel, fullWidth(48));
        root.addView(notice);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new AppWebViewClient(this, browserUri));
        web.loadUrl(browserUri.toString());
        // Height 0 with weight 1 lets the WebView fill whatever space the title and notice leave.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        AppUtils.applyInsetPadding(root);
        setContentView(root);
    }

    /** Shows text above the sign-in page, with Cancel; null hides it. */
    public final void showNotice(String text) {
        // Outside the showAccounts screen, notice is null and the call does nothing.
        if (notice == null) return;
        noticeText.setText(text == null ? "" : text);
        notice.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** The browser's way back: exampleapp://…?code=…&state=… finishes the pending sign-in. */
    public final void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // An intent with no data or with another scheme, such as a plain launcher start, is
        // ignored.
        if (data == null || !"exampleapp".equals(data.getScheme())) return;
        // The entry is read and then cleared before any check, so a repeated return with the same
        // state finds nothing stored and fails.
        String pending = store.readPending();
        // A code is good for one try.
        store.setPending(null);
        // The entry is "state verifier time", and splitting gives exactly three parts because no
        // part contains a space.
        List<String> keys = pending == null ? Collections.emptyList() : Arrays.asList(pending.split(" "));
        // The checks short-circuit: a wrong part count stops before get is called. Then the state
        // must match, and the age must be at most 600,000 ms. For example, a sign-in started 11
        // minutes ago fails.
        if (keys.size() != 3 || !keys.get(0).equals(data.getQueryParameter("state"))
            || System.currentTimeMillis() - Long.parseLong(keys.get(2)) > pendingLimitMs) {
            showMessage(Localizer.localize("That sign-in did not start on this phone, or it took too long. Please try again."));
            return;
        }
        String code = data.getQueryParameter("code");
        // An error parameter counts as cancelled even if a code is also present.
        if (data.getQueryParameter("error") != null || code == null) {
            showMessage(Localizer.localize("Sign-in cancelled."));
            return;
        }
        // Hides the notice on the sign-in page, if that page is showing.
        showNotice(null);
        // The code and the three stored parts go to a worker thread.
        new Thread(new ActionRunnable2(code, keys, this, 1)).start();
    }

    /** The site's camera pages, signed in with the token; target is a /camera/ page to land on. */
    public final void openAppSession(String token, String target) {
        notice = null;
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // DOM storage is turned on only for these pages; the sign-in WebView in showAccounts turns
        // on JavaScript alone.
        web.getSettings().setDomStorageEnabled(true);
        WebBridge bridge = new WebBridge(this, web);
        web.setWebViewClient(new AppWebViewClient(bridge, this));
        web.setWebChromeClient(new AppChromeClient(this));
        web.setDownloadListener(new DownloadStartListener());
        // Pages reach the bridge as window.AfigNative. The same bridge object is also given to the
        // WebViewClient.
        web.addJavascriptInterface(bridge, "AfigNative");
        Uri.Builder url = Uri.parse(AppConstants.baseUrl + "/camera/app-session").buildUpon();
        if (target != null) url.appendQueryParameter("to", target);
        // The token travels as a request header on this first load, not in the URL.
        web.loadUrl(url.build().toString(), MapsKt.mapOf(new Pair<>("X-Afig-Token", token)));
        // session is set after the view is built, so back presses are routed to the page only once
        // it exists.
        session = web;
        AppUtils.applyInsetPadding(web);
        setContentView(web);
    }

    /** In the session, back goes to the page first; the page answers 1 when it handled it. */
    @Override
    public final void onBackPressed() {
        if (session == null) {
            super.onBackPressed();
            return;
        }
        // The script yields 1 only if the page defines __afigBack and it returns a truthy value. A
        // page without the hook yields 0.
        session.evaluateJavascript("(window.__afigBack && window.__afigBack()) ? 1 : 0", new ResultFinishCallback(this));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only request code 7 is handled here; any other code returns at once.
        if (requestCode != 7) return;
        PermissionRequest request = pendingPermissionRequest;
        // The field is cleared before use, so each pending request is answered once.
        pendingPermissionRequest = null;
        if (request == null) return;
        // Only the first result is checked, and a grant covers video capture alone.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            request.deny();
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 8 is handled here. The callback is cleared before it is called, so it
        // is answered once.
        if (requestCode != 8) return;
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        if (callback == null) return;
        Uri[] picked = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Multiple picks arrive as ClipData, while a single pick may only set getData, so both
            // are checked in that order.
            if (clip != null) {
                picked = new Uri[clip.getItemCount()];
                for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                picked = new Uri[]{data.getData()};
            }
        }
        // null tells the page that nothing was chosen.
        callback.onReceiveValue(picked);
    }

    private TextView text(String s, float sizeSp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(color);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    private LinearLayout.LayoutParams fullWidth(int heightDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp));
        // Every full-width row gets a 10 dp gap above it.
        lp.topMargin = dp(10);
        return lp;
    }

    private static String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        // Each call draws fresh bytes from SecureRandom and encodes them without padding or line
        // breaks.
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
