package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's ProcessCameraProvider: binds use cases to the stand-in device (Camera)
 * until unbindAll or the owner's ON_DESTROY.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<ImageAnalysis> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Has no main-thread check, unlike CameraX, which throws IllegalStateException off the main
     * thread.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, Object... useCases) {
        if (!Camera.hasBackCamera) {
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case");
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbindAll();
            }
        });
        for (Object useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                bound.add((ImageAnalysis) useCase);
                ((ImageAnalysis) useCase).setBound(true);
            }
        }
        // Returns a new Camera on each call, whereas CameraX reuses one per owner and camera.
        return new Camera();
    }

    public synchronized void unbindAll() {
        for (ImageAnalysis imageAnalysis : bound) {
            imageAnalysis.setBound(false);
        }
        bound.clear();
    }
}
