/*
 * Scanner screen that binds the back camera with a preview and a YUV frame analyzer, then keeps
 * turning frames into gray, sharpened JPEGs posted to the decode service through ImageUploader. On
 * the analysis thread a frame at least 100 ms after the last processed one is read from its Y
 * plane, rotated, cropped by the overlay's size, sharpened and uploaded from its own executor. The
 * first non-empty decode result is returned as the imagePath extra and the activity finishes; back
 * returns "back". While resumed, a main-thread handler refocuses at the preview centre every 3 s,
 * pinches zoom, and the flash button toggles the torch.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import uni.dcloud.io.uniplugin_module.R;

public class NativePageActivity extends AppCompatActivity {

    /**
     * Set when startCamera binds the use cases and null before that; zoom, torch and autofocus all
     * check it before use.
     */
    private Camera camera;
    private ImageAnalysis imageAnalysis;
    private PreviewView previewView;
    private ImageCapture imageCapture;
    private Button btnBack;
    private Button btnFlash;
    private Button btnPhotographed;
    /**
     * Torch state last requested; flipped in toggleFlash before enableTorch and also chooses the
     * button icon.
     */
    private boolean isFlashOn = false;
    private Drawable drawableShoudiantongKai;
    private Drawable drawableShoudiantongGuan;
    /**
     * Its canvasWidth, scaled from preview width to frame width, sets the crop size of each
     * analysed frame.
     */
    private OverlayView overlay;
    private Runnable autoFocusRunnable;
    private Runnable autoUploadRunnable;
    /**
     * Live zoom ratio: seeded from currentZoomRatioList when the camera binds, then multiplied by
     * each pinch and clamped between 1 and the camera's maximum.
     */
    private float currentZoomRatio = 1.0f; // 初始缩放比例为 1.0

    // 上次分析上传的时间
    private long uploadTime;
    /**
     * Bound to the main looper, so every autofocus run and its reads of camera and previewView
     * happen on the UI thread.
     */
    private final Handler autoFocusHandler = new Handler(Looper.getMainLooper());
    private final Integer focusTime = 3000;

    private final Handler autoUploadHandler = new Handler(Looper.getMainLooper());
    /**
     * Minimum gap in milliseconds between processed frames, which caps analysis and uploads at
     * about 10 a second.
     */
    private final Integer uploadTimeSleep = 100;
    private boolean isAutoFocusEnabled = true; // 控制是否启用自动对焦
    ImageUploader uploader = new ImageUploader();
    /**
     * Single thread receiving all analysis frames, so processImage runs off the UI thread and
     * handles one frame at a time.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean captureNextFrame = false;
    /**
     * Preset starting zoom ratios; only the entry at currentZoomRatioIndex is applied, when the
     * camera binds.
     */
    private final Float[] currentZoomRatioList = new Float[]{1.8f, 2.0f, 4.0f};
    /**
     * Starts at the last entry (4.0), but onCreate sets it to 1 before startCamera reads it, so
     * binding applies 2.0.
     */
    private Integer currentZoomRatioIndex = currentZoomRatioList.length - 1;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Upload address copied into ImageUploader.url before each upload; when null or empty the
     * uploader falls back to its default.
     */
    public static String url;

    static {
        // Loads the native library behind stringFromJNI when the class initializes, before any
        // instance can call the native method.
        System.loadLibrary("wecodeim");
    }

    public native String stringFromJNI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native string is only logged and does not affect anything else here.
        String result = stringFromJNI();
        Log.e("NativePageActivity", result);
        setContentView(R.layout.activity_main);

        // 初始缩放比例为 2.0
        currentZoomRatioIndex = 1;

        // Starts the throttle clock now, so the first frame is processed no sooner than 100 ms
        // after creation.
        uploadTime = System.currentTimeMillis();

        // 36 dp converted to pixels for the torch icons; at a display density of 3.0 that gives
        // 108 px.
        int buttonWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                36,
                getResources().getDisplayMetrics()
        );
        int buttonHeightPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                36,
                getResources().getDisplayMetrics()
        );

        drawableShoudiantongKai = AppCompatResources.getDrawable(this, R.drawable.shoudiantong_kai);
        drawableShoudiantongGuan = AppCompatResources.getDrawable(this, R.drawable.shoudiantong_guan);

        // setCompoundDrawables draws each drawable with its own bounds, so both icons need bounds
        // before they are placed on the button.
        drawableShoudiantongKai.setBounds(0, 0, buttonWidthPx, buttonHeightPx);
        drawableShoudiantongGuan.setBounds(0, 0, buttonWidthPx, buttonHeightPx);

        previewView = findViewById(R.id.previewView);
        btnFlash = findViewById(R.id.btn_flash);
        btnBack = findViewById(R.id.btn_back);
        overlay = findViewById(R.id.overlay);

        // onStart calls startCamera again; each bind begins with unbindAll, so the use cases end
        // up bound once.
        startCamera();

        // 设置按钮透明度
        btnFlash.getBackground().setAlpha(0);
        btnBack.getBackground().setAlpha(0);

        // 设置点击事件：点击闪光灯按钮，打开闪光灯
        btnFlash.setOnClickListener(v -> toggleFlash());
        // The button starts with the off icon, matching isFlashOn = false.
        btnFlash.setCompoundDrawables(null, drawableShoudiantongGuan, null, null);

        // 点击，返回按钮，返回页面
        btnBack.setOnClickListener(v -> sendImage());

        // 扫码动画
        ImageView scanLine = findViewById(R.id.scan_line);
        Animation scanAnimation = AnimationUtils.loadAnimation(this, R.anim.scan_animation);
        scanLine.startAnimation(scanAnimation);

        // 放大缩小功能
        // 初始化 ScaleGestureDetector
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinches before the camera is bound, or without the camera permission, are ignored.
                if (camera == null) return true;
                float scaleFactor = detector.getScaleFactor();
                // The pinch factor multiplies the running ratio, e.g. 2.0 x 1.1 = 2.2; the clamp
                // then keeps it between 1 and the maximum the camera reports, so 2.2 stands unless
                // that maximum is lower.
                currentZoomRatio = currentZoomRatio * scaleFactor;
                currentZoomRatio = Math.max(1f,
                        Math.min(currentZoomRatio,
                                camera.getCameraInfo().getZoomState().getValue().getMaxZoomRatio()));
                Log.d("currentZoomRatio", String.valueOf(currentZoomRatio)); // 调试日志
                camera.getCameraControl().setZoomRatio(currentZoomRatio); // 设置焦距（放大缩小）
                return true;
            }
        });
        // Every touch on the preview is passed to the scale detector and returning true consumes
        // it, so the preview keeps the whole gesture.
        previewView.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });

        // Pads the root view by the system bar insets so content is not drawn under the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 自动对焦任务
        autoFocusRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e("autoFocus", String.valueOf(isAutoFocusEnabled));
                System.out.println(camera);
                // Every startCamera and onResume posts this task, so one run drops the others'
                // pending runs: a single chain focuses every 3 s.
                autoFocusHandler.removeCallbacks(this);
                // When the camera is not bound yet or autofocus is paused, nothing is reposted and
                // the chain stops until startCamera or onResume posts it again.
                if (camera != null && isAutoFocusEnabled) {
                    // 获取预览区域的中心点
                    MeteringPoint point = previewView.getMeteringPointFactory().createPoint(
                            previewView.getWidth() / 2f, previewView.getHeight() / 2f
                    );

                    // 创建对焦和测光动作
                    FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                            .setAutoCancelDuration(3, TimeUnit.SECONDS) // 3秒后自动取消
                            .build();

                    // 执行对焦和测光
                    camera.getCameraControl().startFocusAndMetering(action);
                    // Each pass requests autofocus only (FLAG_AF) at the preview centre, cancelled
                    // by CameraX after 3 s, the same span as the repost delay below.
                    Log.e("autoFocus", "自动对焦中");
                    // 3秒后继续对焦
                    autoFocusHandler.postDelayed(this, focusTime);
                }
            }
        };
    }

    /**
     * Binds asynchronously: the listener runs on the main executor once the camera provider is
     * ready, so camera and imageAnalysis are set then, not when this method returns.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // 1. Preview Use Case
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // 2. ImageAnalysis Use Case (替代 ImageCapture)
                imageAnalysis = new ImageAnalysis.Builder()
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST) // 仅保留最新帧
                        .build();

                // Frames arriving within uploadTimeSleep of the last processed one are dropped.
                // With the last at t=1000 ms, a frame at 1050 is skipped, while one at 1100 is
                // processed and becomes the new mark.
                imageAnalysis.setAnalyzer(analysisExecutor, image -> {
                    long startTime = System.currentTimeMillis();
                    if (startTime >= uploadTime + uploadTimeSleep) {
                        uploadTime = startTime;
                        processImage(image); // 处理并截取
                    }
                    // Closing every frame, processed or skipped, lets KEEP_ONLY_LATEST deliver the
                    // next one; an unclosed ImageProxy stalls the analyzer.
                    image.close();
                });

                // 3. 双用例绑定
                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                // Clears earlier bindings so calls from onCreate, onStart and the permission grant
                // replace the use cases instead of adding to them.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(
                        this, cameraSelector, preview, imageAnalysis
                );

                // 设置对焦焦距
                currentZoomRatio = currentZoomRatioList[currentZoomRatioIndex];
                // Applies the preset ratio, 2.0 after onCreate, replacing any pinch zoom from
                // before a rebind.
                camera.getCameraControl().setZoomRatio(currentZoomRatio);

                // 启动自动对焦
                autoFocusHandler.post(autoFocusRunnable);

            } catch (Exception e) {
                // A failure getting the provider or binding only shows a toast; camera keeps its
                // earlier value, which is null before the first successful bind.
                Toast.makeText(this, "摄像头启动失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    // 捕获并裁剪
    private void processImage(ImageProxy image) {
        // 需要将 ImageProxy 转换为 Bitmap
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            // 黑白化
            Bitmap bitmap = toGrayscaleBitmap(image);

            // Rotates each gray frame by 90 degrees, so a 640x480 frame becomes 480x640.
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // Maps the overlay size from preview pixels to bitmap pixels: with a 480-pixel-wide
            // bitmap, a 1080-pixel-wide preview and canvasWidth 600, scaleFactor is 0.444 and
            // cropSize 266.
            float scaleFactor = ((float) bitmap.getWidth()) / previewView.getWidth();
            int cropSize = (int) (overlay.canvasWidth * scaleFactor);

            // 裁剪
            bitmap = cropCenter(bitmap, cropSize);
            // 锐化
            bitmap = sharpenImageWithRenderScript(bitmap);

            // 直接上传给后端
            uploadBitmapDirectly(bitmap);

        }
    }

    /**
     * 使用RenderScript锐化Bitmap
     *
     * @param original 原始Bitmap
     * @return 锐化后的Bitmap
     */
    private Bitmap sharpenImageWithRenderScript(Bitmap original) {
        // A RenderScript context is created and destroyed on every call, once per processed frame;
        // U8_4 matches the four 8-bit channels of the ARGB_8888 bitmap.
        RenderScript rs = RenderScript.create(this);
        Allocation input = Allocation.createFromBitmap(rs, original);
        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicConvolve3x3 convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
        // 锐化核
        float[] sharpenKernel = new float[]{
                0f, -1f, 0f,
                -1f, 5f, -1f,
                0f, -1f, 0f
        };
        // The weights sum to 1, so flat areas keep their value while a pixel brighter than its
        // four neighbours gets brighter: 100 surrounded by 90s gives 5 x 100 - 4 x 90 = 140.
        convolution.setCoefficients(sharpenKernel);
        convolution.setInput(input);
        convolution.forEach(output);

        // The output bitmap matches the input's size and config so copyTo can fill it directly.
        Bitmap sharpenedBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
        output.copyTo(sharpenedBitmap);

        // The allocations, script and context are released here because none of them is needed
        // after the copy.
        input.destroy();
        output.destroy();
        convolution.destroy();
        rs.destroy();

        return sharpenedBitmap;
    }

    /**
     * Builds an opaque gray bitmap from the Y plane only and ignores chroma. Each row starts at a
     * multiple of the plane's row stride, which may exceed the width when rows are padded.
     */
    private Bitmap toGrayscaleBitmap(ImageProxy image) {
        // 直接获取Y平面（Plane[0]）
        ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
        ByteBuffer buffer = yPlane.getBuffer();
        // Copies the whole Y plane, row padding included, so the loop below can step through it by
        // rowStride.
        byte[] yBytes = new byte[buffer.remaining()];
        buffer.get(yBytes);

        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        int numPixels = image.getWidth() * image.getHeight();
        int rowStride = yPlane.getRowStride();
        int[] pixels = new int[numPixels];

        for (int i = 0; i < numPixels; i++) {
            // Row i / width starts at row x rowStride: with width 640 and rowStride 704, pixel 641
            // is row 1, column 1 and reads byte 705. & 0xFF turns the signed byte into 0..255.
            int y = yBytes[i / image.getWidth() * rowStride + i % image.getWidth()] & 0xFF;
            // 设置灰度值（RGB相同）
            pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
        }

        // The stride passed equals the width because the pixels array is packed without padding.
        bitmap.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return bitmap;
    }

    /**
     * Each call starts its own single-thread executor, so JPEG compression and the blocking upload
     * run off both the UI and analysis threads; it is shut down so its thread ends after the upload.
     */
    private void uploadBitmapDirectly(Bitmap bitmap) {
        runOnUiThread(() -> {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // Copies the activity's address into ImageUploader's static url just before
                    // this upload.
                    uploader.url = NativePageActivity.url;
                    // 将Bitmap转换为字节数组
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 100 JPEG of the cropped, sharpened gray image.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageData = baos.toByteArray();

                    // 直接使用字节数组上传
                    String decodeStr = uploader.uploadByteArray(imageData);
                    Log.e("decodeStr", String.valueOf(decodeStr));
                    // Only a non-empty result returns to the caller and closes the scanner; an
                    // empty one leaves it running for later frames, and since each frame has its
                    // own executor, several uploads can be in flight at once.
                    if (decodeStr != null && !decodeStr.isEmpty()) {
                        sendImagePath(decodeStr);
                    }
                    // 释放Bitmap内存
                    bitmap.recycle();
                } catch (IOException e) {
                    // Only the IOException declared by uploadByteArray is caught and logged here.
                    Log.e("CameraXApp", "Cropped image upload failed: " + e.getMessage());
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Does nothing until the camera is bound; otherwise flips isFlashOn, passes it to enableTorch
     * and swaps the icon to match.
     */
    private void toggleFlash() {
        if (camera == null) return;

        // 反转闪光灯状态
        isFlashOn = !isFlashOn;
        // 控制闪光灯
        camera.getCameraControl().enableTorch(isFlashOn);
        // 设置图标、更新按钮状态
        if (isFlashOn) {
            btnFlash.setCompoundDrawables(null, drawableShoudiantongKai, null, null);
        } else {
            btnFlash.setCompoundDrawables(null, drawableShoudiantongGuan, null, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Asks for the camera permission with request code 100, which onRequestPermissionsResult
        // checks; when it is already granted, the camera is rebound on every start.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    100
            );
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant for request 100 starts the camera; a denial, an empty result from a
        // cancelled dialog, or any other request code shows the toast.
        if (requestCode == 100 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(
                    this,
                    "需要相机权限才能运行",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    // 拍照
    private void takePhoto() {
        // Captures one still through the main executor, then decodes, rotates, crops, downsizes to
        // 600 px wide and saves it; saveCroppedImage then uploads the file. Returns at once while
        // imageCapture is null.
        if (imageCapture == null) return;

        imageCapture.takePicture(
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(@NonNull ImageProxy image) {
                        // 转换图片为Bitmap
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        // Plane 0 of a captured still holds the compressed image bytes, which
                        // BitmapFactory decodes; the buffer's full capacity is copied.
                        byte[] bytes = new byte[buffer.capacity()];
                        buffer.get(bytes);
                        Bitmap originalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);

                        // 旋转90度
                        originalBitmap = rotateBitmap(originalBitmap, 90);

                        // 获取裁剪比例
                        float scaleFactor = ((float) originalBitmap.getWidth()) / previewView.getWidth();
                        int cropSize = (int) (overlay.canvasWidth * scaleFactor);

                        // 从中心裁剪正方形
                        Bitmap croppedBitmap = cropCenter(originalBitmap, cropSize);
                        // 设置宽度 600
                        croppedBitmap = scaleBitmapToWidth(croppedBitmap, 600);
                        // 保存裁剪后的图片
                        saveCroppedImage(croppedBitmap);

                        // The frame is closed only after its bytes have been copied and the bitmap
                        // built.
                        image.close();
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Log.e("CameraXApp", "Photo capture failed: " + exception.getMessage());
                    }
                }
        );
    }

    // 裁剪图片
    private Bitmap cropCenter(Bitmap source, int cropSize) {
        // left and top divide the spare space by 1.2 and 1.5 rather than 2, and the side is
        // cropSize / 1.5. With a 480x640 source and cropSize 300: left 150, top 226, side 200, so
        // the square spans 150..350 by 226..426 inside the source. cropSize must be at least 2 for
        // the side to exceed 0, as createBitmap needs.
        int left = Math.max((int) ((source.getWidth() - cropSize) / 1.2), 0);
        int top = Math.max((int) ((source.getHeight() - cropSize) / 1.5), 0);
        int size = Math.min(Math.min(cropSize, source.getWidth()), source.getHeight());
        size = (int) (size / 1.5);
        return Bitmap.createBitmap(source, left, top, size, size);
    }

    /**
     * 将 Bitmap 的宽度缩放到指定尺寸，保持宽高比。
     *
     * @param originalBitmap 原始的 Bitmap 对象。
     * @param targetWidth    目标宽度（单位：像素）。
     * @return 缩放后的 Bitmap 对象。
     */
    private Bitmap scaleBitmapToWidth(Bitmap originalBitmap, int targetWidth) {
        // 获取原始图片的宽度和高度
        int originalWidth = originalBitmap.getWidth();
        // With a 1200x900 bitmap and a target of 600, scaleRatio is 0.5 and the result is 600x450;
        // if either side is at or under 600, the same bitmap is returned unscaled.
        int originalHeight = originalBitmap.getHeight();
        // 如果原始图片宽度或高度不大于目标宽度，则不进行缩放
        if (originalWidth <= targetWidth || originalHeight <= targetWidth) {
            return originalBitmap;
        }

        // 按宽度计算缩放比例
        float scaleRatio = targetWidth / (float) originalWidth;
        // 计算缩放后的宽和高
        int newWidth = (int) (originalWidth * scaleRatio);
        int newHeight = (int) (originalHeight * scaleRatio);
        Log.e("scaleBitmapToWidth - original:", originalWidth + "*" + originalHeight);
        Log.e("scaleBitmapToWidth:", newWidth + "*" + newHeight);
        Log.e("scaleBitmapToWidth - scaleRatio:", String.valueOf(scaleRatio));

        // 创建缩放后的 Bitmap
        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
    }

    // 旋转图片
    private Bitmap rotateBitmap(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the rotated pixels; a 90-degree turn swaps the output's width and
        // height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (analysisExecutor != null) {
            // Stops the analysis thread from taking new frames; work already queued still
            // finishes.
            analysisExecutor.shutdown();
        }

    }

    // 保存
    private void saveCroppedImage(Bitmap croppedBitmap) {
        // Writes the JPEG to the app's external cache under a millisecond timestamp name, then
        // uploads that file from a fresh single-thread executor, as uploadBitmapDirectly does with
        // bytes.
        File cacheDir = getExternalCacheDir();

        File outputFile = new File(
                cacheDir,
                "cropped_" + System.currentTimeMillis() + ".jpg"
        );

        // try-with-resources closes the stream as the block ends; an IOException opening the file
        // is only logged and nothing is uploaded.
        try (FileOutputStream out = new FileOutputStream(outputFile)) {

            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            // 上传图片成功后，关闭本页面
            runOnUiThread(() -> {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    try {
                        uploader.url = NativePageActivity.url;
                        // An empty serial number leaves the position field out of the form.
                        String decodeStr = uploader.uploadImage(outputFile.getAbsolutePath(), "");
                        Log.e("decodeStr", String.valueOf(decodeStr));
                        if (decodeStr != null && !decodeStr.isEmpty()) {
                            sendImagePath(decodeStr);
                        }
                        // 释放Bitmap内存
                        croppedBitmap.recycle();
                    } catch (IOException e) {
                        Log.e("CameraXApp", "Cropped image upload failed: " + e.getMessage());
                    }
                });
                executor.shutdown();
            });
        } catch (IOException e) {
            Log.e("saveCroppedImage", e.toString());
        }
    }

    // 将 ImageProxy 解码为 Bitmap
    private Bitmap imageProxyToBitmap(ImageProxy image) {
        // Copies plane 0 and decodes it as an encoded image; BitmapFactory returns null when the
        // bytes are not one, such as raw YUV.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // 将 Bitmap 转换为 Base64
    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 100 JPEG encoded with Base64.DEFAULT, which wraps the output with line breaks
        // every 76 characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] imageBytes = outputStream.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag keeps a run already executing from reposting, and removeCallbacks
        // drops the pending one, so no focus requests are sent while paused.
        isAutoFocusEnabled = false; // 禁用自动对焦
        autoFocusHandler.removeCallbacks(autoFocusRunnable);// 移除自动对焦任务
        autoUploadHandler.removeCallbacks(autoUploadRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAutoFocusEnabled = true; // 启用自动对焦
        // If startCamera has also posted a run, whichever runs first removes the other pending
        // one, leaving a single chain.
        autoFocusHandler.post(autoFocusRunnable); // 重新启动自动对焦任务
        autoUploadHandler.post(autoUploadRunnable);
    }

    // 返回，显示
    public void sendImage() {
        // Returns the literal "back" under the imagePath extra in place of a decoded string; the
        // result code passed is TestModule.REQUEST_CODE.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("imagePath", "back");
        setResult(TestModule.REQUEST_CODE, resultIntent); // 设置返回结果
        finish(); // 关闭 Activity
    }

    // 返回，显示
    public void sendImagePath(String decodeStr) {
        Intent resultIntent = new Intent();
        // Uses the same imagePath key as sendImage, so the caller reads one extra for both
        // outcomes before the activity finishes.
        resultIntent.putExtra("imagePath", decodeStr);
        setResult(TestModule.REQUEST_CODE, resultIntent); // 设置返回结果
        finish(); // 关闭 Activity
    }

    @Override
    public void onBackPressed() {
        // 在退出前发送图片给主页面
        sendImage();
        // sendImage has already set the result and called finish before the default back handling
        // runs.
        super.onBackPressed();
    }
}
