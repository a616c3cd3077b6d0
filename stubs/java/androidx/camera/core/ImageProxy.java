package androidx.camera.core;

import java.nio.ByteBuffer;

/** Stand-in for CameraX's ImageProxy: one camera frame. */
public interface ImageProxy extends AutoCloseable {
    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    @Override
    void close();

    /**
     * Lacks CameraX PlaneProxy's getPixelStride.
     */
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();
    }
}
