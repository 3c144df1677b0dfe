/*
 * Checks that rows created locally, after a sync from the back office, get ids from rising
 * sequences above the synced ones, and that a terminal's device binding shows up in the repository
 * queries. The test syncs first, reads the highest synced terminal id, saves new terminals, a
 * table, a root category, a discount and a subscription, and then checks their ids. It then
 * assigns one terminal to a serial and unassigns it, saving after each step. A finally block
 * deletes every saved row, whether or not an assertion failed.
 */
package com.torrovio.util;

import com.torrovio.PosTestBase;
import com.torrovio.model.Category;
import com.torrovio.model.Discount;
import com.torrovio.model.RestaurantTable;
import com.torrovio.model.Subscription;
import com.torrovio.model.Terminal;
import com.torrovio.repository.CategoryRepository;
import com.torrovio.repository.DiscountRepository;
import com.torrovio.repository.RestaurantTableRepository;
import com.torrovio.repository.SubscriptionRepository;
import com.torrovio.repository.TerminalRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.*;

class IdGeneratorTest extends PosTestBase {

    @Autowired
    TerminalRepository terminals;
    @Autowired
    RestaurantTableRepository tables;
    @Autowired
    CategoryRepository categories;
    @Autowired
    DiscountRepository discounts;
    @Autowired
    SubscriptionRepository subscriptions;

    /** Local terminals, tables, root categories, discounts and subscriptions get rising sequence ids above the synced ones; Terminal.assign/unassign as the repository finds them. */
    @Test
    void localRowsGetSequenceIdsAndTerminalsBind() throws Exception {
        syncFromBackOffice();
        // This is the highest terminal id after the sync; with no synced terminals orElse gives 0,
        // so any positive local id passes.
        long maxSynced = terminals.findAll().stream().mapToLong(Terminal::getId).max().orElse(0);
        Terminal first = terminals.save(Terminal.builder().businessId(9100L).terminalId("tauth-T1").build());
        Terminal second = terminals.save(Terminal.builder().businessId(9100L).terminalId("tauth-T2").build());
        RestaurantTable table = tables.save(RestaurantTable.builder().businessId(9100L).name("tauth-table").build());
        Category root = categories.save(Category.builder().businessId(9100L).name("tid-root").createdBy(1L).build());
        Discount discount = discounts.save(Discount.builder().businessId(1L).name("tid-discount").isActive(false).build());
        Subscription sub = subscriptions.save(Subscription.builder().businessId(1L).packageId(1L).createdId(1L).build());
        try {
            assertTrue(root.isRootCategory());
            // Taking the minimum of the three ids checks all of them against the 1_000_000_000
            // floor with one assertion.
            assertTrue(Math.min(root.getId(), Math.min(discount.getId(), sub.getId())) >= 1_000_000_000L);
            assertTrue(first.getId() > maxSynced && second.getId() > first.getId(), first.getId() + " " + second.getId());
            // The table is saved under business 9100 but compared only with the tables of business
            // 1.
            assertTrue(table.getId() > tables.findByBusinessId(1L).stream().mapToLong(RestaurantTable::getId).max().orElse(0));
            assertNotNull(first.getCreatedAt());

            first.assign("tauth-serial");
            terminals.save(first);
            assertEquals(first.getId(), terminals.findByDeviceSerial("tauth-serial").orElseThrow().getId());
            // An exact one-element list holds only if the sync brings no assigned terminal for
            // business 9100.
            assertEquals(List.of(first.getId()), terminals.findAssignedByBusinessId(9100L).stream().map(Terminal::getId).toList());
            first.unassign();
            terminals.save(first);
            assertTrue(terminals.findByDeviceSerial("tauth-serial").isEmpty());
            // The count of 2 means both new terminals are free again, and it assumes the sync
            // brings no unassigned terminal of business 9100.
            assertEquals(2, terminals.findUnassignedByBusinessId(9100L).size());
        } finally {
            // not left for the upload of local changes
            terminals.deleteAll(List.of(first, second));
            tables.delete(table);
            categories.delete(root);
            discounts.delete(discount);
            subscriptions.delete(sub);
        }
    }
}
