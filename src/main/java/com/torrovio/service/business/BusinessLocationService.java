package com.torrovio.service.business;

import com.torrovio.model.BusinessLocation;
import com.torrovio.repository.BusinessLocationRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessLocationService {

    @Autowired
    private BusinessLocationRepository businessLocationRepository;

    /**
     * The location with the given id, or null when the id is null or no row has it.
     */
    public BusinessLocation getById(Long id) {
        // Spring Data's findById rejects a null id with an exception, so null is answered before
        // the repository is asked.
        if (id == null) {
            return null;
        }
        return businessLocationRepository.findById(id).orElse(null);
    }
}
