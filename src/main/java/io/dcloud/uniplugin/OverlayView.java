package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the preview: the square scan frame, centred. processImage scales canvasWidth into
 * the crop.
 */
public class OverlayView extends View {
    /**
     * The frame's side in view pixels, set once the view is sized, e.g. 702 on a 1080-wide view.
     */
    public int canvasWidth;
    private final Paint paint = new Paint();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF00E676);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        canvasWidth = (int) (w * 0.65f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = (getWidth() - canvasWidth) / 2f;
        float top = (getHeight() - canvasWidth) / 2f;
        canvas.drawRect(left, top, left + canvasWidth, top + canvasWidth, paint);
    }
}
