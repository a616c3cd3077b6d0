package androidx.camera.core;

/** Stand-in for CameraX's MeteringPointFactory. */
public class MeteringPointFactory {
    /**
     * Keeps view coordinates, unlike CameraX, which normalizes them.
     */
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x, y);
    }
}
