/*
 * Spring Data repository for Transaction rows. It offers derived finders and a count by owner and
 * date range, plus two JPQL sums of income and of expense amounts. Every date range uses between,
 * which includes both ends.
 */
package com.caldabex.repository;

import com.caldabex.domain.Transaction;
import com.caldabex.domain.User;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TransactionRepository extends JpaRepository<Transaction, Long> {
    List<Transaction> findByUser(User user);

    List<Transaction> findByUserAndDateBetween(User user, LocalDate start, LocalDate end);

    long countByUserAndDateBetween(User user, LocalDate start, LocalDate end);

    /**
     * coalesce turns the sum over no rows into 0, so a month without matching rows yields zero
     * instead of null. The type is compared with the enum constant by its fully qualified name.
     */
    @Query("select coalesce(sum(t.amount), 0) from Transaction t where t.user = :user"
            + " and t.type = com.caldabex.domain.TransactionType.INCOME and t.date between :start and :end")
    BigDecimal sumIncome(User user, LocalDate start, LocalDate end);

    @Query("select coalesce(sum(t.amount), 0) from Transaction t where t.user = :user"
            + " and t.type = com.caldabex.domain.TransactionType.EXPENSE and t.date between :start and :end")
    BigDecimal sumExpense(User user, LocalDate start, LocalDate end);
}
