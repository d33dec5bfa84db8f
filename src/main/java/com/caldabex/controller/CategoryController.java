/*
 * Lists and creates categories for the authenticated user. The user is found by looking up the
 * principal's name as an email in UserRepository. An unknown user becomes
 * IllegalArgumentException("not_found"), which the global handler turns into a 404. Reads go
 * straight to the repository, while creation goes through TransactionService.
 */
package com.caldabex.controller;

import com.caldabex.domain.Category;
import com.caldabex.domain.User;
import com.caldabex.repository.CategoryRepository;
import com.caldabex.repository.UserRepository;
import com.caldabex.service.TransactionService;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/categories")
public class CategoryController {
    private final CategoryRepository categoryRepository;
    private final TransactionService transactionService;
    private final UserRepository userRepository;

    public CategoryController(CategoryRepository categoryRepository, TransactionService transactionService, UserRepository userRepository) {
        this.categoryRepository = categoryRepository;
        this.transactionService = transactionService;
        this.userRepository = userRepository;
    }

    @GetMapping
    public List<Category> list(Principal principal) {
        // The principal name is treated as the email. Together with the check below, orElse(null)
        // turns a missing user into the not_found code instead of an empty Optional.
        User u = userRepository.findByEmail(principal.getName()).orElse(null);
        if (u == null) throw new IllegalArgumentException("not_found");
        // Returns only the categories bound to this user, or an empty list when there are none.
        return categoryRepository.findByUser(u);
    }

    @PostMapping
    public Category create(Principal principal, @RequestBody Map<String,String> body) {
        User u = userRepository.findByEmail(principal.getName()).orElse(null);
        if (u == null) throw new IllegalArgumentException("not_found");
        // No validation is done here, so a missing name key passes null to createCategory, which
        // decides what is acceptable.
        String name = body.get("name");
        return transactionService.createCategory(u, name);
    }
}
