package androidx.camera.core;

/** Stand-in for CameraX's MeteringPoint, in the preview's own coordinates. */
public final class MeteringPoint {
    public final float x;
    public final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
