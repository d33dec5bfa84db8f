/*
 * Lets a signed-in user change the display name on their own account through PUT /users/me and
 * answers the stored name as a one-entry JSON object. The account is found by Principal name, as
 * in TransactionController.
 */
package com.caldabex.controller;

import com.caldabex.domain.User;
import com.caldabex.repository.UserRepository;
import com.caldabex.service.UserService;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
public class UserController {
    private final UserService userService;
    private final UserRepository userRepository;

    public UserController(UserService userService, UserRepository userRepository) {
        this.userService = userService;
        this.userRepository = userRepository;
    }

    @PutMapping("/me")
    public Map<String, String> updateProfile(Principal principal, @RequestBody Map<String, String> body) {
        // The body is a plain map with no validation, so a missing name key passes null on to the
        // service.
        User u = userRepository.findByEmail(principal.getName()).orElse(null);
        if (u == null) throw new IllegalArgumentException("not_found");
        return Collections.singletonMap("name", userService.updateProfile(u, body.get("name")).getName());
    }
}
