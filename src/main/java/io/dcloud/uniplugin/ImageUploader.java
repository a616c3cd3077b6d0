/*
 * Posts a JPEG as multipart form data to a configurable decode endpoint with OkHttp and returns
 * the result field of the JSON reply. uploadImage sends a file from disk, with an optional
 * position field, through one shared client. uploadByteArray sends in-memory bytes under a fixed
 * file name through a client it builds per call. Both read the static url, writing the default
 * into it when it is unset, and turn I/O errors and non-2xx replies into an empty string.
 */
package io.dcloud.uniplugin;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImageUploader {
    /**
     * One client shared by every instance for uploadImage; uploadByteArray builds its own instead.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final String defaultUrl = "https://scan.example/decode";
    /**
     * Static, so one address serves every ImageUploader instance; it is read on each upload and
     * filled with the default when null or empty.
     */
    public static String url;

    public String uploadImage(String imagePath, String serialNumber) throws IOException {
        File imageFile = new File(imagePath);
        MediaType mediaType = MediaType.parse("image/jpeg");
        // OkHttp reads the file only when the request is written, so a missing or unreadable file
        // shows up as an IOException during execute and is caught below, returning an empty
        // string.
        RequestBody fileBody = RequestBody.create(mediaType, imageFile);

        // 构建表单Body
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", imageFile.getName(), fileBody);

        // 如果需要添加position值
        if (serialNumber != null && !serialNumber.isEmpty()) {
            // A null or empty serialNumber leaves the position field out of the form entirely.
            builder.addFormDataPart("position", serialNumber);
        }

        RequestBody requestBody = builder.build();

        // 未设置地址时使用默认地址
        if (url == null || url.isEmpty()){
            // Stores the default in the static field, so every later call and instance sees it
            // until url is set to something else.
            url = defaultUrl;
        }
        Log.i("请求地址：", url);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(requestBody);

        Request request = requestBuilder.build();
        try {
            // execute blocks until the reply arrives, so this method has to run off the Android
            // main thread.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                // Thrown inside the try, so the catch below turns a non-2xx status into an empty
                // string rather than passing it to the caller.
                throw new IOException("Unexpected code " + response);
            } else {
                // string() reads the whole body into memory and closes the response.
                String resultJson = response.body().string();
                Log.e("CameraXApp - body", resultJson);
                // Gson maps the reply onto EwmResult and only its result value is returned to the
                // caller.
                EwmResult result = JsonParser.parseDecodeResultFromJson(resultJson);
                Log.e("CameraXApp - response", String.valueOf(result.getResult()));
                return result.getResult();
            }
        } catch (IOException e) {
            Log.e("CameraXApp - error", e.getMessage());
            return "";
        }
    }

    public String uploadByteArray(byte[] imageData) throws IOException {
        // A fresh client per call, separate from the shared static one.
        OkHttpClient client = new OkHttpClient();

        // The bytes go under the fixed file name capture.jpg in the image field, with no position
        // field.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", "capture.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), imageData))
                .build();

        // 未设置地址时使用默认地址
        if (url == null || url.isEmpty()){
            url = defaultUrl;
        }
        Log.i("ImageUploader-url：", url);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);

        Request request = requestBuilder.build();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            String resultJson = response.body().string();
            Log.e("ImageUploader-body", resultJson);
            EwmResult result = JsonParser.parseDecodeResultFromJson(resultJson);
            Log.e("ImageUploader-result", String.valueOf(result.getResult()));
            return result.getResult();
        } catch (IOException e) {
            Log.e("ImageUploader - error", e.getMessage());
            return "";
        }
    }
}
