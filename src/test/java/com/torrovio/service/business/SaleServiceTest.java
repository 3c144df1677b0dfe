/*
 * Inserts sale 9201 with two sell lines and one payment, and deletes it through saleService with a
 * reason. It then checks that no rows remain and that an audit entry was written.
 */
package com.torrovio.service.business;

import com.torrovio.PosTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

class SaleServiceTest extends PosTestBase {

    @Autowired
    SaleService saleService;
    @Autowired
    JdbcTemplate jdbc;

    /** deleteTransaction removes the sale with its sell lines and payments and logs the reason. */
    @Test
    void deleteTransactionLeavesNoChildRowsAndLogsReason() {
        jdbc.update("INSERT INTO transactions (id, business_id, invoice_no) VALUES (9201, 1, 'tsync-inv')");
        jdbc.update("INSERT INTO transaction_sell_lines (id, transaction_id, quantity) VALUES (9201, 9201, 1), (9202, 9201, 2)");
        jdbc.update("INSERT INTO transaction_payments (id, transaction_id, business_id, amount) VALUES (9201, 9201, 1, 10)");

        saleService.deleteTransaction(9201L, "tsync reason");

        // Same table-plus-key pattern: each string completes to a count query on 9201.
        for (String table : new String[] {"transactions WHERE id", "transaction_sell_lines WHERE transaction_id",
                "transaction_payments WHERE transaction_id"}) {
            assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " = 9201", Integer.class), table);
        }
        // The audit entry joins the invoice number and the reason. queryForObject also fails
        // unless exactly one row matches.
        assertEquals("Transaction tsync-inv deleted: tsync reason", jdbc.queryForObject(
                "SELECT description FROM activity_log WHERE subject_id = 9201 AND log_name = 'audit'", String.class));
    }
}
