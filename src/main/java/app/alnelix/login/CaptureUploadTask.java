/*
 * Background Runnable that answers one web-page request for a WebBridge, identified by callbackId.
 * Kind 0 parses the capture settings JSON, calls TokenStore.captureRaw with the bridge's
 * rawFrameFile as the destination, and replies with byte count, sha256 and metadata. Other kinds
 * upload that same file to the capture's endpoint using the stored token, and delete it after the
 * upload call returns. Results and errors both go back to the page through evaluateReply or
 * replyError with the callback id.
 */
package app.alnelix.login;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class CaptureUploadTask implements java.lang.Runnable {
    public final int kind;
    public final String requestJson;
    public final WebBridge owner;
    public final String callbackId;

    public CaptureUploadTask(String requestJson, WebBridge owner, String callbackId, int type) {
        this.kind = type;
        this.requestJson = requestJson;
        this.owner = owner;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        String str3 = "";
        String str2 = this.callbackId;
        WebBridge owner = this.owner;
        String str = this.requestJson;
        switch (this.kind) {
            case 0:
                try {
                    // lets the catch clause below name the capture failure
                    if (false) {
                        throw (CaptureException) null;
                    }
                    JSONObject request = new JSONObject(str);
                    TokenStore storage = owner.storage;
                    // Missing fields fall back to 0 or an empty label. isNull is true for both an
                    // absent and a JSON-null focusDistance, which then becomes null.
                    long exposureNs = request.optLong("exposureNs", 0L);
                    int iso = request.optInt("iso", 0);
                    Double focusDistance = request.isNull("focusDistance") ? null
                            : Double.valueOf(request.optDouble("focusDistance"));
                    String cameraLabel = request.optString("cameraLabel", "");
                    // The returned metadata must hold bytes and sha256. If either is missing,
                    // getLong or getString throws and the generic catch replies with the error.
                    JSONObject meta = storage.captureRaw(exposureNs, iso, focusDistance, cameraLabel, owner.rawFrameFile());
                    JSONObject reply = new JSONObject().put("ok", true).put("bytes", meta.getLong("bytes"))
                            .put("sha256", meta.getString("sha256")).put("meta", meta);
                    owner.evaluateReply(str2, reply);
                } catch (CaptureException ex) {
                    // A failed capture deletes the raw file, so a later upload finds no file and
                    // refuses with "no longer on this phone".
                    owner.rawFrameFile().delete();
                    String message = ex.getMessage();
                    owner.replyError(str2, message == null ? "no RAW frame" : message);
                } catch (SecurityException ex) {
                    owner.rawFrameFile().delete();
                    // A SecurityException is reported to the page as camera permission being off.
                    owner.replyError(str2, "camera permission is off");
                } catch (Exception ex2) {
                    owner.rawFrameFile().delete();
                    String message = ex2.getMessage();
                    // The message, or the exception's simple class name if there is none, is cut
                    // to at most 120 characters inside the parentheses.
                    owner.replyError(str2, "the camera refused ("
                            + StringsKt.take(message == null ? ex2.getClass().getSimpleName() : message, 120) + ")");
                }
                return;
            default:
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String string = jsonObject.getString("id");
                    // The id must be WBC- followed by two groups of four uppercase letters or
                    // digits, such as WBC-AB12-9XYZ. Anything else, or a missing id (which makes
                    // getString throw), fails before the file or network is touched.
                    Pattern pattern = Pattern.compile("^WBC-[A-Z0-9]{4}-[A-Z0-9]{4}$");
                    if (!pattern.matcher(string).matches()) {
                        throw new Exception("bad capture");
                    }
                    File file = owner.rawFrameFile();
                    if (!file.exists()) {
                        throw new Exception("the RAW frame is no longer on this phone");
                    }
                    // The token is read through a new TokenStore on the bridge's activity, not
                    // through owner.storage.
                    String token = new TokenStore(owner.activity).readToken();
                    if (token == null) {
                        throw new Exception("this phone is signed out");
                    }
                    String userAgent = ApiClient.userAgent;
                    // For example, id WBC-AB12-9XYZ gives
                    // /wp-json/demo-capture/v1/captures/WBC-AB12-9XYZ/file.
                    String uploadPath = "/wp-json/demo-capture/v1/captures/" + string + "/file";
                    Pair[] array2 = new Pair[5];
                    array2[0] = new Pair<>("role", "raw");
                    array2[1] = new Pair<>("i", "0");
                    // The hash is computed from the file as it is now on disk, just before
                    // sending.
                    array2[2] = new Pair<>("sha256", AppUtils.sha256Hex(file));
                    JSONObject optJSONObject = jsonObject.optJSONObject("meta");
                    String s2;
                    if (optJSONObject != null) {
                        s2 = optJSONObject.toString();
                    } else {
                        s2 = null;
                    }
                    // An absent or non-object meta field is sent as an empty string.
                    if (s2 != null) {
                        str3 = s2;
                    }
                    array2[3] = new Pair<>("meta", str3);
                    array2[4] = new Pair<>("orig", "raw-0.dng");
                    ApiClient.uploadFile(uploadPath, token, MapsKt.mapOf(array2), file);
                    // The file is deleted only when uploadFile returns without throwing. On
                    // failure it stays on disk, so the upload can be requested again.
                    file.delete();
                    owner.evaluateReply(str2, new JSONObject().put("ok", true));
                    return;
                } catch (Exception ex3) {
                    String message2 = ex3.getMessage();
                    owner.replyError(str2, message2 == null ? "upload failed" : message2);
                }
        }
    }
}
