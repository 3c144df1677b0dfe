/*
 * Drives ItaxService against the stubbed eTIMS server, using synced sales under test invoice
 * numbers. The stub's received-invoice count is taken before and after, to tell real posts from
 * cached answers. One test covers receipts, QR codes, token reuse, the repeat cache, the audit
 * log, goods declarations and numbering across fresh instances. The other turns the private
 * etimsEnabled flag off and back on.
 */
package com.torrovio.service.etims;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrovio.PosTestBase;
import com.torrovio.model.ActivityLog;
import com.torrovio.model.Transaction;
import com.torrovio.model.dto.ShoppingCart;
import com.torrovio.repository.ActivityLogRepository;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.stubs.StubServers;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class ItaxServiceTest extends PosTestBase {

    @Autowired
    ItaxService itax;
    @Autowired
    TransactionRepository transactions;
    @Autowired
    ActivityLogRepository activityLogs;
    @Autowired
    AutowireCapableBeanFactory beanFactory;

    /** A synced sale under an invoice number of this test's own (the entity is detached, nothing is saved). */
    private Transaction sale(long id, String invoiceNo) {
        Transaction sale = transactions.findById(id).orElseThrow();
        sale.setInvoiceNo(invoiceNo);
        return sale;
    }

    /** Invoices get receipt, QR and validation codes with one cached token; a repeat comes from memory; audit log; goods declaration. */
    @Test
    void submitInvoicesAndGoodsDeclaration() throws Exception {
        syncFromBackOffice();
        Transaction sale = sale(1L, "tsale-9301");
        // Baseline count, so the invoice posted next sits at index accepted.
        int accepted = etims.invoices().size();

        ItaxInvoiceResponse first = itax.submitInvoice(sale);
        assertTrue(first.isSuccess(), first.getMessage());
        String tin = StubServers.ETIMS_TIN;
        assertThat(first.getReceiptNumber()).startsWith(tin + "-");
        assertThat(first.getValidationCode()).hasSize(16);
        // The QR text joins "KRA", the TIN, the receipt number and the validation code with "|".
        assertEquals("KRA|" + tin + "|" + first.getReceiptNumber() + "|" + first.getValidationCode(), first.getQrCode());
        JsonNode sent = etims.invoices().get(accepted);
        assertEquals(first.getInvoiceNumber(), sent.path("header").path("invoiceNumber").asText());
        // The two items and the 750 total come from synced sale 1.
        assertEquals(2, sent.path("items").size());
        assertEquals(750, sent.path("summary").path("totalAmount").asDouble());
        Object token = ReflectionTestUtils.getField(itax, "cachedAccessToken");
        assertNotNull(token);

        // The same invoice number returns the very same object. The count check below shows only
        // two posts in all: the first sale and sale 2.
        assertSame(first, itax.submitInvoice(sale));
        ItaxInvoiceResponse other = itax.submitInvoiceFromCart(new ShoppingCart(), sale(2L, "tsale-9302"));
        assertTrue(other.isSuccess(), other.getMessage());
        assertNotEquals(first.getReceiptNumber(), other.getReceiptNumber());
        assertEquals(accepted + 2, etims.invoices().size());
        // The private token field is unchanged, so the second post reused the cached token.
        assertEquals(token, ReflectionTestUtils.getField(itax, "cachedAccessToken"));

        List<ActivityLog> logs = activityLogs.findByDescriptionContainingIgnoreCase("tsale-9301");
        // One entry despite two submissions of tsale-9301, since the repeat was answered from
        // memory.
        assertEquals(1, logs.size());
        assertEquals(1L, logs.get(0).getSubjectId());
        assertThat(logs.get(0).getDescription()).contains(first.getReceiptNumber());
        assertThat(logs.get(0).getProperties()).contains("ETIMS_INVOICE_SUBMITTED");

        ItaxGoodsResponse goods = itax.submitGoodsDeclaration(sale.getSellLines(), sale);
        assertTrue(goods.isSuccess(), goods.getMessage());
        assertThat(goods.getDeclarationId()).startsWith("GD-" + tin + "-");

        // After a restart the day's invoice numbers go on instead of starting again.
        String before = beanFactory.createBean(ItaxService.class).submitInvoice(sale(1L, "tsale-9305")).getInvoiceNumber();
        String after = beanFactory.createBean(ItaxService.class).submitInvoice(sale(1L, "tsale-9306")).getInvoiceNumber();
        assertNotEquals(before, after);
    }

    /** With eTIMS off, invoices and goods declarations answer "disabled" without a call. */
    @Test
    void disabledEtimsAnswersDisabled() {
        Transaction sale = Transaction.builder().invoiceNo("tsale-9303").build();
        int accepted = etims.invoices().size();
        // Turned back on in finally so later tests post normally.
        ReflectionTestUtils.setField(itax, "etimsEnabled", false);
        try {
            assertEquals("eTIMS integration is disabled", itax.submitInvoice(sale).getMessage());
            assertEquals("eTIMS integration is disabled", itax.submitGoodsDeclaration(List.of(), sale).getMessage());
        } finally {
            ReflectionTestUtils.setField(itax, "etimsEnabled", true);
        }
        // An unchanged count shows that neither call reached the stub.
        assertEquals(accepted, etims.invoices().size());
    }
}
