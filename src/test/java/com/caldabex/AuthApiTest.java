/*
 * Tests registration, login with JWTs, the login rate limit and password reset over HTTP, each
 * with newly registered users.
 */
package com.caldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caldabex.security.RateLimiterService;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AuthApiTest extends ApiTest {
    @Autowired
    private RateLimiterService rateLimiter;

    @Test
    void registerLogInAndUseTheToken() throws Exception {
        String token = token(register());
        HttpResponse<String> res = call("GET", "/categories", token, null);
        assertEquals(200, res.statusCode());
        assertEquals("[]", res.body());
        assertEquals(401, call("GET", "/categories", null, null).statusCode());
        // Appending a character breaks the token signature, so the filter leaves the request
        // anonymous and it gets 401.
        assertEquals(401, call("GET", "/categories", token + "x", null).statusCode());
    }

    @Test
    void registerRefusesDuplicateAndBlankEmail() throws Exception {
        String email = register();
        assertError(call("POST", "/auth/register", null, "{\"email\":\"" + email + "\",\"password\":\"other\"}"), 400, "email");
        // An empty email is refused with the same code, email, as one already taken.
        assertError(call("POST", "/auth/register", null, "{\"email\":\"\",\"password\":\"secret1\"}"), 400, "email");
    }

    @Test
    void the11thFailedLoginFromOneAddress() throws Exception {
        String email = register();
        try {
            // Five wrong passwords for the real account and five for an unknown email all count
            // against one client address. The eleventh attempt is then refused with rate even with
            // the right password, so the limit follows the address, not the email.
            for (int i = 0; i < 10; i++) {
                assertError(login(i < 5 ? email : "nobody@example.com", "wrong"), 400, "login");
            }
            assertError(login(email, "secret1"), 400, "rate");
        } finally {
            // Cleared in finally because the context is shared and later tests log in from the
            // same local address.
            rateLimiter.reset("auth:login", "127.0.0.1");
        }
        assertEquals(200, login(email, "secret1").statusCode());
    }

    @Test
    void resetPasswordThenLogInWithTheNewOne() throws Exception {
        String email = register();
        // The reset token comes back in the response body. After one use it is refused with token,
        // and an unknown email is refused with reset.
        String reset = json(call("POST", "/auth/request-reset", null, "{\"email\":\"" + email + "\"}")).get("token").asText();
        assertEquals(200, call("POST", "/auth/reset", null, "{\"token\":\"" + reset + "\",\"newPassword\":\"secret2\"}").statusCode());
        assertError(login(email, "secret1"), 400, "login");
        assertEquals(200, login(email, "secret2").statusCode());
        assertError(call("POST", "/auth/reset", null, "{\"token\":\"" + reset + "\",\"newPassword\":\"secret3\"}"), 400, "token");
        assertError(call("POST", "/auth/request-reset", null, "{\"email\":\"nobody@example.com\"}"), 400, "reset");
    }
}
