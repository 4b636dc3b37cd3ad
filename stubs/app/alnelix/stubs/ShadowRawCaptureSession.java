/*
 * Stand-in for the camera device's capture, for Robolectric, the app's host here. Robolectric's
 * capture session configures but never completes a capture; this one exposes the RAW frame of
 * every ImageReader the request targets (ShadowRawImageReader) and then reports the capture as
 * completed, with the exposure, sensitivity and timestamp of the shot, through the callback's
 * handler. Named by the tests and the launcher in @Config(shadows = ...). Not the real camera.
 */
package app.alnelix.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowRawCaptureSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl session;

    @Override
    @Implementation(minSdk = 28)
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        Integer iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);
        // Without manual settings the shot is auto-exposed, as 1/60 s at ISO 100.
        long exposureNs = exposure == null ? 16_666_667L : exposure;
        int sensitivity = iso == null ? 100 : iso;
        long timestamp = SystemClock.elapsedRealtimeNanos();
        for (Surface target : request.getTargets()) {
            ShadowRawImageReader.expose(target, exposureNs, sensitivity, timestamp);
        }
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ShadowCaptureResult values = Shadow.extract(result);
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        values.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs);
        values.set(CaptureResult.SENSOR_SENSITIVITY, sensitivity);
        handler.post(() -> callback.onCaptureCompleted(session, request, result));
        return 1;
    }
}
