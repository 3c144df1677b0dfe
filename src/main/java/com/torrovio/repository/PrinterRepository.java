/*
 * Looks up printers per business by name, by connection type across businesses, or by update time.
 */
package com.torrovio.repository;

import com.torrovio.model.Printer;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PrinterRepository extends JpaRepository<Printer, Long> {

    List<Printer> findByBusinessId(Long businessId);

    Optional<Printer> findByBusinessIdAndName(Long businessId, String name);

    /**
     * Not scoped by business: returns matching printers from every business.
     */
    List<Printer> findByConnectionType(Printer.ConnectionType connectionType);

    boolean existsByBusinessIdAndName(Long businessId, String name);

    /**
     * Change feed across all businesses, oldest update first. Rows updated exactly at the
     * timestamp are excluded.
     */
    List<Printer> findByUpdatedAtAfterOrderByUpdatedAtAsc(LocalDateTime timestamp);
}
