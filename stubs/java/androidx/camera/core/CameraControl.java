package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for CameraX's CameraControl: keeps the state each call sets on the device. */
public final class CameraControl {
    public float zoomRatio = 1f;
    public boolean torch;
    public final List<FocusMeteringAction> focusActions = new ArrayList<>();

    public void setZoomRatio(float ratio) {
        zoomRatio = ratio;
    }

    public void enableTorch(boolean torch) {
        this.torch = torch;
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        focusActions.add(action);
    }
}
