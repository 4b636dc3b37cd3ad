/*
 * The owner is cast to a different type per kind: a SupportMailer for kinds 0 and 1 and a
 * WebBridge for the rest. The camera check returns a boxed Boolean while the other kinds return
 * Unit, so a caller reading the result must know which kind it built.
 */
package app.alnelix.login;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Kind 0 opens the privacy page, kind 1 drafts a support e-mail with device details, any other
 *  kind reports whether a back camera supports RAW capture. */
public final class SettingsAction implements Function0 {
    private final Object owner;
    private final int kind;

    public SettingsAction(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                ((SupportMailer) owner).invoke("/wb-app/privacy/");
                return Unit.INSTANCE;
            }
            case 1: {
                // The details block forms the whole body below the user's space, for example
                // "\n\n—\nApp 1.0.6 · Android 14 · maker model". The version number here and in
                // the subject is fixed in the code.
                String info = "\n\n\u2014\n"
                    + "App 1.0.6 \u00b7 Android " + Build.VERSION.RELEASE
                    + " \u00b7 " + Build.MANUFACTURER + " " + Build.MODEL;
                 ((SupportMailer) owner).emailSupport((String)(info), "Acme Viewer 1.0.6");
                return Unit.INSTANCE;
            }
            default: {
                // For this kind, owner must be a WebBridge whose storage.cameraManager holds the
                // CameraManager.
                CameraManager mgr = ((WebBridge) owner).storage.cameraManager;
                boolean supported;
                try {
                    String[] ids = mgr.getCameraIdList();
                    int i = 0;
                    int length = ids.length;
                    // The loop stops at the first back-facing camera for which supportsRaw holds.
                    // Reaching the end of the list, including an empty list, gives false.
                    while (true) {
                        if (i >= length) {
                            supported = false;
                            break;
                        }
                        CameraCharacteristics chars = mgr.getCameraCharacteristics(ids[i]);
                        Integer facing = (Integer) chars.get(CameraCharacteristics.LENS_FACING);
                        // LENS_FACING can be absent, so null is checked before the value is
                        // unboxed and compared.
                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK
                            && TokenStore.supportsRaw(chars)) {
                            supported = true;
                            break;
                        }
                        i++;
                    }
                } catch (Exception e) {
                    // Any failure reading the camera list or a camera's characteristics counts as
                    // no RAW support.
                    supported = false;
                }
                return supported;
            }
        }
    }
}
