package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/** Stand-in for CameraX's FocusMeteringAction. */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;

    public final MeteringPoint point;
    public final int flags;
    public final long autoCancelMillis;

    private FocusMeteringAction(Builder builder) {
        point = builder.point;
        flags = builder.flags;
        autoCancelMillis = builder.autoCancelMillis;
    }

    public static class Builder {
        private final MeteringPoint point;
        private final int flags;
        private long autoCancelMillis = 5000;

        public Builder(MeteringPoint point, int flags) {
            this.point = point;
            this.flags = flags;
        }

        /**
         * Accepts any duration, where CameraX rejects one below 1 with IllegalArgumentException.
         */
        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            autoCancelMillis = timeUnit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
