package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class NativePageActivityTest {
    private final MockWebServer server = new MockWebServer();
    private UniAppRuntime runtime;
    private ActivityController<NativePageActivity> controller;

    @Before
    public void setUp() throws Exception {
        Camera.hasBackCamera = true;
        Camera.scene = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        runtime = new UniAppRuntime("TestModule");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private NativePageActivity open() throws Exception {
        controller = runtime.call("scan", server.url("/decode").toString());
        return controller.setup().get();
    }

    private static CameraControl control(NativePageActivity screen) {
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        return camera.getCameraControl();
    }

    private static void grey640x480() {
        Camera.sceneWidth = 640;
        Camera.sceneHeight = 480;
        Camera.scene = new byte[640 * 480];
        Arrays.fill(Camera.scene, (byte) 0x80);
    }

    @Test
    public void moduleOpensScanScreen() throws Exception {
        NativePageActivity screen = open();

        assertEquals(server.url("/decode").toString(), NativePageActivity.url);
        assertEquals("wecodeim ready", ShadowLog.getLogsForTag("NativePageActivity").get(0).msg);
        assertTrue(screen.findViewById(R.id.previewView).isShown());
        assertEquals(2.0f, control(screen).zoomRatio, 0);
        assertTrue(screen.findViewById(R.id.scan_line).getAnimation().hasStarted());
    }

    @Test
    public void scanReturnsFirstDecodedTextAfterAFailedRequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        RecordedRequest[] decoded = new RecordedRequest[1];
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (requests.incrementAndGet() == 1) {
                    return new MockResponse().setResponseCode(500);
                }
                decoded[0] = request;
                return new MockResponse().setBody("{\"result\":\"hello\"}");
            }
        });
        grey640x480();
        NativePageActivity screen = open();

        runtime.awaitResult(screen, 10_000);

        assertEquals(List.of("hello"), runtime.received);
        // 640×480 turned to 480×640, cropped to the overlay's frame scaled to the frame, 2/3 of it
        int side = (int) ((int) (screen.findViewById(R.id.overlay).getWidth() * 0.65f) * 480f
                / screen.findViewById(R.id.previewView).getWidth() / 1.5);
        byte[] jpeg = DecodeServer.part(decoded[0], "image");
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(side, uploaded.getWidth());
        assertEquals(side, uploaded.getHeight());
    }

    @Test
    public void emptyAnswersKeepScanningAtMostOneFramePer100ms() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"result\":\"\"}");
            }
        });
        grey640x480();
        long start = System.currentTimeMillis();
        NativePageActivity screen = open();

        runtime.awaitResult(screen, 1500);
        long elapsed = System.currentTimeMillis() - start;

        assertFalse(screen.isFinishing());
        assertTrue(runtime.received.isEmpty());
        assertTrue(server.getRequestCount() >= 2);
        assertTrue(server.getRequestCount() <= elapsed / 100 + 1);
    }

    @Test
    public void backButtonAndSystemBackReturnBack() throws Exception {
        NativePageActivity screen = open();
        screen.findViewById(R.id.btn_back).performClick();
        runtime.awaitResult(screen, 0);

        NativePageActivity again = open();
        again.onBackPressed();
        runtime.awaitResult(again, 0);

        assertEquals(List.of("back", "back"), runtime.received);
    }
}
