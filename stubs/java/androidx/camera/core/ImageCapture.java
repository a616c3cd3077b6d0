package androidx.camera.core;

import java.util.concurrent.Executor;

/** Stand-in for CameraX's ImageCapture use case; nothing here builds or binds one. */
public abstract class ImageCapture {
    public abstract void takePicture(Executor executor, OnImageCapturedCallback callback);

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }
}
