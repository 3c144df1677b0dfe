/*
 * Inserts product 9201 with rows in each child table by plain SQL, calls deleteProduct, then
 * counts the remaining rows per table. Each loop entry holds the table and its key column, so the
 * query reads "SELECT COUNT(*) FROM variations WHERE product_id = 9201". The entry text doubles as
 * the failure message.
 */
package com.torrovio.service.business;

import com.torrovio.PosTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

class ProductServiceTest extends PosTestBase {

    @Autowired
    ProductService productService;
    @Autowired
    JdbcTemplate jdbc;

    /** deleteProduct removes the product with its product variations, variations, stock rows and modifier links. */
    @Test
    void deleteProductLeavesNoChildRows() {
        jdbc.update("INSERT INTO products (id, name, business_id, sku) VALUES (9201, 'tsync-product', 1, 'tsync-sku')");
        jdbc.update("INSERT INTO product_variations (id, product_id, name) VALUES (9201, 9201, 'DUMMY')");
        jdbc.update("INSERT INTO variations (id, product_id, product_variation_id, name, sub_sku) VALUES"
                + " (9201, 9201, 9201, 'Small', 'tsync-sku-1'), (9202, 9201, 9201, 'Large', 'tsync-sku-2')");
        // Stock rows at two locations, so the delete must cover more than one location.
        jdbc.update("INSERT INTO variation_location_details (id, product_id, variation_id, location_id, qty_available)"
                + " VALUES (9201, 9201, 9201, 1, 5), (9202, 9201, 9202, 2, 3)");
        // Links the product to modifier set 5; only the link row is expected to go, not the set.
        jdbc.update("INSERT INTO product_modifier_sets (modifier_set_id, product_id) VALUES (5, 9201)");

        productService.deleteProduct(9201L);

        for (String table : new String[] {"products WHERE id", "product_variations WHERE product_id",
                "variations WHERE product_id", "variation_location_details WHERE product_id",
                "product_modifier_sets WHERE product_id"}) {
            assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " = 9201", Integer.class), table);
        }
    }
}
