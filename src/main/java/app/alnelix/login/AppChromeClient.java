/*
 * WebChromeClient for MainActivity's WebView that handles the video poster, camera permission
 * prompts from pages, and file-picker requests. Camera access is granted only to pages whose
 * origin host equals the appHost value. When the runtime CAMERA permission is not held yet, the
 * request is parked in pendingPermissionRequest and the activity asks for it with request code 7,
 * leaving the grant to that permission result. File picks are stored in fileChooserCallback and
 * launched with request code 8.
 */
package app.alnelix.login;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.alnelix.wb.MainActivity;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppChromeClient extends WebChromeClient {
    public final MainActivity owner;

    public AppChromeClient(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        // A freshly created ARGB_8888 bitmap is fully transparent, so videos show a blank 1x1
        // poster instead of the WebView's default graphic.
        Bitmap create = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        return create;
    }


    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        MainActivity mainActivity = this.owner;
        String host = permissionRequest.getOrigin().getHost();
        Object obj = MainActivity.offlineAssets;
        if (Intrinsics.areEqual(host, (String) mainActivity.appHost.getValue())) {
            String[] resources = permissionRequest.getResources();
            if (ArraysKt.contains(resources, "android.webkit.resource.VIDEO_CAPTURE")) {
                // A result of 0 is PackageManager.PERMISSION_GRANTED, so only the video-capture
                // resource is granted right away.
                if (mainActivity.checkSelfPermission("android.permission.CAMERA") == 0) {
                    permissionRequest.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                } else {
                    mainActivity.pendingPermissionRequest = permissionRequest;
                    mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 7);
                }
                return;
            }
        }
        // Refused here: requests from any other host, and requests from the app host that do not
        // ask for video capture.
        permissionRequest.deny();
    }


    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.owner;
        // A chooser still pending from an earlier call is answered with null first, because
        // WebView expects each callback to be answered. The new callback then replaces it.
        ValueCallback<Uri[]> valueCallback2 = mainActivity.fileChooserCallback;
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        try {
            mainActivity.startActivityForResult(fileChooserParams.createIntent(), 8);
            return true;
        } catch (Exception unused) {
            mainActivity.fileChooserCallback = null;
            return false;
        }
    }
}
