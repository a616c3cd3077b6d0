package io.dcloud.uniplugin.shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicConvolve3x3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for RenderScript's native 3×3 convolution (Robolectric runs none): each of the four
 * 8-bit channels of the input bitmap is convolved with the coefficients (row by row, edges
 * repeated), rounded and clamped to 0–255, into the output Allocation.
 */
@Implements(ScriptIntrinsicConvolve3x3.class)
public class ShadowScriptIntrinsicConvolve3x3 {
    private float[] coefficients;
    private Allocation input;

    @Implementation
    protected void setCoefficients(float[] v) {
        coefficients = v.clone();
    }

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        Bitmap bitmap = ReflectionHelpers.getField(input, "mBitmap");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        for (int i = 0; i < in.length; i++) {
            // one by one: Robolectric's legacy bitmaps hold no pixels after a rotation, and only getPixel allows that
            in[i] = bitmap.getPixel(i % w, i / w);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    float sum = 0;
                    for (int k = 0; k < 9; k++) {
                        int sx = Math.min(w - 1, Math.max(0, x + k % 3 - 1));
                        int sy = Math.min(h - 1, Math.max(0, y + k / 3 - 1));
                        sum += coefficients[k] * ((in[sy * w + sx] >>> shift) & 0xFF);
                    }
                    pixel |= Math.min(255, Math.max(0, Math.round(sum))) << shift;
                }
                out[y * w + x] = pixel;
            }
        }
        ((ShadowAllocation) Shadow.extract(aout)).pixels = out;
    }
}
