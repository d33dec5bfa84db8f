/*
 * Persists one money movement of a user: an amount, an INCOME or EXPENSE type, an optional
 * category, a free description and a calendar date. Controllers return these objects directly as
 * JSON through their getters.
 */
package com.caldabex.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * TRANSACTION is a reserved word in SQL, so the entity maps to a plural table name.
 */
@Entity
@Table(name = "transactions")
public class Transaction {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Hidden from JSON so that a serialized User, with its password field, never appears in
     * responses. The tests check that the user field is absent.
     */
    @JsonIgnore
    @ManyToOne(optional = false)
    private User user;

    @Column(nullable = false)
    private BigDecimal amount;

    /**
     * Stored as the constant's name, so renaming a TransactionType constant would leave existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private TransactionType type;

    /**
     * Unlike user, this may be null: a transaction can have no category, and the tests show that
     * an update without categoryId leaves it null.
     */
    @ManyToOne
    private Category category;

    private String description;

    @Column(nullable = false)
    private LocalDate date;

    public Long getId() { return id; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public TransactionType getType() { return type; }
    public void setType(TransactionType type) { this.type = type; }
    public Category getCategory() { return category; }
    public void setCategory(Category category) { this.category = category; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }
}
