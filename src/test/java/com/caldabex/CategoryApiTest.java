/*
 * Checks that a free user can create five categories and that a sixth is refused with limit. It
 * also checks that categories belong to their owner: a second new user lists none.
 */
package com.caldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CategoryApiTest extends ApiTest {
    @Test
    void createListAndTheSixthOfAFreeUserRefused() throws Exception {
        String token = token(register());
        for (int i = 1; i <= 5; i++) {
            assertEquals("Cat" + i, json(call("POST", "/categories", token, "{\"name\":\"Cat" + i + "\"}")).get("name").asText());
        }
        assertError(call("POST", "/categories", token, "{\"name\":\"Cat6\"}"), 400, "limit");
        assertEquals(5, json(call("GET", "/categories", token, null)).size());
        assertEquals(0, json(call("GET", "/categories", token(register()), null)).size());
    }
}
