/*
 * Runs NativePageActivity under Robolectric the way a page reaches it: UniAppRuntime calls the
 * module's scan with a MockWebServer address. The camera classes feed the screen frames built from
 * Camera.scene and record zoom, torch and focus calls on CameraControl. The tests cover startup,
 * cropping and uploading a frame until the first non-empty answer reaches the page, upload pacing
 * while answers are empty, both back paths, torch, pinch zoom, periodic autofocus, the permission
 * request and a failed camera start. Camera's fields are static and shared, so setUp resets them
 * before each test.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.FocusMeteringAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class NativePageActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Collects in received every value the page callback got.
     */
    private UniAppRuntime runtime;
    private ActivityController<NativePageActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a back camera and no scene, so no frames reach the analyzer until
        // a test calls grey640x480.
        Camera.hasBackCamera = true;
        Camera.scene = null;
        // Granted before open so the screen can bind the camera at once;
        // cameraPermissionIsAskedFor denies it instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        runtime = new UniAppRuntime("TestModule");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Removes the crash collector that emptyAnswersKeepScanningAtMostOneFramePer100ms
        // installs, so it cannot catch exceptions from later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private NativePageActivity open() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out and the camera is bound before the test goes on.
        controller = runtime.call("scan", server.url("/decode").toString());
        return controller.setup().get();
    }

    private static CameraControl control(NativePageActivity screen) {
        // camera is private on the screen; it stays null when binding fails, as
        // cameraStartFailureShowsToast checks.
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        return camera.getCameraControl();
    }

    private static void grey640x480() {
        // A flat mid-grey 640×480 luminance plane has nothing to decode, but the screen can still
        // crop it and upload it.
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
        // The screen is expected to start the camera at 2× zoom.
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
                // Only the first request fails with 500, so the screen has to upload a later frame
                // to get "hello".
                if (requests.incrementAndGet() == 1) {
                    return new MockResponse().setResponseCode(500);
                }
                decoded[0] = request;
                return new MockResponse().setBody("{\"result\":\"hello\"}");
            }
        });
        grey640x480();
        NativePageActivity screen = open();

        // Allows up to 10 s for both round trips before the result is checked.
        runtime.awaitResult(screen, 10_000);

        assertEquals(List.of("hello"), runtime.received);
        // 640×480 turned to 480×640, cropped to the overlay's frame scaled to the frame, 2/3 of it
        int side = (int) ((int) (screen.findViewById(R.id.overlay).getWidth() * 0.65f) * 480f
                / screen.findViewById(R.id.previewView).getWidth() / 1.5);
        // decoded holds the request that was answered "hello". For example, with overlay and
        // preview both 320 px wide: canvasWidth = (int)(320 × 0.65) = 208, then 208 × 480 / 320 =
        // 312, and 312 / 1.5 = 208, so a 208-px square JPEG is expected.
        byte[] jpeg = DecodeServer.part(decoded[0], "image");
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(side, uploaded.getWidth());
        assertEquals(side, uploaded.getHeight());
    }

    @Test
    public void emptyAnswersKeepScanningAtMostOneFramePer100ms() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // every other answer has no result at all
                return new MockResponse().setBody(requests.incrementAndGet() % 2 == 0 ? "{}" : "{\"result\":\"\"}");
            }
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects uncaught exceptions from any thread, upload threads included, so a crash on
        // either kind of empty answer fails the crashes check below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Threads that existed before the screen opened are left out of the leak check at the end.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        grey640x480();
        long start = System.currentTimeMillis();
        NativePageActivity screen = open();

        // No answer ever carries text, so after 1.5 s the screen should still be open and the page
        // should have received nothing.
        runtime.awaitResult(screen, 1500);
        long elapsed = System.currentTimeMillis() - start;

        assertFalse(screen.isFinishing());
        assertTrue(runtime.received.isEmpty());
        // At least two requests mean scanning went on after an empty answer.
        assertTrue(server.getRequestCount() >= 2);
        // At most one upload per 100 ms, plus one: for example, 1550 ms elapsed allows 1550 / 100
        // + 1 = 16 requests.
        assertTrue(server.getRequestCount() <= elapsed / 100 + 1);
        assertEquals(List.of(), crashes);

        // no upload thread outlives its upload
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads named like those of Executors' default factory (pool-N-thread-M) that
            // appeared during the test count as upload threads.
            if (thread.getName().startsWith("pool-") && !threadsBefore.contains(thread)) {
                // Each gets up to 5 s to finish an upload that is still running after destroy.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void backButtonAndSystemBackReturnBack() throws Exception {
        NativePageActivity screen = open();
        screen.findViewById(R.id.btn_back).performClick();
        // Back needs no network answer, so no waiting time is given.
        runtime.awaitResult(screen, 0);

        // A fresh scan call opens a second screen to check the system back path the same way.
        NativePageActivity again = open();
        again.onBackPressed();
        runtime.awaitResult(again, 0);

        // Both paths hand the literal text back to the page callback.
        assertEquals(List.of("back", "back"), runtime.received);
    }

    @Test
    public void torchSwitchesWithItsIconOnceBound() throws Exception {
        // Without a back camera binding fails and camera stays null, so tapping the torch must
        // leave the off icon in place.
        Camera.hasBackCamera = false;
        NativePageActivity unbound = open();
        Button unboundFlash = unbound.findViewById(R.id.btn_flash);
        unboundFlash.performClick();
        // Icons are compared by identity with the top compound drawable, index 1 of left, top,
        // right, bottom.
        assertSame(ReflectionHelpers.getField(unbound, "drawableShoudiantongGuan"), unboundFlash.getCompoundDrawables()[1]);

        Camera.hasBackCamera = true;
        NativePageActivity screen = open();
        Button flash = screen.findViewById(R.id.btn_flash);
        flash.performClick();
        // Each tap flips CameraControl's torch and swaps the top icon to match.
        assertTrue(control(screen).torch);
        assertSame(ReflectionHelpers.getField(screen, "drawableShoudiantongKai"), flash.getCompoundDrawables()[1]);
        flash.performClick();
        assertFalse(control(screen).torch);
        assertSame(ReflectionHelpers.getField(screen, "drawableShoudiantongGuan"), flash.getCompoundDrawables()[1]);
    }

    /** Two fingers down spanSteps[0] apart on the view, then moved apart to each further span. */
    private static void pinch(View view, float... spanSteps) {
        long t = SystemClock.uptimeMillis();
        float x = 160;
        float y = 200;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
        }
        // The first finger goes down alone at the left end of the first span; the pair then sits
        // symmetrically about (160, 200).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - spanSteps[0] / 2, y, 0));
        for (int step = 0; step < spanSteps.length; step++) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = x + (i == 0 ? -spanSteps[step] : spanSteps[step]) / 2;
                at[i].y = y;
            }
            // Step 0 brings the second finger down as pointer index 1; each later step moves both
            // fingers to the next span, 1 ms after the previous event.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Two pointers, no meta or button state, precision 1, and zero device, edge flags,
            // source and flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step + 1, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Cancel ends the gesture, so the next pinch starts fresh.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_CANCEL, x, y, 0));
    }

    @Test
    public void pinchZoomScalesWithinOneAndTheCameraMax() throws Exception {
        Camera.hasBackCamera = false;
        // A pinch while no camera is bound must not throw.
        pinch(open().findViewById(R.id.previewView), 300, 400, 800);
        Camera.hasBackCamera = true;
        NativePageActivity screen = open();
        View preview = screen.findViewById(R.id.previewView);

        // the first move starts the gesture, the second scales
        pinch(preview, 300, 400, 800);
        // From the 2× start, the scaling move goes from a span of 400 to 800, a factor of 2,
        // giving 4×; the tolerance allows for float rounding.
        assertEquals(4.0f, control(screen).zoomRatio, 0.01f);
        pinch(preview, 300, 400, 4000);
        // 400 to 4000 is a factor of 10, and 4 × 10 = 40 is held to CameraInfo's 8× maximum.
        assertEquals(8.0f, control(screen).zoomRatio, 0);
        pinch(preview, 3000, 2000, 200);
        // 2000 to 200 is a factor of 0.1, and 8 × 0.1 = 0.8 is raised to the 1× floor.
        assertEquals(1.0f, control(screen).zoomRatio, 0);
    }

    @Test
    public void autoFocusesAtTheCentreEvery3sUntilPaused() throws Exception {
        NativePageActivity screen = open();
        List<FocusMeteringAction> actions = control(screen).focusActions;
        View preview = screen.findViewById(R.id.previewView);
        int before = actions.size();
        FocusMeteringAction last = actions.get(before - 1);
        // The focus point is the preview's centre in view coordinates, with autofocus only and a 3
        // s auto-cancel.
        assertEquals(preview.getWidth() / 2f, last.point.x, 0);
        assertEquals(preview.getHeight() / 2f, last.point.y, 0);
        assertEquals(FocusMeteringAction.FLAG_AF, last.flags);
        assertEquals(3000, last.autoCancelMillis);

        // The paused main looper runs the next 3 s of posted work, which should add exactly one
        // focus request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before + 1, actions.size());

        // After pause, 9 s (three more periods) must add no request.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(before + 1, actions.size());
    }

    @Test
    public void cameraPermissionIsAskedFor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        NativePageActivity screen = open();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // With the permission denied, the screen requests CAMERA alone, with request code 100.
        assertEquals(100, request.requestCode);
        assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));

        // A denial and an empty result array, which Android gives for a cancelled request, each
        // show the same toast.
        screen.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screen.onRequestPermissionsResult(100, request.requestedPermissions, new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("需要相机权限才能运行", ShadowToast.getTextOfLatestToast());

        Camera before = ReflectionHelpers.getField(screen, "camera");
        // A grant binds the camera again once idle() runs the posted work, so camera no longer
        // holds the object it held before.
        screen.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ReflectionHelpers.getField(screen, "camera"));
    }

    @Test
    public void cameraStartFailureShowsToast() throws Exception {
        Camera.hasBackCamera = false;
        NativePageActivity screen = open();

        // The toast carries the message of the IllegalArgumentException thrown when no back camera
        // exists.
        assertEquals("摄像头启动失败：Provided camera selector unable to resolve a camera for the given use case",
                ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(screen, "camera"));
    }
}
