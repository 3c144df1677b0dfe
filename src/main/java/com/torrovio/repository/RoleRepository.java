package com.torrovio.repository;

import com.torrovio.model.Role;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Role names carry the business as a suffix, in the form name#businessId; the LIKE queries depend
 * on that format.
 */
@Repository
public interface RoleRepository extends JpaRepository<Role, Long> {
    
    List<Role> findByBusinessId(Long businessId);
    
    List<Role> findByIsDefaultTrue();
    
    List<Role> findByIsServiceStaffTrue();
    
    // Find role by clean name and business ID
    @Query("SELECT r FROM Role r WHERE r.name LIKE CONCAT(:roleName, '#', :businessId)")
    Optional<Role> findByCleanNameAndBusinessId(@Param("roleName") String roleName, @Param("businessId") Long businessId);
    
    // Find roles by clean name (prefix matching)
    @Query("SELECT r FROM Role r WHERE r.name LIKE CONCAT(:roleName, '#%')")
    List<Role> findByCleanName(@Param("roleName") String roleName);
    
    // Find all roles for a business by checking the suffix
    @Query("SELECT r FROM Role r WHERE r.name LIKE CONCAT('%#', :businessId)")
    List<Role> findAllByBusinessId(@Param("businessId") Long businessId);
}
