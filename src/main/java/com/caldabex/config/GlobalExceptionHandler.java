/*
 * Turns exceptions that escape any controller into a JSON body of the form {"error": code} with a
 * matching HTTP status. Controllers signal failures by throwing IllegalArgumentException with a
 * short code as its message, and that code picks 403, 404 or 400. Access denials map to 403, and
 * anything else becomes a bare 500 that hides the cause.
 */
package com.caldabex.config;

import java.util.Collections;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<?> handleAccessDenied(Exception e) {
        return ResponseEntity.status(403).body(Collections.singletonMap("error", "forbidden"));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<?> handleIllegalArgument(IllegalArgumentException e) {
        // A null message falls back to bad_request, so the body never carries a null value; for
        // example, the message "plan" ends as 400 with {"error":"plan"}.
        String code = e.getMessage() != null ? e.getMessage() : "bad_request";
        if ("forbidden".equals(code)) {
            return ResponseEntity.status(403).body(Collections.singletonMap("error", code));
        }
        if ("not_found".equals(code)) {
            return ResponseEntity.status(404).body(Collections.singletonMap("error", code));
        }
        return ResponseEntity.badRequest().body(Collections.singletonMap("error", code));
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<?> handleInvalid(MethodArgumentNotValidException e) {
        // Only the name of the first failing field is reported, not the validation message.
        return ResponseEntity.badRequest().body(Collections.singletonMap("error", e.getFieldError().getField()));
    }

    /**
     * Catch-all. Spring prefers the most specific matching handler, so this runs only when none of
     * the handlers above applies.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<?> handleGeneric(Exception e) {
        return ResponseEntity.status(500).body(Collections.singletonMap("error", "error"));
    }
}
