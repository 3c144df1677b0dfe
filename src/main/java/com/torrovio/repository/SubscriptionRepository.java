package com.torrovio.repository;

import com.torrovio.model.Subscription;
import com.torrovio.model.Subscription.SubscriptionStatus;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JpaSpecificationExecutor allows dynamic filter queries in addition to these fixed finders.
 */
@Repository
public interface SubscriptionRepository extends JpaRepository<Subscription, Long>, JpaSpecificationExecutor<Subscription> {
    
    /**
     * Find all subscriptions for a business
     */
    List<Subscription> findByBusinessId(Long businessId);
    
    /**
     * Find subscriptions for a business with the given status
     */
    List<Subscription> findByBusinessIdAndStatus(Long businessId, SubscriptionStatus status);
    
    /**
     * Find subscriptions in grace period
     */
    List<Subscription> findByIsGracePeriodTrue();
    
    /**
     * Find subscriptions of a business with the given status that started on or before startDate and end on or after endDate
     */
    List<Subscription> findByBusinessIdAndStartDateLessThanEqualAndEndDateGreaterThanEqualAndStatus(
            Long businessId, LocalDate startDate, LocalDate endDate, SubscriptionStatus status);
    
    /**
     * Find subscriptions ending within a date range
     */
    List<Subscription> findByEndDateBetweenAndStatus(LocalDate startDate, LocalDate endDate, SubscriptionStatus status);
    
    /**
     * Find subscriptions that ended before the given date
     */
    List<Subscription> findByEndDateLessThanAndStatus(LocalDate endDate, SubscriptionStatus status);
    
    /**
     * Find trial subscriptions
     */
    @Query("SELECT s FROM Subscription s WHERE s.trialEndDate >= :today AND s.status = :status")
    List<Subscription> findInTrialPeriod(@Param("today") LocalDate today, @Param("status") SubscriptionStatus status);
    
    /**
     * Find subscriptions ending between today and the renewal date
     */
    @Query("SELECT s FROM Subscription s WHERE s.endDate BETWEEN :today AND :renewalDate AND s.status = :status")
    List<Subscription> findSubscriptionsNeedingRenewal(@Param("today") LocalDate today, @Param("renewalDate") LocalDate renewalDate, @Param("status") SubscriptionStatus status);
    
    /**
     * Find subscriptions by business ordered by creation date
     */
    List<Subscription> findByBusinessIdOrderByCreatedAtDesc(Long businessId);
    
    /**
     * Find the first subscription by business and status ordered by creation date
     */
    Optional<Subscription> findFirstByBusinessIdAndStatusOrderByCreatedAtDesc(Long businessId, SubscriptionStatus status);
}
