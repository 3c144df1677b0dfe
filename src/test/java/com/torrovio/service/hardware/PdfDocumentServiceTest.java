/*
 * Builds invoice and quote PDFs for a sale loaded by the back-office sync, pulls their text out
 * with iText and checks which invoice layout each one used. The layout choice is steered in two
 * ways: by saving layouts for this business and another one, and by writing template ids into the
 * util service's private settings Properties. The finally block undoes both and logs out, so later
 * tests see the defaults.
 */
package com.torrovio.service.hardware;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.torrovio.PosTestBase;
import com.torrovio.model.InvoiceLayout;
import com.torrovio.model.Transaction;
import com.torrovio.model.enums.DocumentType;
import com.torrovio.repository.InvoiceLayoutRepository;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.service.auth.AuthService;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.business.UtilService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class PdfDocumentServiceTest extends PosTestBase {

    @Autowired
    PdfDocumentService pdfService;
    @Autowired
    TransactionRepository transactions;
    @Autowired
    SessionService sessionService;
    @Autowired
    AuthService authService;
    @Autowired
    UtilService utilService;
    @Autowired
    InvoiceLayoutRepository layouts;

    /**
     * Joins the text of every page with a newline after each; iText numbers pages from 1, which
     * sets the loop bounds.
     */
    private static String text(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        return text.toString();
    }

    /**
     * Builds a layout that shows the customer and hides the barcode, image and logo, so a test can
     * tell it apart by its header text.
     */
    private static InvoiceLayout layout(long id, long businessId, String name, String header) {
        return InvoiceLayout.builder().id(id).businessId(businessId).name(name).headerText(header).showCustomer(true)
                .showBarcode(false).showImage(false).showLogo(false).build();
    }

    /**
     * Invoice and saved quote PDFs of a synced sale; layout by template id, else by name among the
     * business's, else the business default; a header that is not XHTML shows as text.
     */
    @Test
    void invoiceAndQuotePdf(@TempDir Path dir) throws Exception {
        syncFromBackOffice();
        sessionService.login(authService.authenticateByUsername("admin", "admin123", 1L), 1L, "password");
        // The settings object is read by reflection, and properties set on it take effect on the
        // PDF service's next call, as the later assertions rely on.
        Properties settings = (Properties) ReflectionTestUtils.getField(utilService, "settings");
        // This layout belongs to another business, so its header must not show in this business's
        // quote.
        layouts.save(layout(9401L, 9400L, "tdev quote", "<p>tdev other shop</p>"));
        layouts.save(layout(9402L, 1L, "tdev slip", "<p>tdev Duka Bora<br>Nairobi</p>"));
        try {
            Transaction sale = transactions.findById(3L).orElseThrow();
            // "A4 invoice" (by name) shows the invoice number as a barcode; the default layout does not.
            assertThat(text(pdfService.generateTransactionPdf(sale, DocumentType.INVOICE))).contains("Invoice No.: INV0003",
                    "Duka Bora Ltd", "Savannah Traders Ltd", "Ice Cream Cone", "Potato Crisps 150g", "650.00", "*INV0003*",
                    "Welcome to Duka Bora", "Thank you for shopping with us");

            Path file = dir.resolve("quote.pdf");
            assertEquals(file.toString(), pdfService.generateAndSavePdf(sale, DocumentType.QUOTE, file.toString()));
            assertThat(text(Files.readAllBytes(file))).contains("QUOTE", "Quotation No.: INV0003", "Savannah Traders Ltd",
                    "Ice Cream Cone", "650.00").doesNotContain("*INV0003*", "tdev other shop");

            // Template id 2 is a layout that prints the invoice number as a barcode, so the quote
            // now carries the starred code it lacked under the default.
            settings.setProperty("template.quote", "2");
            assertThat(text(pdfService.generateTransactionPdf(sale, DocumentType.QUOTE))).contains("*INV0003*");
            settings.setProperty("template.invoice", "9402");
            // The saved layout is picked by its id, and its br tag comes out as a line break in
            // the extracted text.
            assertThat(text(pdfService.generateTransactionPdf(sale, DocumentType.INVOICE))).contains("tdev Duka Bora\nNairobi");
        } finally {
            layouts.deleteAllById(List.of(9401L, 9402L));
            settings.remove("template.invoice");
            settings.remove("template.quote");
            sessionService.logout();
        }
    }
}
