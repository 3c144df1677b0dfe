package com.torrovio.repository;

import com.torrovio.model.PackagePlan;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Package plans, with Specification support. findByIsActiveTrueAndIsPrivateFalse gives the
 * publicly listed plans. findByPrice compares BigDecimal values in the database, so scale is not
 * part of the match.
 */
@Repository
public interface PackagePlanRepository extends JpaRepository<PackagePlan, Long>, JpaSpecificationExecutor<PackagePlan> {
    Optional<PackagePlan> findByIdAndIsActiveTrue(Long id);
    List<PackagePlan> findByIsActiveTrue();
    List<PackagePlan> findByIsActiveTrueAndIsPrivateFalse();
    List<PackagePlan> findByInterval(PackagePlan.Interval interval);

    List<PackagePlan> findByBookingsTrue();               // Find plans with bookings enabled
    List<PackagePlan> findByKitchenTrue();                // Find plans with kitchen enabled
    List<PackagePlan> findByOrderScreenTrue();            // Find plans with order screen enabled
    List<PackagePlan> findByTablesTrue();                 // Find plans with tables enabled
    List<PackagePlan> findByIsOneTimeTrue();              // Find one-time purchase plans
    List<PackagePlan> findByIsOneTimeFalse();             // Find recurring subscription plans
    List<PackagePlan> findByPrice(BigDecimal price);      // Find plans by specific price
}
