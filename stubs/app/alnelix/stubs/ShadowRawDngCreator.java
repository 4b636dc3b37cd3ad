/*
 * Stand-in for DngCreator's native writer, for Robolectric, the app's host here, where it writes
 * nothing. DngCreator's own checks still run; its native write gets the image's bytes and this
 * writes them to the stream as they are (no DNG/TIFF wrapping). Named by the tests and the
 * launcher in @Config(shadows = ...). Not the real DNG encoder.
 */
package app.alnelix.stubs;

import android.hardware.camera2.DngCreator;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DngCreator.class)
public class ShadowRawDngCreator {
    @Implementation
    protected void nativeWriteImage(OutputStream out, int width, int height, ByteBuffer pixels, int rowStride,
                                    int pixelStride, long offset, boolean isDirect) throws IOException {
        ByteBuffer from = pixels.duplicate();
        from.position((int) offset);
        byte[] bytes = new byte[from.remaining()];
        from.get(bytes);
        out.write(bytes);
    }
}
