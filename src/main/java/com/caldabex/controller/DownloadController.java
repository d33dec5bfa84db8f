/*
 * Serves the app download from one of two optional settings, checked in order. A configured URL
 * wins and produces a 302 redirect to it. Otherwise, a configured local file path is sent as an
 * attachment. A blank or missing setting counts as unset. When neither is set, or the path does
 * not exist, the endpoint answers 404.
 */
package com.caldabex.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/app")
public class DownloadController {
    /**
     * An absent property gives an empty string. Because of the trim() checks below, a value that
     * is only whitespace also counts as unset.
     */
    @Value("${app.download-url:}") // URL de download opcional
    private String downloadUrl;

    @Value("${app.download-path:}") // caminho local opcional
    private String downloadPath;

    @GetMapping(value = "/download")
    public ResponseEntity<?> download() throws IOException {
        if (downloadUrl != null && !downloadUrl.trim().isEmpty()) {
            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.LOCATION, downloadUrl);
            return new ResponseEntity<>(headers, HttpStatus.FOUND);
        }
        if (downloadPath != null && !downloadPath.trim().isEmpty()) {
            Path p = Paths.get(downloadPath);
            // A path that does not exist gets the same bare 404 as an unconfigured download.
            if (!Files.exists(p)) {
                return ResponseEntity.status(404).build();
            }
            FileSystemResource res = new FileSystemResource(p.toFile());
            // The name offered to the client is the last path segment; for example,
            // /opt/dist/app.apk gives filename="app.apk".
            String filename = p.getFileName().toString();
            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"");
            // Octet-stream combined with the attachment disposition makes clients save the file
            // instead of rendering it.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .headers(headers)
                    .body(res);
        }
        // fallback: 404 se não configurado
        return ResponseEntity.status(404).build();
    }
}
