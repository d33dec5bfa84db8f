/*
 * Marks a transaction as money coming in or going out.
 */
package com.caldabex.domain;

public enum TransactionType {
    INCOME,
    EXPENSE
}
