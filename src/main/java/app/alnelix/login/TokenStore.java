/*
 * Keeps the phone's sign-in state in a private preferences file and takes single RAW photos with
 * the camera2 API. The token, account name and pending browser sign-in each live under one key.
 * Saving a null token removes the name as well, and setPending(null) drops the pending entry.
 * captureRaw picks a back camera and its largest RAW size, then opens the camera, a capture
 * session and one capture, in that order, on its own handler thread, blocking the caller on a
 * latch at each step. It then writes the frame as DNG and returns its size, hash and settings as
 * JSON. Its finally block closes the image, session, device and reader and stops the thread
 * whether or not the capture succeeded.
 */
package app.alnelix.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * The stored sign-in (token, account name, pending browser sign-in) and the RAW camera.
 */
public final class TokenStore {
    /**
     * All sign-in keys share this one file. apply() updates memory at once and writes to disk in
     * the background.
     */
    public final SharedPreferences prefs;
    public final CameraManager cameraManager;

    public TokenStore(Context context) {
        // WebBridge.info reads "name" from the same file.
        prefs = context.getSharedPreferences("afig_wb", Context.MODE_PRIVATE);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Null means no token has been saved, or this phone was signed out.
     */
    public final String readToken() {
        return prefs.getString("token", null);
    }

    /** A null token signs this phone out, and the account name goes with it. */
    public final void saveToken(String token) {
        if (token == null) {
            // Both keys are removed in one edit, so the name goes with the token.
            prefs.edit().remove("token").remove("name").apply();
        } else {
            // Saving a token leaves any stored name as it is.
            prefs.edit().putString("token", token).apply();
        }
    }

    public final String getName() {
        // Returns an empty string, not null, when no name is stored.
        return prefs.getString("name", "");
    }

    /** The browser sign-in under way, as "state verifier time"; null when none. */
    public final String readPending() {
        return prefs.getString("pending", null);
    }

    /**
     * The sign-in flow stores three space-separated parts and reads them back by splitting on
     * spaces, so no part may contain a space.
     */
    public final void setPending(String pending) {
        if (pending == null) {
            prefs.edit().remove("pending").apply();
        } else {
            prefs.edit().putString("pending", pending).apply();
        }
    }

    public static boolean supportsRaw(CameraCharacteristics characteristics) {
        // A missing capability list counts as no RAW support.
        int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        return caps != null
            && ArraysKt.contains(caps, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
    }

    /**
     * Takes one manual RAW frame with the first back camera that supports RAW and writes it as DNG
     * into file. Runs on a worker thread: each camera step is waited on with a time limit.
     */
    public final JSONObject captureRaw(long exposureNs, int iso, Double focusDistance, String cameraLabel,
                                       File file) throws Exception {
        String cameraId = null;
        CameraCharacteristics chars = null;
        // Cameras are tried in the order getCameraIdList gives. The first back-facing one with RAW
        // wins, even if a later one would also qualify.
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            Integer facing = c.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && supportsRaw(c)) {
                cameraId = id;
                chars = c;
                break;
            }
        }
        if (cameraId == null) throw new CaptureException("no RAW camera");
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A camera with no stream map, or with no RAW_SENSOR sizes, fails with its own message
        // rather than a null pointer.
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.RAW_SENSOR);
        if (sizes == null || sizes.length == 0) throw new CaptureException("no RAW size");
        Size size = sizes[0];
        for (Size s : sizes) {
            // Picks the size with the most pixels. The product is taken as a long so large sizes
            // cannot overflow int, and a tie keeps the earlier size. For example, 4032x3024 =
            // 12,192,768 beats 4000x3000 = 12,000,000.
            if ((long) s.getWidth() * s.getHeight() > (long) size.getWidth() * size.getHeight()) size = s;
        }
        // Camera callbacks need a looper of their own: this thread only waits on latches.
        HandlerThread thread = new HandlerThread("raw-capture");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // A limit of one image is enough, because only one frame is requested.
        ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.RAW_SENSOR, 1);
        CameraDevice device = null;
        CameraCaptureSession session = null;
        Ref.ObjectRef image = new Ref.ObjectRef();
        try {
            Ref.ObjectRef opened = new Ref.ObjectRef();
            Ref.ObjectRef error = new Ref.ObjectRef();
            CountDownLatch openLatch = new CountDownLatch(1);
            cameraManager.openCamera(cameraId, new CameraStateCallback(opened, openLatch, error), handler);
            await(openLatch, "the camera did not open");
            device = (CameraDevice) opened.element;
            // A null device after the latch means the open did not succeed, and the error text
            // becomes the exception message.
            if (device == null) throw new CaptureException((String) error.element);

            Ref.ObjectRef configured = new Ref.ObjectRef();
            CountDownLatch sessionLatch = new CountDownLatch(1);
            // The reader's surface is the session's only output, so the request can target nothing
            // else.
            device.createCaptureSession(Collections.singletonList(reader.getSurface()),
                new SessionStateCallback(configured, sessionLatch), handler);
            await(sessionLatch, "the capture session did not start");
            session = (CameraCaptureSession) configured.element;
            if (session == null) throw new CaptureException("the capture session failed");

            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface());
            // Auto-exposure is turned off when either value is positive, and a value of 0 or less
            // is left out of the request. For example, exposureNs 10,000,000 with iso 0 sets only
            // the exposure time.
            if (exposureNs > 0 || iso > 0) {
                request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                if (exposureNs > 0) request.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureNs);
                if (iso > 0) request.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            }
            if (focusDistance != null) {
                // Autofocus is turned off only when a distance is given. The value is in camera2's
                // lens focus units, diopters, where 0 means infinity.
                request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                request.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance.floatValue());
            }
            // One latch for the result and the frame: a failed capture counts it down twice.
            Ref.ObjectRef result = new Ref.ObjectRef();
            Ref.ObjectRef failure = new Ref.ObjectRef();
            CountDownLatch shot = new CountDownLatch(2);
            // The listener is attached before the capture is issued, so the frame has a receiver
            // when it arrives.
            reader.setOnImageAvailableListener(new ImageCaptureListener(image, shot), handler);
            session.capture(request.build(), new CaptureResultCallback(result, shot, failure), handler);
            await(shot, "the camera gave no frame");
            // A recorded failure message is thrown as is. Otherwise, the capture result and the
            // image are taken from their two refs.
            if (failure.element != null) throw new CaptureException((String) failure.element);

            // DngCreator combines the camera's static characteristics with this frame's capture
            // result to fill the DNG metadata.
            DngCreator dng = new DngCreator(chars, (CaptureResult) result.element);
            FileOutputStream out = new FileOutputStream(file);
            try {
                dng.writeImage(out, (Image) image.element);
            } finally {
                // out closes before dng, and both close even when writeImage throws.
                AppUtils.closeSafely(out, null);
                dng.close();
            }
            // The hash is computed by reading the written file back, so it covers exactly what
            // landed on disk.
            return new JSONObject().put("bytes", file.length()).put("sha256", AppUtils.sha256Hex(file))
                .put("width", size.getWidth()).put("height", size.getHeight()).put("camera", cameraId)
                .put("cameraLabel", cameraLabel).put("exposureNs", exposureNs).put("iso", iso)
                .put("focusDistance", focusDistance == null ? JSONObject.NULL : focusDistance);
        } finally {
            // The image is closed first, then the session, the device and the reader, in reverse
            // order of their use.
            if (image.element != null) ((Image) image.element).close();
            if (session != null) session.close();
            if (device != null) device.close();
            reader.close();
            // quitSafely lets callbacks already queued run before the thread's looper stops.
            thread.quitSafely();
        }
    }

    private static void await(CountDownLatch latch, String timeout) throws Exception {
        // Each step gets its own 10-second limit, so opening, configuring and the shot together
        // can wait about 30 seconds.
        if (!latch.await(10, TimeUnit.SECONDS)) throw new CaptureException("timeout: " + timeout);
    }
}
