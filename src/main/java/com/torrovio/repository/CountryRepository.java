/*
 * Spring Data repository with only the inherited CRUD and paging methods for Country, keyed by
 * Long id.
 */
package com.torrovio.repository;

import com.torrovio.model.Country;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CountryRepository extends JpaRepository<Country, Long> {
}
