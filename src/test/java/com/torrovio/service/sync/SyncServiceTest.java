/*
 * Runs the sync service against the back-office stub in four areas. It covers the version ping,
 * and a full download checked table by table against the stub's data file. It covers uploads of
 * locally created rows and their replacement by server ids on the next download, and the zipping
 * and upload of log files. Tests read the stub's data after an upload to see what the server
 * stored. They simulate an unreachable server by swapping the api client's base URL by reflection,
 * restoring it in finally. The has helpers turn data-file JSON into key tuples and count matching
 * rows with plain SQL through JdbcTemplate.
 */
package com.torrovio.service.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrovio.PosTestBase;
import com.torrovio.api.dto.response.AppVersionResponse;
import com.torrovio.model.Brand;
import com.torrovio.model.SyncStatus;
import com.torrovio.model.Transaction;
import com.torrovio.model.TransactionPayment;
import com.torrovio.model.TransactionSellLine;
import com.torrovio.repository.BrandRepository;
import com.torrovio.repository.CategoryRepository;
import com.torrovio.repository.PrinterRepository;
import com.torrovio.repository.RoleRepository;
import com.torrovio.repository.TransactionPaymentRepository;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.repository.TransactionSellLineRepository;
import com.torrovio.service.business.UtilService;
import com.torrovio.stubs.BackOfficeStub;
import com.torrovio.util.PosConstants;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class SyncServiceTest extends PosTestBase {

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    UtilService utilService;
    @Autowired
    BrandRepository brandRepository;
    @Autowired
    TransactionRepository transactionRepository;
    @Autowired
    TransactionSellLineRepository sellLineRepository;
    @Autowired
    TransactionPaymentRepository paymentRepository;
    @Autowired
    CategoryRepository categoryRepository;
    @Autowired
    RoleRepository roleRepository;
    @Autowired
    PrinterRepository printerRepository;

    /** J5: the ping reads the first linux version; it is newer than the running one; no answer means offline; an answer without data prints. */
    @Test
    void checkConnectionReadsLatestVersion() {
        assertTrue(syncService.checkConnection());
        assertEquals("1.3.0", syncService.getLatestAppVersion().getVersionName());
        assertEquals("linux", syncService.getLatestAppVersion().getFlavor());
        // An empty response prints its null list in exactly this form, including the quote mark
        // after null.
        assertEquals("AppVersionResponse{appVersions=null'}", new AppVersionResponse().toString());
        assertTrue(syncService.isNewVersionAvailable());
        // Setting the latest version equal to the running one ends the update notice, so equal
        // versions do not count as newer.
        syncService.getLatestAppVersion().setVersionName(utilService.getVersion());
        assertFalse(syncService.isNewVersionAvailable());
        Object url = ReflectionTestUtils.getField(apiClient, "baseUrl");
        try {
            // Swaps in a base URL where nothing answers, so the ping fails and the service records
            // itself as offline.
            ReflectionTestUtils.setField(apiClient, "baseUrl", "http://localhost:1/connector/api");
            assertFalse(syncService.checkConnection());
            assertFalse(syncService.isConnected());
        } finally {
            ReflectionTestUtils.setField(apiClient, "baseUrl", url);
            // Restoring the URL and pinging again leaves the service connected for the tests that
            // follow.
            assertTrue(syncService.checkConnection());
        }
    }

    /** J6: every record of the back office is stored locally (stock at each location); rows print outside their session; status rows are reset, kept once each and filled by syncTableData. */
    @Test
    void syncAllDataFillsEveryTable() throws Exception {
        syncFromBackOffice();
        // d is the whole data file and b its business object. Nested lists such as users and
        // terminals hang off b, while the catalogue lists and sales hang off d.
        JsonNode d = new ObjectMapper().readTree(BackOfficeStub.DEFAULT_DATA.toFile()), b = d.get("business");
        has("business", Stream.of(b));
        has("currencies", Stream.of(b.get("currency")));
        has("countries", Stream.of(b.get("country")));
        has("users", each(b, "users"));
        has("business_locations", each(b, "locations"));
        has("invoice_layouts", each(b, "invoice_layouts"));
        has("invoice_schemes", each(b, "invoice_schemes"));
        has("subscriptions", each(b, "subscriptions"));
        // Packages have no list of their own; each one comes from the package field of a
        // subscription.
        has("packages", each(b, "subscriptions").map(s -> s.get("package")));
        has("mpesa_clients", each(b, "mpesa_clients"));
        has("tax_rates", each(b, "tax_rates"));
        has("terminals", each(b, "terminals"));
        has("printers", each(b, "printers"));
        has("variation_templates", each(b, "variation_templates"));
        has("variation_value_templates", each(b, "variation_templates").flatMap(t -> each(t, "values")));
        has("res_tables", each(b, "restaurant_tables"));
        has("roles", each(b, "roles"));
        // Join tables without an id column are matched on their key pair, built as
        // role_id,model_id text for each row.
        has("model_has_roles", "role_id,model_id", each(b, "roles").flatMap(r -> each(r, "model_has_roles"))
                .map(m -> m.get("role_id") + "," + m.get("model_id")));
        for (String list : List.of("categories", "brands", "units", "contacts", "discounts", "products")) {
            has(list, each(d, list));
        }
        has("discount_variations", "discount_id,variation_id", each(d, "discounts")
                .flatMap(x -> each(x, "variations").map(v -> x.get("id") + "," + v.get("id"))));
        has("product_variations", each(d, "products").flatMap(p -> each(p, "product_variations")));
        has("variations", each(d, "products").flatMap(p -> each(p, "variations")));
        // Stock rows sit under each variation, so one product yields a row for every location it
        // is stocked at.
        has("variation_location_details", each(d, "products").flatMap(p -> each(p, "variations"))
                .flatMap(v -> each(v, "variation_location_details")));
        has("product_modifier_sets", "modifier_set_id,product_id", each(d, "products")
                .flatMap(p -> each(p, "modifier_sets").map(m -> m.get("id") + "," + p.get("id"))));
        has("transactions", each(d, "sales"));
        has("transaction_sell_lines", each(d, "sales").flatMap(s -> each(s, "sell_lines")));
        has("transaction_payments", each(d, "sales").flatMap(s -> each(s, "payment_lines")));
        // With an early cutoff, the updated-after query must return every printer in the data
        // file.
        assertEquals(each(b, "printers").count(), printerRepository.findByUpdatedAtAfterOrderByUpdatedAtAsc(
                LocalDateTime.of(2000, 1, 1, 0, 0)).size());
        List<?> rows = List.of(categoryRepository.findAll(), roleRepository.findAll());
        assertDoesNotThrow(() -> rows.toString() + rows.hashCode());

        List<String> tables = List.of("business", "categories", "brands", "units", "contacts", "discounts",
                "products", "transactions", "log_files");
        // Reset followed by initialize leaves one row per table in this order, each unsuccessful
        // with zero records. Each syncTableData call then marks its own row a success.
        syncService.resetAllSyncStatus();
        syncService.initializeSyncStatusTable();
        List<SyncStatus> statuses = syncService.getAllSyncStatuses();
        assertThat(statuses).extracting(SyncStatus::getTableName).containsExactlyElementsOf(tables);
        assertThat(statuses).allMatch(s -> !s.getIsSuccess() && s.getRecordsSynced() == 0);
        tables.forEach(t -> syncService.syncTableData(t, false));
        statuses = syncService.getAllSyncStatuses();
        assertThat(statuses).allMatch(SyncStatus::getIsSuccess);
        // Index 2 is brands, third in the order checked above, so its count must equal the size of
        // the stub's brand list.
        assertEquals(backOffice.data().get("brands").size(), statuses.get(2).getRecordsSynced());
    }

    /** J7: a brand saved locally after the last sync is uploaded, after a failed try resends from the epoch; the download swaps its local id for the server's. */
    @Test
    void uploadLocalChangesSendsNewBrand() throws Exception {
        syncFromBackOffice();
        // The last sync time is set to now, so only rows saved after it count as local changes.
        utilService.setLastSyncTime(LocalDateTime.now());
        Thread.sleep(1000); // updated_at may be stored in whole seconds
        Brand local = brandRepository.save(Brand.builder().businessId(1L).name("tsync-brand").build());
        // A locally created row gets an id of at least one billion, which the later download
        // replaces with the server's id.
        assertTrue(local.getId() >= 1_000_000_000L);
        // The stub fails one upload; uploadLocalChanges still returns true, and the last sync time
        // drops to the epoch.
        backOffice.failUploads(1);
        assertTrue(syncService.uploadLocalChanges());
        assertEquals(LocalDateTime.of(1970, 1, 1, 0, 0), utilService.getLastSyncTimeInDate());
        long remote = each(backOffice.data(), "brands").filter(n -> n.get("name").asText().equals("tsync-brand"))
                .findFirst().orElseThrow().get("id").asLong();
        assertNotEquals(local.getId(), remote);
        // Downloading brands replaces the local row with the server's, so the old id is gone and
        // the name now resolves to the remote id.
        syncService.syncTableData("brands", false);
        assertFalse(brandRepository.existsById(local.getId()));
        assertEquals(remote, brandRepository.findByBusinessIdAndNameIgnoreCase(1L, "tsync-brand").orElseThrow().getId());
    }

    /** J7: a sale sent again by the full sync is stored once on the server, its line totals net of tax; the download swaps the local sale for the server's, and later syncs still update its lines. */
    @Test
    void resentSaleIsReconciledOnce() throws Exception {
        syncFromBackOffice();
        utilService.setLastSyncTime(LocalDateTime.now());
        Thread.sleep(1000); // updated_at may be stored in whole seconds
        // The sale has two lines: the first costs 100 with a tax of 16, and the second has
        // quantity 2 and no price.
        Transaction sale = transactionRepository.save(Transaction.builder().businessId(1L).locationId(1L)
                .type("sell").status("final").invoiceNo("tsync-inv").createdBy(1L).build());
        sellLineRepository.save(TransactionSellLine.builder().transactionId(sale.getId()).productId(3L).variationId(5L)
                .quantity(BigDecimal.ONE).unitPrice(BigDecimal.valueOf(100)).itemTax(BigDecimal.valueOf(16)).build());
        sellLineRepository.save(TransactionSellLine.builder().transactionId(sale.getId()).productId(2L).variationId(4L)
                .quantity(BigDecimal.valueOf(2)).build());
        paymentRepository.save(TransactionPayment.builder().transactionId(sale.getId()).businessId(1L).method("cash")
                .amount(BigDecimal.TEN).build());
        assertTrue(syncService.uploadLocalChanges());
        fullSync(); // uploads the sale again before it downloads

        JsonNode remote = each(backOffice.data(), "sales").filter(n -> n.get("invoice_no").asText().equals("tsync-inv"))
                .findFirst().orElseThrow();
        assertEquals(2, remote.get("sell_lines").size());
        // The taxed line totals 1 x 100 = 100 without the 16 of tax added, and the unpriced line
        // totals 0.
        assertThat(remote.get("sell_lines")).extracting(l -> l.get("line_total").intValue()).containsExactlyInAnyOrder(100, 0);
        assertEquals(1, remote.get("payment_lines").size());
        long id = remote.get("id").asLong();
        // Lookup by invoice number finds the row under the server id, so the download replaced the
        // sale rather than adding a second one.
        assertEquals(id, transactionRepository.findByInvoiceNoIgnoreCase("tsync-inv").orElseThrow().getId());
        assertFalse(transactionRepository.existsById(sale.getId()));
        assertEquals(1, paymentRepository.findByTransactionId(id).size());
        // Quantities are overwritten locally in plain SQL, so the next transactions sync has to
        // bring 1 and 2 back from the server.
        jdbc.update("UPDATE transaction_sell_lines SET quantity = 9 WHERE transaction_id = ?", id);
        syncService.syncTableData("transactions", true);
        assertThat(sellLineRepository.findByTransactionId(id)).extracting(l -> l.getQuantity().intValue())
                .containsExactlyInAnyOrder(1, 2);
    }

    /** J8: the program's own log of the day goes into the day's zip, which is uploaded as log_file and renamed _uploaded_; the day's log stays. */
    @Test
    void uploadLogfilesZipsUploadsAndRenames() throws Exception {
        syncFromBackOffice();
        Path dir = Path.of(PosConstants.getLogDirectory());
        String day = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The return value must be positive. The stub keeps each uploaded zip under its file name,
        // which is read back below.
        assertThat(syncService.uploadLogfiles()).isPositive();
        String todayLog = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                backOffice.uploadedLogs().get("logs_" + day + ".zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // LocalDate.toString gives the ISO year-month-day form, so this matches the log
                // named for today whatever its prefix.
                if (e.getName().endsWith(LocalDate.now() + ".log")) {
                    assertThat(new String(zip.readAllBytes())).contains("Saving business: Duka Bora Ltd");
                    todayLog = e.getName();
                }
            }
        }
        assertNotNull(todayLog);
        assertTrue(Files.exists(dir.resolve("logs_" + day + "_uploaded_.zip")));
        assertFalse(Files.exists(dir.resolve("logs_" + day + ".zip")));
        assertTrue(Files.exists(dir.resolve(todayLog)));

        // An older log, zipped and deleted by a run whose upload failed, is still in the day's zip of the next run.
        Path old = Files.writeString(dir.resolve("tsync-2020-01-01.log"), "tsync old log");
        Object url = ReflectionTestUtils.getField(apiClient, "baseUrl");
        try {
            ReflectionTestUtils.setField(apiClient, "baseUrl", "http://localhost:1/connector/api");
            // With the server unreachable, this run still zips the older log and deletes it, so
            // the log survives only inside the day's zip.
            syncService.uploadLogfiles();
        } finally {
            ReflectionTestUtils.setField(apiClient, "baseUrl", url);
        }
        assertFalse(Files.exists(old));
        // The next run, with the server back, uploads a day's zip that holds both the older log
        // and today's.
        syncService.uploadLogfiles();
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                backOffice.uploadedLogs().get("logs_" + day + ".zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        assertThat(names).contains("tsync-2020-01-01.log", todayLog);
    }

    /**
     * Matches on the id column, taking each JSON node's id as text.
     */
    private void has(String table, Stream<JsonNode> rows) {
        has(table, "id", rows.map(n -> n.get("id").asText()));
    }

    /** Asserts that the table holds a row for each tuple of values of the columns. */
    private void has(String table, String columns, Stream<String> tuples) {
        // Duplicate tuples count once, and an empty stream fails at once because the check would
        // prove nothing.
        List<String> keys = tuples.distinct().toList();
        assertFalse(keys.isEmpty(), table);
        // The tuples are pasted into the SQL: columns a,b with keys 1,4 and 2,4 give WHERE (a,b)
        // IN ((1,4),(2,4)). A missing key lowers the count, and a duplicated row raises it.
        assertEquals(keys.size(), jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE (" + columns
                + ") IN ((" + String.join("),(", keys) + "))", Integer.class), table);
    }

    /**
     * path() gives a missing node for an absent field, and that node iterates as empty, so a
     * missing list yields an empty stream rather than a NullPointerException.
     */
    private static Stream<JsonNode> each(JsonNode node, String field) {
        return StreamSupport.stream(node.path(field).spliterator(), false);
    }
}
