/*
 * Declares an empty Spring service bean that holds no state and offers no methods.
 */
package com.torrovio.service.business;

import org.springframework.stereotype.Service;

@Service
public class InventoryService {
}
