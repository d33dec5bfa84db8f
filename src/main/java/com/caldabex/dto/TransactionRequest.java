/*
 * Carries the fields of a transaction to add or update. Amount, type and date must be present,
 * while categoryId and description may be null. No sign or range is enforced on amount, and type
 * must match a TransactionType constant name.
 */
package com.caldabex.dto;

import com.caldabex.domain.TransactionType;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;

public class TransactionRequest {
    @NotNull
    private BigDecimal amount;
    @NotNull
    private TransactionType type;
    private Long categoryId;
    private String description;
    @NotNull
    private LocalDate date;

    public BigDecimal getAmount() { return amount; }
    public TransactionType getType() { return type; }
    public Long getCategoryId() { return categoryId; }
    public String getDescription() { return description; }
    public LocalDate getDate() { return date; }
}
