package androidx.camera.core;

/** Stand-in for CameraX's ImageCaptureException. */
public class ImageCaptureException extends Exception {
}
