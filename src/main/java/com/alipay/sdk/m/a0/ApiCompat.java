/*
 * Static one-line forwarders that read or set single platform properties: the foreground and
 * keyboard navigation cluster flag of an AppBarLayout, the preferred color space in
 * BitmapFactory.Options, and an ExifInterface built over a stream; noOp does nothing.
 */
package com.alipay.sdk.m.a0;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;
import java.io.InputStream;

public final class ApiCompat {
    public static Drawable getForeground(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    /**
     * The color space is only stored on the options and takes effect when those options are next
     * passed to a BitmapFactory decode call.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static ExifInterface createExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void noOp() {
    }

}
