package androidx.camera.core;

/** Stand-in for CameraX's AspectRatio constants. */
public final class AspectRatio {
    public static final int RATIO_4_3 = 0;

    private AspectRatio() {
    }
}
