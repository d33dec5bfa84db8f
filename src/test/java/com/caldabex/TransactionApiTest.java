/*
 * Tests the transaction endpoints over HTTP: ownership of updates and deletes, list filters, the
 * monthly summary, the free plan's monthly limit, CSV export on a paid plan, and the profile name
 * update. Each test registers its own users. Where a paid plan is needed, the plan is raised
 * directly through UserService instead of a checkout.
 */
package com.caldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldabex.domain.Plan;
import com.caldabex.repository.UserRepository;
import com.caldabex.service.UserService;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TransactionApiTest extends ApiTest {
    @Autowired
    private UserService userService;
    @Autowired
    private UserRepository userRepository;

    /**
     * The JSON is built by concatenation. categoryId is an Object, so a null argument becomes the
     * JSON literal null, and amount is written unquoted as a number.
     */
    private HttpResponse<String> add(String token, String amount, String type, Object categoryId, String description, String date) throws Exception {
        return call("POST", "/transactions", token, "{\"amount\":" + amount + ",\"type\":\"" + type + "\",\"categoryId\":" + categoryId
                + ",\"description\":\"" + description + "\",\"date\":\"" + date + "\"}");
    }

    private String category(String token, String name) throws Exception {
        return json(call("POST", "/categories", token, "{\"name\":\"" + name + "\"}")).get("id").asText();
    }

    @Test
    void addUpdateAndDeleteOnlyOwnTransactions() throws Exception {
        String token = token(register());
        String food = category(token, "Food");
        // A saved transaction comes back with its category object and name but with no user field.
        JsonNode saved = json(add(token, "12.50", "EXPENSE", food, "Lunch", "2026-12-03"));
        assertEquals("Food", saved.get("category").get("name").asText());
        assertEquals(null, saved.get("user"));
        String path = "/transactions/" + saved.get("id").asText();
        // The update body has no categoryId, so the updated transaction comes back with a null
        // category.
        String body = "{\"amount\":20,\"type\":\"INCOME\",\"description\":\"Refund\",\"date\":\"2026-12-04\"}";

        String other = token(register());
        // Another user's update and delete are both answered 404 with not_found.
        assertError(call("PUT", path, other, body), 404, "not_found");
        assertError(call("DELETE", path, other, null), 404, "not_found");

        JsonNode updated = json(call("PUT", path, token, body));
        assertEquals("INCOME", updated.get("type").asText());
        assertEquals("Refund", updated.get("description").asText());
        assertTrue(updated.get("category").isNull());
        assertEquals(200, call("DELETE", path, token, null).statusCode());
        assertEquals(0, json(call("GET", "/transactions", token, null)).size());
    }

    @Test
    void listFiltersByDatesAndCategory() throws Exception {
        String token = token(register());
        String food = category(token, "Food");
        // The three expenses fall on the day before the month, on its first day and on its last
        // day, and only the first two carry the category. The month range keeps 2 because both
        // ends count, the category filter keeps 2, and both together keep only b.
        add(token, "1", "EXPENSE", food, "a", "2026-11-30");
        add(token, "2", "EXPENSE", food, "b", "2026-12-01");
        add(token, "3", "EXPENSE", null, "c", "2026-12-31");
        assertEquals(3, json(call("GET", "/transactions", token, null)).size());
        assertEquals(2, json(call("GET", "/transactions?start=2026-12-01&end=2026-12-31", token, null)).size());
        assertEquals(2, json(call("GET", "/transactions?categoryId=" + food, token, null)).size());
        JsonNode both = json(call("GET", "/transactions?start=2026-12-01&end=2026-12-31&categoryId=" + food, token, null));
        assertEquals(1, both.size());
        assertEquals("b", both.get(0).get("description").asText());
    }

    @Test
    void summarySumsOnlyItsMonthKeepingIncomeAndExpenseApart() throws Exception {
        String token = token(register());
        // The month's income is 1000 and its expenses are 10.25 + 4.75 = 15; the 500 expense on
        // the next month's first day falls outside. A month with no rows sums to 0 for both.
        add(token, "1000", "INCOME", null, "salary", "2026-12-01");
        add(token, "10.25", "EXPENSE", null, "a", "2026-12-31");
        add(token, "4.75", "EXPENSE", null, "b", "2026-12-15");
        add(token, "500", "EXPENSE", null, "c", "2027-01-01");
        JsonNode sum = json(call("GET", "/transactions/summary?month=2026-12", token, null));
        assertEquals(1000.0, sum.get("income").asDouble());
        assertEquals(15.0, sum.get("expense").asDouble());
        sum = json(call("GET", "/transactions/summary?month=2026-10", token, null));
        assertEquals(0, sum.get("income").intValue());
        assertEquals(0, sum.get("expense").intValue());
    }

    @Test
    void theFreePlanTakes50TransactionsAMonth() throws Exception {
        String token = token(register());
        // Fifty transactions in one month pass, and the 51st, on another day of that month, is
        // refused with limit. A transaction on the next month's first day is accepted again, so
        // the count runs per calendar month.
        for (int i = 0; i < 50; i++) {
            assertEquals(200, add(token, "1", "EXPENSE", null, "x", "2026-12-10").statusCode());
        }
        assertError(add(token, "1", "EXPENSE", null, "x", "2026-12-11"), 400, "limit");
        assertEquals(200, add(token, "1", "EXPENSE", null, "x", "2027-01-01").statusCode());
    }

    @Test
    void exportIsRefusedOnFreeAndWritesCsvOnAPaidPlan() throws Exception {
        String email = register();
        String token = token(email);
        String food = category(token, "Food");
        // The comma in this description must come out quoted in the CSV.
        add(token, "12.50", "EXPENSE", food, "Lunch, with team", "2026-12-03");
        add(token, "1000", "INCOME", null, "Salary", "2026-12-01");
        assertError(call("GET", "/transactions/export", token, null), 400, "feature");

        // The plan is raised to PRO directly, skipping checkout.
        userService.updatePlan(userRepository.findByEmail(email).orElseThrow(), Plan.PRO);
        HttpResponse<String> res = call("GET", "/transactions/export?start=2026-12-01&end=2026-12-31", token, null);
        assertEquals(200, res.statusCode());
        assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        String csv = res.body();
        // One header line and one line per transaction give 3 lines. Amounts appear with two
        // decimals, the missing category as an empty field, and the description with a comma in
        // double quotes.
        assertEquals(3, csv.split("\n").length);
        assertTrue(csv.startsWith("id,date,type,amount,category,description\n"), csv);
        assertTrue(csv.contains(",2026-12-03,EXPENSE,12.50,Food,\"Lunch, with team\"\n"), csv);
        assertTrue(csv.contains(",2026-12-01,INCOME,1000.00,,Salary\n"), csv);
    }

    @Test
    void updateProfileAnswersTheNewName() throws Exception {
        // The answer holds just the stored name, in a one-entry object.
        HttpResponse<String> res = call("PUT", "/users/me", token(register()), "{\"name\":\"Ana Maria\"}");
        assertEquals("Ana Maria", json(res).get("name").asText());
    }
}
