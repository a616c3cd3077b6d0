/*
 * Runs each ApiCompat helper under Robolectric on a framework object and reads the effect back
 * through the framework's own accessor. It covers an AppBarLayout's foreground and
 * keyboard-navigation-cluster flag, the preferred colour space of BitmapFactory options, and the
 * width read from an in-memory JPEG's EXIF data. The last call only has to return without
 * throwing.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.view.ContextThemeWrapper;

import com.alipay.sdk.m.a0.ApiCompat;
import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {
    @Test
    public void eachHelperMakesItsFrameworkCall() throws Exception {
        // AppBarLayout is a Material component, so it is built inside an AppCompat theme wrapped
        // around the application context.
        AppBarLayout appBarLayout = new AppBarLayout(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat));
        ColorDrawable foreground = new ColorDrawable(0xFF0000FF);
        appBarLayout.setForeground(foreground);
        assertSame(foreground, ApiCompat.getForeground(appBarLayout));
        ApiCompat.setKeyboardNavigationCluster(appBarLayout, true);
        assertTrue(appBarLayout.isKeyboardNavigationCluster());

        BitmapFactory.Options options = new BitmapFactory.Options();
        ColorSpace displayP3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        ApiCompat.setInPreferredColorSpace(options, displayP3);
        assertSame(displayP3, options.inPreferredColorSpace);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 4×3 bitmap compressed at quality 90 gives a JPEG whose width ExifInterface
        // should read as 4; the 0 default would show a failed read.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ExifInterface exif = ApiCompat.createExifInterface(new ByteArrayInputStream(jpeg.toByteArray()));
        assertEquals(4, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));

        ApiCompat.noOp();
    }
}
