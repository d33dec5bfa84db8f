/*
 * Exposes a signed-in user's transactions over REST: a list with optional filters, create, update,
 * delete, a monthly income and expense summary, and a CSV export. Every handler first turns the
 * caller into a User through the private user helper, which looks the account up by the Principal
 * name. It then passes that User and the request values to TransactionService, so each operation
 * works only on the caller's own data. The handlers keep no state between requests.
 */
package com.caldabex.controller;

import com.caldabex.domain.Transaction;
import com.caldabex.domain.User;
import com.caldabex.dto.TransactionRequest;
import com.caldabex.repository.UserRepository;
import com.caldabex.service.TransactionService;

import jakarta.validation.Valid;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.security.Principal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/transactions")
public class TransactionController {
    private final TransactionService transactionService;
    private final UserRepository userRepository;

    public TransactionController(TransactionService transactionService, UserRepository userRepository) {
        this.transactionService = transactionService;
        this.userRepository = userRepository;
    }

    /**
     * Each filter may be absent and then arrives as null. The tests show that a missing bound or
     * category simply drops that filter. Dates are sent in ISO form.
     */
    @GetMapping
    public List<Transaction> list(Principal principal, @RequestParam(required = false) LocalDate start,
            @RequestParam(required = false) LocalDate end, @RequestParam(required = false) Long categoryId) {
        return transactionService.list(user(principal), start, end, categoryId);
    }

    @PostMapping
    public Transaction add(Principal principal, @Valid @RequestBody TransactionRequest req) {
        return transactionService.add(user(principal), req.getAmount(), req.getType(), req.getCategoryId(), req.getDescription(), req.getDate());
    }

    @PutMapping("/{id}")
    public Transaction update(Principal principal, @PathVariable Long id, @Valid @RequestBody TransactionRequest req) {
        return transactionService.update(user(principal), id, req.getAmount(), req.getType(), req.getCategoryId(), req.getDescription(), req.getDate());
    }

    /**
     * Answers 200 with an empty body once the service has deleted the row for this User.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(Principal principal, @PathVariable Long id) {
        transactionService.delete(user(principal), id);
        return ResponseEntity.ok().build();
    }

    /**
     * Map.of refuses null values, so both service sums must return a number even for a month with
     * no rows, where the tests expect zero.
     */
    @GetMapping("/summary")
    public Map<String, BigDecimal> summary(Principal principal, @RequestParam YearMonth month) {
        User u = user(principal);
        return Map.of("income", transactionService.monthIncome(u, month), "expense", transactionService.monthExpense(u, month));
    }

    @GetMapping("/export")
    public ResponseEntity<String> export(Principal principal, @RequestParam(required = false) LocalDate start,
            @RequestParam(required = false) LocalDate end) {
        // The whole CSV is built in memory and sent as one string body, typed text/csv and marked
        // as an attachment named transactions.csv.
        StringWriter csv = new StringWriter();
        transactionService.exportCsv(user(principal), start, end, new PrintWriter(csv));
        return ResponseEntity.ok()
                .contentType(new MediaType("text", "csv"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"transactions.csv\"")
                .body(csv.toString());
    }

    /**
     * The Principal name is the email that JwtAuthFilter took from the token subject. If a valid
     * token names an account that no longer exists, this throws IllegalArgumentException with the
     * code not_found, so a null User never reaches the service.
     */
    private User user(Principal principal) {
        User u = userRepository.findByEmail(principal.getName()).orElse(null);
        if (u == null) throw new IllegalArgumentException("not_found");
        return u;
    }
}
