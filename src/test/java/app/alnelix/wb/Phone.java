package app.alnelix.wb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.alnelix.login.ApiClient;
import app.alnelix.stubs.ApiServer;

import java.util.function.BooleanSupplier;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** What the tests share: the stand-in API server, the phone's camera and prefs, and waiting. */
final class Phone {
    private static ApiServer api;

    private Phone() {
    }

    /** The API stand-in, started once, with ApiClient pointed at it. */
    static synchronized ApiServer api() throws Exception {
        if (api == null) api = ApiServer.start(0);
        System.setProperty("wb.api", api.base());
        return api;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in ada on the stand-in, as LoginTask does, and stores the token and name. */
    static String signIn() throws Exception {
        api();
        JSONObject body = ApiClient.postForm("/wp-json/afig-wbc/v1/app/login",
            MapsKt.mapOf(new Pair<>("login", "ada"), new Pair<>("password", "lovelace42"), new Pair<>("device", "t")), null);
        context().getSharedPreferences("afig_wb", 0).edit().putString("token", body.getString("token"))
            .putString("name", body.getString("name")).commit();
        return body.getString("token");
    }

    static void addRawCamera() {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics values = Shadow.extract(chars);
        values.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        values.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW});
        values.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, 0);
        values.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.RAW_SENSOR, new Size(32, 24))
            .addOutputSize(ImageFormat.RAW_SENSOR, new Size(64, 48)).build());
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
    }

    /** Lets worker threads go on and runs what they post to the UI thread, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The screen's view showing text, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The screen's view showing text; fails when there is none. */
    static TextView view(android.app.Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no view shows " + text);
        return found;
    }

    /** The WebView the activity shows, or null. */
    static WebView web(android.app.Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof WebView) return (WebView) content;
        if (content instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++) {
                if (((ViewGroup) content).getChildAt(i) instanceof WebView) return (WebView) ((ViewGroup) content).getChildAt(i);
            }
        }
        return null;
    }

    /** The bridge's answer to call id, from the last script run in web; null before it comes. */
    static JSONObject reply(WebView web, String id) {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        String head = "window.__afigNat(" + JSONObject.quote(id) + ",";
        if (script == null || !script.startsWith(head)) return null;
        try {
            return new JSONObject((String) new org.json.JSONTokener(script.substring(head.length(), script.length() - 1)).nextValue());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
