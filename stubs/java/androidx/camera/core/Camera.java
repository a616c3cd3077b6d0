package androidx.camera.core;

/**
 * Stand-in for a CameraX Camera and the device behind it (no camera hardware here). The device
 * has a back camera unless a run or test says otherwise, and shows what stands in front of the
 * lens: a grey image, sceneWidth × sceneHeight bytes, that a run or test sets.
 */
public final class Camera {
    public static boolean hasBackCamera = true;
    public static volatile byte[] scene;
    public static int sceneWidth;
    public static int sceneHeight;

    private final CameraControl cameraControl = new CameraControl();
    private final CameraInfo cameraInfo = new CameraInfo();

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
