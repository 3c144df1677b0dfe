/*
 * Selects MpesaClient records by business, by location, and by the active and passed flags.
 */
package com.torrovio.repository;

import com.torrovio.model.MpesaClient;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MpesaClientRepository extends JpaRepository<MpesaClient, Long> {
    List<MpesaClient> findByBusinessId(Long businessId);
    List<MpesaClient> findByBusinessIdAndLocationId(Long businessId, Long locationId);
    /**
     * These three methods span every business. The last two add business or location filters and
     * require both flags to be true.
     */
    List<MpesaClient> findByActiveTrue();
    List<MpesaClient> findByPassedTrue();
    List<MpesaClient> findByActiveTrueAndPassedTrue();
    List<MpesaClient> findByBusinessIdAndActiveTrueAndPassedTrue(Long businessId);
    List<MpesaClient> findByBusinessIdAndLocationIdAndActiveTrueAndPassedTrue(Long businessId, Long locationId);
}
