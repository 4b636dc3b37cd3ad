/*
 * Passes the outcome of opening a camera to a thread blocked on the shared latch. An opened device
 * goes into holder, and a disconnect or error message goes into holder2. Each callback fills its
 * holder before counting down, so the waiter sees the value once the latch opens.
 */
package app.alnelix.login;

import android.hardware.camera2.CameraDevice;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

public final class CameraStateCallback extends CameraDevice.StateCallback {

    public final Ref.ObjectRef holder;
    public final CountDownLatch latch;
    public final Ref.ObjectRef holder2;

    public CameraStateCallback(Ref.ObjectRef holder, CountDownLatch latch, Ref.ObjectRef holder2) {
        this.holder = holder;
        this.latch = latch;
        this.holder2 = holder2;
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        // The device is closed here because no caller receives it. holder stays unset and only
        // holder2 reports the reason.
        cameraDevice.close();
        holder2.element = "disconnected";
        latch.countDown();
    }


    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onError(CameraDevice cameraDevice, int i) {
        cameraDevice.close();

        // For example, error code 3 produces "camera error 3".
        holder2.element = "camera error " + i;
        latch.countDown();
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onOpened(CameraDevice cameraDevice) {
        holder.element = cameraDevice;
        latch.countDown();
    }
}
