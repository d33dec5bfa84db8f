/*
 * Checks the tokenless GET /app/download by setting the controller's downloadPath and downloadUrl
 * fields directly. With neither set it answers 404. With a path it serves the file's content as an
 * attachment named after the file, and with a URL it redirects.
 */
package com.caldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caldabex.controller.DownloadController;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class DownloadApiTest extends ApiTest {
    @Autowired
    private DownloadController controller;

    @Test
    void redirectsToTheUrlServesThePathOr404() throws Exception {
        assertEquals(404, call("GET", "/app/download", null, null).statusCode());

        Path file = Files.createTempFile("client", ".zip");
        Files.writeString(file, "app");
        ReflectionTestUtils.setField(controller, "downloadPath", file.toString());
        HttpResponse<String> res = call("GET", "/app/download", null, null);
        assertEquals("app", res.body());
        assertEquals("attachment; filename=\"" + file.getFileName() + "\"", res.headers().firstValue("Content-Disposition").orElse(null));

        // The path is still set here, so the redirect shows that a URL wins over a path. The JDK
        // client does not follow redirects by default, which keeps the 302 and its Location header
        // visible.
        ReflectionTestUtils.setField(controller, "downloadUrl", "https://example.com/client.zip");
        res = call("GET", "/app/download", null, null);
        assertEquals(302, res.statusCode());
        assertEquals("https://example.com/client.zip", res.headers().firstValue("Location").orElse(null));
        // Both fields go back to empty so other tests in the shared context see no download
        // configured.
        ReflectionTestUtils.setField(controller, "downloadUrl", "");
        ReflectionTestUtils.setField(controller, "downloadPath", "");
    }
}
