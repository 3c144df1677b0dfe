/*
 * Removes a product together with its dependent rows inside one transaction. Each child table is
 * cleared by product id before the tables named after it, and the product row goes last, so a
 * failure anywhere rolls back the whole delete.
 */
package com.torrovio.service.business;

import com.torrovio.repository.ProductModifierSetRepository;
import com.torrovio.repository.ProductRepository;
import com.torrovio.repository.ProductVariationRepository;
import com.torrovio.repository.VariationLocationDetailRepository;
import com.torrovio.repository.VariationRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProductService {

    @Autowired
    private ProductRepository productRepository;

    @Autowired
    private ProductVariationRepository productVariationRepository;

    @Autowired
    private VariationRepository variationRepository;

    @Autowired
    private VariationLocationDetailRepository variationLocationDetailRepository;

    @Autowired
    private ProductModifierSetRepository productModifierSetRepository;

    /**
     * Hard-deletes the product with its modifier-set links, stock rows, variations and product
     * variations. The children go in batch deletes, so the product's eager collections load empty.
     */
    @Transactional
    public void deleteProduct(Long id) {
        productModifierSetRepository.deleteByProductId(id);
        // The stock rows are fetched by product id and removed in one batch statement, before the
        // variations that come next.
        variationLocationDetailRepository.deleteAllInBatch(variationLocationDetailRepository.findByProductId(id));
        variationRepository.deleteAllInBatch(variationRepository.findByProductId(id));
        productVariationRepository.deleteAllInBatch(productVariationRepository.findByProductId(id));
        // Deleted only after every child batch, so no removed child still refers to it.
        productRepository.deleteById(id);
    }
}
