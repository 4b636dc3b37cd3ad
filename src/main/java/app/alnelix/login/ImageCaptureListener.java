/*
 * ImageReader listener that hands the first available image to a thread waiting on the shared
 * latch, through a Ref holder. Once holder is set, later images are not acquired here and remain
 * in the reader's queue.
 */
package app.alnelix.login;

import android.media.ImageReader;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

public final class ImageCaptureListener implements ImageReader.OnImageAvailableListener {

    public final Ref.ObjectRef holder;
    public final CountDownLatch latch;

    public ImageCaptureListener(Ref.ObjectRef holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        // only the first frame is kept
        if (holder.element == null) {
            // acquireNextImage passes the Image to whoever reads holder, and that reader must
            // close it to free the reader's buffer.
            holder.element = imageReader.acquireNextImage();
            latch.countDown();
        }
    }
}
