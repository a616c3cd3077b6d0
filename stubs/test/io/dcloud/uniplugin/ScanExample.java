package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import androidx.camera.core.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The plug-in's start: a uni-app page (UniAppRuntime) opens the scan screen with the address of
 * the decode server stand-in on loopback, the image named by -Dframe stands in front of the
 * camera stand-in, and what the page's callback receives is printed. Real pixels need NATIVE
 * graphics, which Robolectric has for Linux x86_64 only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanExample {
    @Test
    public void scan() throws Exception {
        BufferedImage frame = ImageIO.read(new File(System.getProperty("frame", "stubs/sample-frame.png")));
        int width = frame.getWidth();
        byte[] grey = new byte[width * frame.getHeight()];
        for (int i = 0; i < grey.length; i++) {
            int rgb = frame.getRGB(i % width, i / width);
            grey[i] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000);
        }
        Camera.sceneWidth = width;
        Camera.sceneHeight = frame.getHeight();
        Camera.scene = grey;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        MockWebServer decodeServer = new MockWebServer();
        decodeServer.setDispatcher(new DecodeServer());
        decodeServer.start(InetAddress.getLoopbackAddress(), 0);
        UniAppRuntime runtime = new UniAppRuntime("TestModule");
        Activity screen = runtime.call("scan", decodeServer.url("/decode").toString()).setup().get();
        runtime.awaitResult(screen, 30_000);
        System.out.println("callback received: " + runtime.received);
        decodeServer.shutdown();
    }
}
