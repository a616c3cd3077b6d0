package androidx.camera.core;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX's ImageAnalysis use case. While bound with an analyzer it hands the
 * analyzer, on the analyzer's executor, from 300 ms on (a camera takes a moment to open) about
 * 30 frames a second of Camera.scene in
 * YUV_420_888 (plane 0 the Y bytes packed width × height); as with STRATEGY_KEEP_ONLY_LATEST the
 * next frame comes only after the last one was closed.
 */
public final class ImageAnalysis {
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean bound;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the stand-in ProcessCameraProvider on bind (true) and unbind (false). */
    public void setBound(boolean bound) {
        this.bound = bound;
        if (bound) {
            nextFrame(300);
        }
    }

    private void nextFrame(long delayMillis) {
        SENSOR.schedule(() -> {
            byte[] scene = Camera.scene;
            if (!bound) {
                return;
            }
            if (scene == null || analyzer == null) {
                nextFrame(33);
            } else {
                executor.execute(() -> analyzer.analyze(new Frame(scene, Camera.sceneWidth, Camera.sceneHeight)));
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private final class Frame implements ImageProxy {
        private final ByteBuffer y;
        private final int width;
        private final int height;

        Frame(byte[] scene, int width, int height) {
            this.y = ByteBuffer.wrap(scene.clone());
            this.width = width;
            this.height = height;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override
                public ByteBuffer getBuffer() {
                    return y;
                }

                @Override
                public int getRowStride() {
                    return width;
                }
            }};
        }

        @Override
        public void close() {
            nextFrame(33);
        }
    }

    public static final class Builder {
        public Builder setOutputImageFormat(int outputImageFormat) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
