package androidx.camera.core;

/** Stand-in for CameraX's ZoomState. */
public final class ZoomState {
    /**
     * CameraX's ZoomState interface also gives the current and minimum ratio.
     */
    private final float maxZoomRatio;

    ZoomState(float maxZoomRatio) {
        this.maxZoomRatio = maxZoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }
}
