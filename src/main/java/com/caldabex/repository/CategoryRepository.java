/*
 * Spring Data repository for categories, queried per owning user both for lookups and for the
 * free-plan cap of five.
 */
package com.caldabex.repository;

import com.caldabex.domain.Category;
import com.caldabex.domain.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryRepository extends JpaRepository<Category, Long> {
    List<Category> findByUser(User user);

    long countByUser(User user);
}
