package androidx.camera.core;

/** Stand-in for CameraX's CameraSelector: only the back camera is asked for. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
