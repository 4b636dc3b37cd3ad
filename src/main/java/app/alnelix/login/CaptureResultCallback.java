/*
 * Passes the result of a single capture request to a thread waiting on the shared latch. A
 * completed capture stores its TotalCaptureResult in holder, and a failed one stores a text with
 * the failure reason in holder2. Both then count the latch down, so the waiter can tell the
 * outcomes apart by which holder is set.
 */
package app.alnelix.login;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

public final class CaptureResultCallback extends CameraCaptureSession.CaptureCallback {

    public final Ref.ObjectRef holder;
    public final CountDownLatch latch;
    public final Ref.ObjectRef holder2;


    public CaptureResultCallback(Ref.ObjectRef holder, CountDownLatch latch, Ref.ObjectRef holder2) {
        this.holder = holder;
        this.latch = latch;
        this.holder2 = holder2;
    }

    @Override // android.hardware.camera2.CameraCaptureSession.CaptureCallback
    public final void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
        // The full TotalCaptureResult is kept so the waiter can read the capture metadata for the
        // frame.
        holder.element = totalCaptureResult;
        latch.countDown();
    }

    @Override // android.hardware.camera2.CameraCaptureSession.CaptureCallback
    public final void onCaptureFailed(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureFailure captureFailure) {
        // For example, a failure reason of 1 yields "capture failed (1)".
        holder2.element = "capture failed (" + captureFailure.getReason() + ')';
        latch.countDown();
        latch.countDown();
    }
}
