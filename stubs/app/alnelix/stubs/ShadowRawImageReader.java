/*
 * Stand-in for the camera sensor's output into an ImageReader, for Robolectric, the app's host
 * here. Robolectric's ImageReader never receives pixels; this one, when ShadowRawCaptureSession
 * exposes a frame onto its surface, makes a RAW_SENSOR image (16-bit samples, brighter with longer
 * exposure and higher sensitivity, with dark bands like a blot's) and hands it over through the
 * listener and acquireNextImage. Named by the tests and the launcher in @Config(shadows = ...).
 * Not a real sensor.
 */
package app.alnelix.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowRawImageReader extends ShadowImageReader {
    private static final Map<Surface, ShadowRawImageReader> bySurface = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private final ArrayDeque<Image> frames = new ArrayDeque<>();

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        bySurface.put(surface, this);
        return surface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        return frames.poll();
    }

    /** Exposes one frame onto the reader behind target, if there is one. */
    static void expose(Surface target, long exposureNs, int iso, long timestamp) {
        ShadowRawImageReader shadow = bySurface.get(target);
        if (shadow != null) shadow.deliver(exposureNs, iso, timestamp);
    }

    private void deliver(long exposureNs, int iso, long timestamp) {
        int width = reader.getWidth();
        int height = reader.getHeight();
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Light gathered grows with exposure time and sensitivity, up to the 10-bit white level.
        int white = (int) Math.min(1023, 64 + exposureNs / 100_000L * iso / 100);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean band = y > height / 3 && y < height / 2 && (x * 8 / width) % 2 == 1;
                pixels.putShort((short) (band ? white / 4 : white));
            }
        }
        pixels.rewind();
        synchronized (this) {
            frames.add(new RawFrame(width, height, timestamp, pixels));
        }
        if (listener != null) {
            ImageReader.OnImageAvailableListener l = listener;
            handler.post(() -> l.onImageAvailable(reader));
        }
    }

    /** One RAW_SENSOR image: a single plane of 16-bit samples. */
    static final class RawFrame extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane plane;

        RawFrame(int width, int height, long timestamp, ByteBuffer pixels) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.plane = new Plane() {
                @Override
                public int getRowStride() {
                    return width * 2;
                }

                @Override
                public int getPixelStride() {
                    return 2;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.RAW_SENSOR;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{plane};
        }

        @Override
        public void close() {
        }
    }
}
