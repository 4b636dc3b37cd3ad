/*
 * Reports the outcome of configuring a camera capture session to a thread waiting on the shared
 * latch. A configured session goes into holder, while a failure leaves holder untouched. Both
 * release the latch, so if holder started empty, an empty holder after the wait means
 * configuration failed.
 */
package app.alnelix.login;

import android.hardware.camera2.CameraCaptureSession;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

public final class SessionStateCallback extends CameraCaptureSession.StateCallback {

    public final Ref.ObjectRef holder;
    public final CountDownLatch latch;


    public SessionStateCallback(Ref.ObjectRef holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override // android.hardware.camera2.CameraCaptureSession.StateCallback
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        latch.countDown();
    }

    @Override // android.hardware.camera2.CameraCaptureSession.StateCallback
    public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
        holder.element = cameraCaptureSession;
        latch.countDown();
    }
}
