/*
 * Prints receipts, a kitchen ticket and test pages through the printer service and reads back the
 * bytes that reach the printer's pseudo-terminal peer. Each test syncs the back-office data and
 * picks the same sale. The second test also swaps the configured port by reflection to see a
 * refused connection. It then restores the port and reconnects, so the printer is usable
 * afterwards.
 */
package com.torrovio.service.hardware;

import com.fazecast.jSerialComm.SerialPort;
import com.torrovio.PosTestBase;
import com.torrovio.model.InvoiceLayout;
import com.torrovio.model.Transaction;
import com.torrovio.model.User;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.service.auth.AuthService;
import com.torrovio.service.auth.SessionService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;

class PrinterServiceTest extends PosTestBase {

    @Autowired
    PrinterService printer;
    @Autowired
    TransactionRepository transactions;
    @Autowired
    AuthService authService;
    @Autowired
    SessionService sessionService;

    /**
     * Finds the sale by invoice number after a fresh sync and fails with NoSuchElementException if
     * it is missing.
     */
    private Transaction sale() throws Exception {
        syncFromBackOffice();
        return transactions.findAll().stream().filter(t -> "INV0003".equals(t.getInvoiceNo())).findFirst().orElseThrow();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so control sequences such as the cut command come
     * through intact for the endsWith check.
     */
    private static String printed() throws Exception {
        return new String(readPeer(printerPeer), StandardCharsets.ISO_8859_1);
    }

    /** J12: a synced sale's receipt reaches the serial port laid out by the business default or a given layout. */
    @Test
    void receiptOfSyncedSaleFollowsInvoiceLayout() throws Exception {
        Transaction sale = sale();
        User admin = authService.authenticateByUsername("admin", "admin123", null);
        sessionService.login(admin, admin.getBusinessId(), "password");
        readPeer(printerPeer);

        printer.printReceipt(sale);
        String out = printed();
        // The figures add up: subtotal 560 plus VAT 90 gives the total of 650. Line amounts 450
        // and 200 also sum to 650, and card 400 plus cash 250 pay it exactly.
        assertThat(out).contains("Welcome to Duka Bora", "KRA PIN: P051234567X", "Invoice Paid",
                "Invoice No.: INV0003", "Date: 04/02/2025 16:40", "Customer: Savannah Traders Ltd",
                "Item                       Qty    Price   Amount",
                "Ice Cream Cone               3      129      450", "  SKU: DB0004",
                "Potato Crisps 150g           2       86      200",
                "Subtotal:              560", "VAT:                    90", "Total:                 650",
                "PAYMENT DETAILS", "Card                        400", "Cash                        250",
                "Total Paid:            650", "Thank you for shopping with us");
        assertThat(out.indexOf("Ice Cream Cone")).isLessThan(out.indexOf("Total:"));
        // The output must end with GS V 0, the ESC/POS paper cut sequence.
        assertTrue(out.endsWith("\u001dV0"), "paper cut last");

        // This layout is built in memory and never saved. With showTime off, its date pattern
        // yields only the date before the newline, and the parts it leaves out are checked as
        // absent.
        InvoiceLayout own = InvoiceLayout.builder().id(9400L).name("tdev-slip").invoiceNoPrefix("tdev-No")
                .totalLabel("tdev-Sum").dateTimeFormat("dd.MM.yyyy HH:mm").showTime(false)
                .footerText("<p>tdev <b>bye</b></p>").showPayments(false).build();
        printer.printSaleReceipt(sale, own);
        out = printed();
        assertThat(out).contains("tdev-No: INV0003", "Date: 04.02.2025\n", "tdev-Sum:", "650", "tdev bye",
                "Ice Cream Cone               3      129      450");
        assertThat(out).doesNotContain("Welcome", "PAYMENT DETAILS", "SKU:", "VAT:");
    }

    /**
     * J12: kitchen ticket (a weighed quantity too) and test page on the port, kept open after each job; an
     * unknown printer is refused and the port kept; a port held elsewhere is not connected.
     */
    @Test
    void kitchenTicketTestPageAndPrinterChoice() throws Exception {
        Transaction sale = sale();
        // The line with quantity 2 becomes 1.5, which the ticket prints with two decimals while
        // the whole quantity prints bare.
        sale.getSellLines().stream().filter(l -> l.getQuantity().intValue() == 2).findFirst().orElseThrow()
                .setQuantity(new BigDecimal("1.5"));
        readPeer(printerPeer);
        printer.printKitchenReceipt(sale);
        assertThat(printed()).contains("KITCHEN ORDER", "Order #: INV0003", "  3 x Ice Cream Cone",
                "1.50 x Potato Crisps 150g");
        assertTrue(((SerialPort) ReflectionTestUtils.getField(printer, "serialPort")).isOpen(), "port opened again");

        // The configured port is a symbolic link next to the peer; the available list names the
        // pts target, not the link.
        String port = printerPeer.resolveSibling("printer").toString();
        assertFalse(printer.selectPrinter("tdev-no-such-printer"));
        Map<String, Object> details = printer.getPrinterDetails();
        assertEquals(port, details.get("selectedPrinter"));
        assertEquals(true, details.get("isConnected"));
        String ptsName = Files.readSymbolicLink(printerPeer.resolveSibling("printer")).getFileName().toString();
        assertThat(printer.getAvailablePrinters()).contains(ptsName);

        printer.printTestPage();
        assertThat(printed()).contains("PRINTER TEST", "Port: " + port, "Width: 48 chars", "Test completed successfully");

        // Points the service at the drawer's port, which the drawer service keeps open, so the
        // connection attempt fails.
        ReflectionTestUtils.setField(printer, "printerPort", drawerPeer.resolveSibling("drawer").toString());
        try {
            printer.printTestPage();
            assertFalse(printer.isConnected(), "the drawer service holds that port");
        } finally {
            ReflectionTestUtils.setField(printer, "printerPort", port);
            // Restores the port and calls the private connect method by reflection, then drains
            // the peer, so the final check and later tests find a connected printer.
            ReflectionTestUtils.invokeMethod(printer, "connectToPrinter");
            readPeer(printerPeer);
        }
        assertTrue(printer.isConnected());
    }
}
