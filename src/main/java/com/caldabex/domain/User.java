/*
 * Persists an account keyed by a unique email. It holds the password as given by the caller, an
 * optional display name, a subscription plan, and Stripe customer and subscription ids. Accounts
 * built with the public constructor start on FREE. The no-argument constructor is for JPA, which
 * fills the fields from the row.
 */
package com.caldabex.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * USER is a reserved word in H2 and in standard SQL, hence the plural table name.
 */
@Entity
@Table(name = "users")
public class User {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String email;

    @Column(nullable = false)
    private String password;

    private String name;

    /**
     * Stored by constant name, so renaming a Plan constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private Plan plan = Plan.FREE;

    private String stripeCustomerId;
    private String stripeSubscriptionId;

    protected User() {
    }

    /**
     * No hashing happens here; the password argument is stored and persisted exactly as passed.
     */
    public User(String email, String passwordHash, String name) {
        this.email = email;
        this.password = passwordHash;
        this.name = name;
    }

    public Long getId() { return id; }
    public String getEmail() { return email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Plan getPlan() { return plan; }
    public void setPlan(Plan plan) { this.plan = plan; }
    public String getStripeCustomerId() { return stripeCustomerId; }
    public void setStripeCustomerId(String stripeCustomerId) { this.stripeCustomerId = stripeCustomerId; }
    public void setStripeSubscriptionId(String stripeSubscriptionId) { this.stripeSubscriptionId = stripeSubscriptionId; }
}
