/*
 * One WebViewClient class with two behaviours fixed by the constructor: kind 0 (activity plus Uri)
 * watches the sign-in WebView, and kind 1 (WebBridge plus activity) watches the in-app site. Both
 * compare each navigation with the scheme of the site's base URL and the host from appHost, let
 * only specific paths load, and show a toast for the rest. Kind 1 also serves bundled files for
 * matching GET requests from MainActivity.offlineAssets, stores each page's host on the bridge,
 * and returns to sign-in when the app-session page answers 401. For those three callbacks kind 0
 * falls back to the base class.
 */
package app.alnelix.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.alnelix.wb.MainActivity;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public final class AppWebViewClient extends WebViewClient {

    /**
     * 0 for the sign-in client, 1 for the bridge client; every override switches on it.
     */
    public final int kind;
    /**
     * For kind 0 a Uri, opened in the browser when an identity-provider page is requested; for
     * kind 1 the WebBridge whose origin is updated.
     */
    public final Object payload;
    public final MainActivity owner;

    public AppWebViewClient(MainActivity owner, Uri addScheme) {
        super();
        this.kind = 0;
        this.owner = owner;
        this.payload = addScheme;
    }

    public AppWebViewClient(WebBridge bridge, MainActivity activity) {
        super();
        this.kind = 1;
        this.payload = bridge;
        this.owner = activity;
    }

    /**
     * Returning true keeps the WebView from loading the URL itself, and false lets it load.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        int i = 0;
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0:
                Uri url = webResourceRequest.getUrl();
                // Links in the app's own custom scheme are wrapped in a VIEW intent and given to
                // handleIntent. The WebView does not follow them, because the branch ends by
                // returning true.
                if (Intrinsics.areEqual(url.getScheme(), "exampleapp")) {
                    Intent intent = new Intent("android.intent.action.VIEW", url);
                    Object obj = MainActivity.offlineAssets;
                    mainActivity.handleIntent(intent);
                } else {
                    String scheme = url.getScheme();
                    String str = ApiClient.userAgent;
                    // On the app host with the base URL's scheme, only the login paths and the
                    // camera app-login path may load. For example, /wp-login.php?action=x loads,
                    // while /camera/list gets a toast and stays blocked.
                    if (Intrinsics.areEqual(scheme, Uri.parse("https://web.example").getScheme()) && Intrinsics.areEqual(url.getHost(), (String) mainActivity.appHost.getValue())) {
                        String path2 = url.getPath();
                        if (path2 == null) {
                            path2 = "";
                        }
                        if (path2.startsWith("/login") || path2.startsWith("/wp-login.php") || path2.startsWith("/camera/app-login")) {
                            return false;
                        }
                        Toast.makeText(mainActivity, Localizer.localize("Sign in first. The website is on afig.app on your computer."), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // identity-provider sign-in pages are handed to the system browser
                    String[] providers = {"accounts.google.com", "login.microsoftonline.com", "login.live.com",
                            "appleid.apple.com"};
                    // The set is rebuilt on every call, and mapCapacity(4) sizes it for the four
                    // hosts just listed.
                    Collection collection = new LinkedHashSet(MapsKt.mapCapacity(4));
                    for (; i < 4; i++) {
                        collection.add(providers[i]);
                    }
                    // An https request to one of these hosts opens the payload Uri, not the
                    // requested URL, in a browsable activity. If no activity accepts it, the
                    // exception is swallowed, but the notice is still shown.
                    if (Intrinsics.areEqual(url.getScheme(), "https") && collection.contains(url.getHost())) {
                        Uri uri = (Uri) this.payload;
                        try {
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", uri).addCategory("android.intent.category.BROWSABLE"));
                        } catch (Exception unused) {
                        }
                        mainActivity.showNotice(Localizer.localize("Finish signing in in your browser. You will come back here."));
                    }
                }
                // Every URL that reaches here, including ones matching neither rule, is blocked
                // without loading.
                return true;
            default:
                // In kind 1 the URL scheme may be null, so it is read as an empty string, which
                // never equals the base scheme and falls through to the toast.
                Uri url2 = webResourceRequest.getUrl();
                Object obj2 = MainActivity.offlineAssets;
                String scheme2 = url2.getScheme();
                if (scheme2 == null) {
                    scheme2 = "";
                }
                String str2 = ApiClient.userAgent;
                if (scheme2.equals(Uri.parse("https://web.example").getScheme()) && Intrinsics.areEqual(url2.getHost(), (String) mainActivity.appHost.getValue())) {
                    String path3 = url2.getPath();
                    if (path3 == null) {
                        path3 = "";
                    }
                    if (path3.startsWith("/login") || path3.startsWith("/wp-login.php")) {
                        String token = mainActivity.store.readToken();
                        if (token == null) {
                            mainActivity.showSignIn();
                            return true;
                        }
                        String redirectTo = url2.getQueryParameter("redirect_to");
                        String target;
                        if (redirectTo != null) {
                            Uri redirectUri = Uri.parse(redirectTo);
                            String redirectPath = redirectUri.getPath();
                            if (redirectPath == null) {
                                redirectPath = "";
                            }
                            String querySuffix = "";
                            String query = redirectUri.getQuery();
                            if (query != null) {
                                querySuffix = "?".concat(query);
                            }
                            target = redirectPath.concat(querySuffix);
                        } else {
                            target = null;
                        }
                        // only camera pages may be used as the landing page
                        mainActivity.openAppSession(token, target != null && target.startsWith("/camera/") ? target : null);
                        return true;
                    }
                    // Camera pages load in place, except the box- and app-login subpaths. For
                    // example, /camera and /camera/list load, while /camera/box-7 and /cameraX are
                    // blocked.
                    if ((path3.equals("/camera") || path3.startsWith("/camera/")) && !path3.startsWith("/camera/box-")
                            && !path3.startsWith("/camera/app-login")) {
                        return false;
                    }
                }
                // Other hosts, other schemes and unlisted paths all get this toast and are not
                // loaded.
                Toast.makeText(mainActivity, Localizer.localize("Open afig.app on your computer for this."), Toast.LENGTH_SHORT).show();
                return true;
        }
    }

    /**
     * Only kind 1 substitutes responses; kind 0 defers to the base class.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        int i = this.kind;
        MainActivity mainActivity = this.owner;
        WebResourceResponse response = null;
        switch (i) {
            case 1:
                Uri url = webResourceRequest.getUrl();
                String method = webResourceRequest.getMethod();
                // Only GET requests for the app host can be answered from bundled assets.
                if (Intrinsics.areEqual(method, "GET")) {
                    String host = url.getHost();
                    Object obj = MainActivity.offlineAssets;
                    if (Intrinsics.areEqual(host, (String) mainActivity.appHost.getValue())) {
                        String path = url.getPath();
                        if (path == null) {
                            path = "";
                        }
                        // trailing slashes are ignored when looking up the bundled copy
                        int end = path.length();
                        while (end > 0 && path.charAt(end - 1) == '/') {
                            end--;
                        }
                        // Trailing slashes are dropped before the lookup: "/guide//" becomes
                        // "/guide", and "/" becomes the empty key.
                        String key = path.substring(0, end);
                        String str2 = (String) ((Map) MainActivity.offlineAssets).get(key);
                        if (str2 != null) {
                            try {
                                // The MIME type comes only from the asset name: names ending in
                                // .pdf are served as application/pdf and all others as image/gif,
                                // read from assets under offline/. If opening fails, response
                                // stays null.
                                response = new WebResourceResponse(str2.endsWith(".pdf") ? "application/pdf" : "image/gif", null, mainActivity.getAssets().open("offline/".concat(str2)));
                            } catch (Exception unused) {
                            }
                        }
                    }
                }
                break;
            default:
                return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        // A null return lets the WebView fetch the request from the network as usual.
        return response;
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.kind) {
            case 1:
                WebBridge webBridge = (WebBridge) this.payload;
                String host = Uri.parse(url).getHost();
                String host2 = host;
                if (host == null) {
                    host2 = "";
                }
                // Every page start overwrites the bridge's origin. A URL with no host, such as
                // about:blank, stores an empty string.
                webBridge.origin = host2;
                break;
            default: {
                super.onPageStarted(webView, url, bitmap);
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        String path;
        switch (this.kind) {
            case 1:
                // Subresource errors and any status other than 401 are ignored, as is a 401 on any
                // path outside /camera/app-session.
                if (!webResourceRequest.isForMainFrame() || webResourceResponse.getStatusCode() != 401) {
                    break;
                }
                path = webResourceRequest.getUrl().getPath();
                if (path == null) {
                    path = "";
                }
                // a rejected app session sends the user back to sign-in
                if (!path.startsWith("/camera/app-session")) {
                    break;
                }
                Object obj = MainActivity.offlineAssets;
                this.owner.showSignIn();
                break;
            default: {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }
        }
    }
}
