package io.dcloud.uniplugin;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the decode server, to serve from a MockWebServer on loopback: takes the multipart
 * POST that ImageUploader sends (part image, optional position), decodes the code in the image
 * with ZXing and answers {"result": "<text>"}, with "" when it finds no code.
 */
public class DecodeServer extends Dispatcher {
    @Override
    public MockResponse dispatch(RecordedRequest request) {
        JsonObject answer = new JsonObject();
        try {
            answer.addProperty("result", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(part(request, "image"))))))).getText());
        } catch (NotFoundException e) {
            answer.addProperty("result", "");
        } catch (IOException e) {
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setBody(answer.toString());
    }

    /** The bytes of the multipart part with that name. */
    static byte[] part(RecordedRequest request, String name) {
        String boundary = "\r\n--" + request.getHeader("Content-Type").replaceFirst(".*boundary=", "");
        byte[] body = request.getBody().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int from = text.indexOf("\r\n\r\n", text.indexOf("name=\"" + name + "\"")) + 4;
        return Arrays.copyOfRange(body, from, text.indexOf(boundary, from));
    }
}
