package io.dcloud.uniplugin.shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for RenderScript's native part (Robolectric runs none): an output Allocation holds
 * the pixels ShadowScriptIntrinsicConvolve3x3 computed, and copyTo writes them into the bitmap.
 */
@Implements(Allocation.class)
public class ShadowAllocation {
    int[] pixels;

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
