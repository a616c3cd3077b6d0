package androidx.camera.core;

/** Stand-in for CameraX's Preview use case; nothing renders here, so the preview stays empty. */
public final class Preview {
    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
