/*
 * Spring Data repository offering only the inherited JpaRepository CRUD and paging methods for
 * Currency rows.
 */
package com.torrovio.repository;

import com.torrovio.model.Currency;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CurrencyRepository extends JpaRepository<Currency, Long> {
}
