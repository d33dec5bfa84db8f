/*
 * Manages a user's transactions and categories: listing, adding, editing, deleting, monthly sums
 * and CSV export. Every write and lookup is scoped to the given user, and a record owned by
 * someone else is reported exactly like a missing one, as not_found. FREE users are capped at 50
 * transactions per calendar month and five categories and cannot export, each refusal being an
 * IllegalArgumentException carrying a short code.
 */
package com.caldabex.service;

import com.caldabex.domain.Category;
import com.caldabex.domain.Plan;
import com.caldabex.domain.Transaction;
import com.caldabex.domain.TransactionType;
import com.caldabex.domain.User;
import com.caldabex.repository.CategoryRepository;
import com.caldabex.repository.TransactionRepository;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransactionService {

    private final TransactionRepository transactionRepository;
    private final CategoryRepository categoryRepository;

    public TransactionService(TransactionRepository transactionRepository, CategoryRepository categoryRepository) {
        this.transactionRepository = transactionRepository;
        this.categoryRepository = categoryRepository;
    }

    /**
     * Date filtering happens in the query only when both bounds are given; if either is null every
     * transaction of the user is returned. The category filter then runs in memory and drops
     * uncategorised rows.
     */
    public List<Transaction> list(User user, LocalDate start, LocalDate end, Long categoryId) {
        List<Transaction> base = start != null && end != null
                ? transactionRepository.findByUserAndDateBetween(user, start, end)
                : transactionRepository.findByUser(user);
        if (categoryId != null) {
            base = base.stream()
                    .filter(t -> t.getCategory() != null && t.getCategory().getId().equals(categoryId))
                    .collect(Collectors.toList());
        }
        return base;
    }

    @Transactional
    public Transaction add(User user, BigDecimal amount, TransactionType type, Long categoryId, String description, LocalDate date) {
        // The cap is counted in the month of the new transaction's date, not the current month.
        enforcePlanLimits(user, date);
        Transaction t = new Transaction();
        t.setUser(user);
        t.setAmount(amount);
        t.setType(type);
        // A category id the user does not own is silently ignored, leaving the new transaction
        // uncategorised.
        if (categoryId != null) {
            Optional<Category> c = findUserCategory(user, categoryId);
            c.ifPresent(t::setCategory);
        }
        t.setDescription(description);
        t.setDate(date);
        return transactionRepository.save(t);
    }

    @Transactional
    public Transaction update(User user, Long id, BigDecimal amount, TransactionType type, Long categoryId, String description, LocalDate date) {
        Transaction t = transactionRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("not_found"));
        // Throwing the same code as a missing id keeps callers from learning that another user's
        // record exists.
        if (!t.getUser().getId().equals(user.getId())) throw new IllegalArgumentException("not_found");
        t.setAmount(amount);
        t.setType(type);
        // Unlike add, a null or foreign category id here clears any category the transaction had.
        if (categoryId != null) {
            Optional<Category> c = findUserCategory(user, categoryId);
            t.setCategory(c.orElse(null));
        } else {
            t.setCategory(null);
        }
        t.setDescription(description);
        t.setDate(date);
        return transactionRepository.save(t);
    }

    @Transactional
    public void delete(User user, Long id) {
        Transaction t = transactionRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("not_found"));
        if (!t.getUser().getId().equals(user.getId())) throw new IllegalArgumentException("not_found");
        transactionRepository.delete(t);
    }

    public BigDecimal monthIncome(User user, YearMonth ym) {
        // Both bounds are inclusive days: for a leap-year February s is the 1st and e the 29th.
        LocalDate s = ym.atDay(1);
        LocalDate e = ym.atEndOfMonth();
        return transactionRepository.sumIncome(user, s, e);
    }

    public BigDecimal monthExpense(User user, YearMonth ym) {
        LocalDate s = ym.atDay(1);
        LocalDate e = ym.atEndOfMonth();
        return transactionRepository.sumExpense(user, s, e);
    }

    public void exportCsv(User user, LocalDate start, LocalDate end, PrintWriter writer) {
        if (user.getPlan() == Plan.FREE) {
            throw new IllegalArgumentException("feature");
        }
        // A null start or end exports every transaction of the user.
        List<Transaction> list = list(user, start, end, null);
        writer.println("id,date,type,amount,category,description");
        for (Transaction t : list) {
            String cat = t.getCategory() != null ? t.getCategory().getName() : "";
            // Only category name and description pass through csv(); the other fields are written
            // with their default string form.
            writer.println(t.getId() + "," + t.getDate() + "," + t.getType() + "," + t.getAmount() + "," + csv(cat) + "," + csv(t.getDescription() == null ? "" : t.getDescription()));
        }
    }

    // Quotes a free-text CSV field when it contains separators, quotes or line breaks.
    private static String csv(String value) {
        // For example say "hi" becomes "say ""hi""" with inner quotes doubled, while plain text
        // such as Food is returned unchanged.
        if (value != null && (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    @Transactional
    public Category createCategory(User user, String name) {
        long count = categoryRepository.countByUser(user);
        // The count covers existing categories, so a FREE user may hold five and the sixth create
        // is refused; paid plans are unlimited.
        if (user.getPlan() == Plan.FREE && count >= 5) {
            throw new IllegalArgumentException("limit");
        }
        Category c = new Category(name, user);
        return categoryRepository.save(c);
    }

    /**
     * Searches only the user's own categories, so a matching id also proves ownership.
     */
    private Optional<Category> findUserCategory(User user, Long categoryId) {
        return categoryRepository.findByUser(user).stream()
                .filter(c -> categoryId.equals(c.getId()))
                .findFirst();
    }

    private void enforcePlanLimits(User user, LocalDate date) {
        if (user.getPlan() == Plan.FREE) {
            YearMonth ym = YearMonth.of(date.getYear(), date.getMonth());
            LocalDate s = ym.atDay(1);
            LocalDate e = ym.atEndOfMonth();
            long cnt = transactionRepository.countByUserAndDateBetween(user, s, e);
            // With 50 transactions already dated in that month the 51st is refused, even if every
            // other month is empty.
            if (cnt >= 50) {
                throw new IllegalArgumentException("limit");
            }
        }
    }
}
