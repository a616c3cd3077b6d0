package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/** Stand-in for CameraX's CameraInfo: the device zooms up to 8×. */
public final class CameraInfo {
    private final LiveData<ZoomState> zoomState = new MutableLiveData<>(new ZoomState(8f));

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
