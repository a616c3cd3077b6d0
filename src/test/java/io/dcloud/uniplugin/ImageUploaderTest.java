/*
 * Drives ImageUploader against a local MockWebServer whose address replaces the static upload url
 * before each test. It checks the multipart parts of file and byte-array uploads and sends
 * position only for a non-empty serial. It also checks that a server error and an unreachable
 * server both give empty text, and that JsonParser takes the result field from a decode answer.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final ImageUploader uploader = new ImageUploader();

    @Before
    public void setUp() throws Exception {
        server.start();
        // url is static, so every uploader in the run talks to this test's server.
        ImageUploader.url = server.url("/decode").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadImageSendsPositionOnlyForASerial() throws Exception {
        File image = folder.newFile("code.jpg");
        // Any file content will do, since only the part headers and the position part are checked.
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
        server.enqueue(new MockResponse().setBody("{\"result\":\"A1\"}"));
        server.enqueue(new MockResponse().setBody("{\"result\":\"A2\"}"));

        assertEquals("A1", uploader.uploadImage(image.getPath(), "7"));
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"image\"; filename=\"code.jpg\"\r\nContent-Type: image/jpeg"));
        // Content-Length: 1 matches the one-character position "7".
        assertTrue(body.contains("name=\"position\"\r\nContent-Length: 1\r\n\r\n7"));

        assertEquals("A2", uploader.uploadImage(image.getPath(), ""));
        assertFalse(server.takeRequest().getBody().readUtf8().contains("name=\"position\""));
    }

    @Test
    public void uploadByteArraySendsCaptureJpg() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":\"B\"}"));

        assertEquals("B", uploader.uploadByteArray(new byte[]{1, 2, 3}));
        assertTrue(server.takeRequest().getBody().readUtf8()
                .contains("name=\"image\"; filename=\"capture.jpg\"\r\nContent-Type: image/jpeg"));
    }

    @Test
    public void failedUploadsGiveEmptyText() throws Exception {
        File image = folder.newFile("code.jpg");
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(404));

        assertEquals("", uploader.uploadImage(image.getPath(), ""));
        assertEquals("", uploader.uploadByteArray(new byte[]{1}));
        // Once the server is shut down the connection itself fails, and both upload methods must
        // still return empty text rather than throw.
        server.shutdown();
        assertEquals("", uploader.uploadImage(image.getPath(), ""));
        assertEquals("", uploader.uploadByteArray(new byte[]{1}));
    }

    @Test
    public void parsesTheDecodeAnswer() {
        // An extra field such as code must not stop result from being read.
        assertEquals("text", JsonParser.parseDecodeResultFromJson("{\"result\":\"text\",\"code\":0}").getResult());
    }
}
