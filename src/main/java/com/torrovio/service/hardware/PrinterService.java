/*
 * Drives an ESC/POS receipt printer reached either through a system print service or through a
 * serial/USB port, and renders sale, kitchen and test receipts on it. At startup, init sets the
 * column width and logs every printer and port. When the port is "auto", it then runs detection,
 * which tries the last-used name, then names that look like receipt printers, then the first
 * system printer, each through selectPrinter. selectPrinter and connectToPrinter share three
 * fields: selectedPrintService picks the system-printer path when set, serialPort holds the open
 * port, and escpos is the stream every print method writes to, with null meaning not connected.
 * The three print-job methods each check the connection, write styled lines, cut, close escpos and
 * call connectToPrinter in finally, so the next job gets a fresh stream. Receipt labels, text and
 * which sections appear come from the InvoiceLayout that getReceiptInvoiceLayout chooses.
 */
package com.torrovio.service.hardware;

import com.fazecast.jSerialComm.SerialPort;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.output.PrinterOutputStream;
import com.torrovio.model.BusinessLocation;
import com.torrovio.model.Contact;
import com.torrovio.model.InvoiceLayout;
import com.torrovio.model.Product;
import com.torrovio.model.Transaction;
import com.torrovio.model.TransactionPayment;
import com.torrovio.model.TransactionSellLine;
import com.torrovio.model.Variation;
import com.torrovio.repository.InvoiceLayoutRepository;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.business.BusinessLocationService;
import com.torrovio.service.business.UtilService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * A single Spring bean, so its connection fields are shared by every caller that prints through
 * it.
 */
@Service
public class PrinterService {

    private static final Logger log = LoggerFactory.getLogger(PrinterService.class);
    
    @Value("${pos.printer.type:escpos}")
    private String printerType;
    
    /**
     * "auto" runs detection at startup and "none" skips connecting. Any other value is used as a
     * serial port system name by connectToPrinter, and selectPrinter overwrites it when a serial
     * port is chosen.
     */
    @Value("${pos.printer.port:auto}")
    private String printerPort;
    
    /**
     * Only printed on the test page; it does not pick the device.
     */
    @Value("${pos.printer.name:POS58}")
    private String printerName;

    /**
     * Read as a paper width: 58 or less gives 32 columns, anything wider gives 48, so the default
     * of 80 gives 48.
     */
    @Value("${pos.printer.width:80}")
    private int printerWidth;
    
    /**
     * Applied to every EscPos instance that connectToPrinter creates, so it decides how the
     * printed text is encoded.
     */
    @Value("${pos.printer.charset:CP437}")
    private String charsetName;
    
    /**
     * Printed only when the layout has no footer text of its own.
     */
    @Value("${pos.receipt.footer:Thank you for shopping!}")
    private String receiptFooter;

    @Autowired
    private SessionService sessionService;
    @Autowired
    InvoiceLayoutRepository invoiceLayoutRepository;
    
    @Autowired
    private BusinessLocationService businessLocationService;

    @Autowired
    private UtilService utilityService;

    @Autowired
    private TerminalService terminalService;

    @Autowired
    private TransactionRepository transactionRepository;

    /**
     * The port last opened on the serial path. It stays open between jobs and is reused when the
     * same device is asked for again; it is closed when another device is chosen or in cleanup.
     */
    private SerialPort serialPort;
    /**
     * While non-null, connectToPrinter uses this print service and ignores printerPort.
     */
    private PrintService selectedPrintService;
    /**
     * The stream all print methods write to. Null means not connected, and it is replaced after
     * every print job because each job closes it.
     */
    private EscPos escpos;
    private static final int COLUMNS_58MM = 32;
    private static final int COLUMNS_80MM = 48;
    /**
     * Set once in init; the value 32 picks the narrow row formats and 48 the wide ones.
     */
    private int maxColumns;

    private final ResourceLoader resourceLoader;

    /**
     * Only the resource loader comes in through the constructor; the other collaborators are
     * field-injected.
     */
    public PrinterService(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @PostConstruct
    public void init() {
        log.info("Initializing printer service with ESC/POS Coffee library...");
        // For example, a width of 58 gives 32 columns and 80 gives 48; this must be set before any
        // receipt is formatted.
        maxColumns = printerWidth <= 58 ? COLUMNS_58MM : COLUMNS_80MM;
        listAllPrintersAndDevices();
        // Detection may connect by itself through selectPrinter. If it picks a serial port,
        // printerPort is no longer "auto" and the check below connects again.
        if ("auto".equalsIgnoreCase(printerPort)) {
            autoDetectPrinter();
        }
        // When detection selected a system printer, printerPort is still "auto", so this logs the
        // no-printer message even though escpos was already set by selectPrinter.
        if (printerPort != null && !printerPort.equals("none") && !printerPort.equals("auto")) {
            connectToPrinter();
        } else {
            log.info("No printer configured.");
        }
    }

    // ============ PRINTER DISCOVERY ============

    public void listAllPrintersAndDevices() {
        log.info("========================================");
        log.info("SCANNING FOR PRINTERS AND USB DEVICES");
        log.info("========================================");
        
        // Output is written to the log only, numbered from 1, so the names can be copied into the
        // configuration or into selectPrinter.
        String[] printServicesNames = PrinterOutputStream.getListPrintServicesNames();
        log.info("\n--- SYSTEM PRINTERS ---");
        for (int i = 0; i < printServicesNames.length; i++) {
            log.info("{}: {}", i+1, printServicesNames[i]);
        }
        
        SerialPort[] ports = SerialPort.getCommPorts();
        log.info("\n--- SERIAL/USB PORTS ---");
        for (int i = 0; i < ports.length; i++) {
            log.info("{}: {} - {}", i+1, ports[i].getSystemPortName(), ports[i].getDescriptivePortName());
        }
        log.info("========================================");
    }

    /**
     * System printer names come first, then serial port system names. Duplicates are kept, and
     * each entry is a string that selectPrinter can match.
     */
    public List<String> getAvailablePrinters() {
        List<String> printers = new ArrayList<>();
        printers.addAll(Arrays.asList(PrinterOutputStream.getListPrintServicesNames()));
        
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            printers.add(port.getSystemPortName());
        }
        
        return printers;
    }

    public Map<String, Object> getPrinterDetails() {
        Map<String, Object> details = new HashMap<>();
        details.put("systemPrinters", Arrays.asList(PrinterOutputStream.getListPrintServicesNames()));
        List<String> serialPorts = new ArrayList<>();
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            serialPorts.add(port.getSystemPortName() + " - " + port.getDescriptivePortName());
        }
        details.put("serialPorts", serialPorts);
        // With no system printer chosen, this reports printerPort as it stands, which may be
        // "auto", "none" or a serial port name.
        details.put("selectedPrinter", selectedPrintService != null ? 
            selectedPrintService.getName() : printerPort);
        details.put("isConnected", isConnected());
        return details;
    }

    /**
     * Returns true only when a stream was obtained. System printer names are matched
     * case-insensitively first; if that connect fails, serial ports with the same name are tried.
     */
    public boolean selectPrinter(String printerIdentifier) {
        log.info("Attempting to select printer: {}", printerIdentifier);
        
        boolean isFound = false;
        
        // Try system printers first
        String[] printServicesNames = PrinterOutputStream.getListPrintServicesNames();
        for (String printerName : printServicesNames) {
            if (printerName.equalsIgnoreCase(printerIdentifier)) {
                // Setting selectedPrintService makes connectToPrinter take the system printer path
                // until a serial port is selected.
                selectedPrintService = PrinterOutputStream.getPrintServiceByName(printerName);
                utilityService.setPrinter(printerName);
                log.info("Selected system printer: {}", printerIdentifier);
                isFound = true;
                break;
            }
        }
        
        // On the system path connectToPrinter only leaves escpos null when it throws, so the
        // serial search is the fallback for that case.
        if (isFound) {
            connectToPrinter();
            if (isConnected()) {
                return true;
            }
            isFound = false;
        }
        
        // Try serial ports
        SerialPort[] ports = SerialPort.getCommPorts();
        for (SerialPort port : ports) {
            if (port.getSystemPortName().equalsIgnoreCase(printerIdentifier)) {
                // printerPort is overwritten for every matching name, even when the open then
                // fails; the system printer is let go so that connectToPrinter takes the port.
                printerPort = port.getSystemPortName();
                selectedPrintService = null;
                connectToPrinter();
                if (isConnected()) {
                    log.info("Selected serial port: {}", printerIdentifier);
                    utilityService.setPrinter(printerPort);
                    isFound = true;
                    break;
                }
            }
        }
        
        // After a serial match this connects a second time; the port is still open on the same
        // path, so connectToPrinter just wraps its stream again.
        if (isFound) {
            connectToPrinter();
            if (isConnected()) {
                return true;
            }
            isFound = false;
        }
        
        log.warn("Could not find printer: {}", printerIdentifier);
        // isFound is always false by this point, because each successful path has already
        // returned.
        return isFound;
    }

    /**
     * Serial ports are reached here only through the last-used name or a serial port whose name
     * equals a system printer name, since the later steps feed only system printer names to
     * selectPrinter.
     */
    private void autoDetectPrinter() {
        log.info("Auto-detecting printer...");

        String lastUsedPrinter = utilityService.getPrinter();
        // A null last-used value skips straight to the name search.
        if (lastUsedPrinter != null && selectPrinter(lastUsedPrinter)) { 
            log.info("Auto-selected last used printer: {}", lastUsedPrinter);
            return;
        }
        
        // Look for POS printers in system
        String[] printServicesNames = PrinterOutputStream.getListPrintServicesNames();
        for (String printerName : printServicesNames) {
            String name = printerName.toLowerCase();
            // The match is on a lowercased name, so "Receipt Printer 1" matches through "receipt",
            // and any name containing "58" also matches.
            if (name.contains("pos") || name.contains("receipt") || 
                name.contains("thermal") || name.contains("escpos") ||
                name.contains("xprinter") || name.contains("58")) {
                if (selectPrinter(printerName)) {
                    log.info("Auto-selected POS printer: {}", printerName);
                    return;
                }
            }
        }
        
        // Use first available printer
        if (printServicesNames.length > 0) {
            // The result of selectPrinter is not checked, so the log line below is written even
            // when this connect failed.
            selectPrinter(printServicesNames[0]);
            log.info("Auto-selected first available printer: {}", printServicesNames[0]);
        } else {
            log.warn("No printers found!");
        }
    }

    /**
     * Success is reported only through escpos, which is null after any failure.
     */
    private void connectToPrinter() {
        try {
            // If we have a system printer, use it directly with printer output stream
            if (selectedPrintService != null) {
                // No device check is made on this path: building the stream is enough for
                // isConnected to return true.
                escpos = new EscPos(new PrinterOutputStream(selectedPrintService)).setCharsetName(charsetName);
                log.info("Connected to system printer: {}", selectedPrintService.getName());
                return;
            }
            
            // Otherwise connect to serial port
            log.info("Connecting to printer on port: {}", printerPort);
            // An earlier instance still open on this device is kept, as a second one cannot open
            // it; one open on another device is closed, else that device stays held.
            SerialPort port = SerialPort.getCommPort(printerPort);
            if (serialPort != null && serialPort.isOpen()) {
                if (serialPort.getSystemPortPath().equals(port.getSystemPortPath())) {
                    escpos = new EscPos(serialPort.getOutputStream()).setCharsetName(charsetName);
                    return;
                }
                serialPort.closePort();
            }
            serialPort = port;
            // The port is opened at 9600 baud, 8 data bits, 1 stop bit and no parity; a printer
            // set to another speed will receive garbled data.
            serialPort.setComPortParameters(9600, 8, 1, SerialPort.NO_PARITY);
            // Writes block for up to 1000 ms; the read timeout of 0 matters little, since this
            // code only writes.
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 0);
            
            if (serialPort.openPort()) {
                escpos = new EscPos(serialPort.getOutputStream()).setCharsetName(charsetName);
                log.info("Printer connected successfully on port: {}", printerPort);
            } else {
                // No earlier stream is kept, so isConnected reports false.
                escpos = null;
                log.error("Failed to open printer port: {}", printerPort);
            }
        } catch (Exception e) {
            // Any exception, including a bad port name, leaves the service disconnected rather
            // than propagating to the caller.
            escpos = null;
            log.error("Error connecting to printer: {}", e.getMessage());
        }
    }

    public boolean isConnected() {
        // Tests only whether a stream object exists; it does not ask the device whether it is
        // online.
        return escpos != null;
    }
    
    /**
     * Get the configured receipt layout, falling back to the business default
     */
    public InvoiceLayout getReceiptInvoiceLayout() {
        Long receiptInvoiceId = utilityService.getReceiptTemplate();

        InvoiceLayout layout = null;

        // An id of zero or less means no receipt template has been chosen, so the lookup is
        // skipped.
        if(receiptInvoiceId > 0) {
            layout = invoiceLayoutRepository.findById(receiptInvoiceId).orElse(null);
        }

        if (layout == null) {
            // Falls back to the first default layout of the session's current business; the result
            // is null when there is none.
            layout = invoiceLayoutRepository.findByBusinessIdAndIsDefaultTrue(sessionService.getCurrentBusinessId()).stream().findFirst().orElse(null);
        }
        
        return layout;
    }

    /**
     * Print receipt using default layout
     */
    public void printReceipt(Transaction order) {
        InvoiceLayout layout = getReceiptInvoiceLayout();
        // Without a layout nothing is printed; the caller gets no error, only the warning in the
        // log.
        if (layout == null) {
            log.warn("No default invoice layout found");
            return;
        }
        printSaleReceipt(order, layout);
    }
    
    /**
     * Print sale receipt using provided layout
     */
    public void printSaleReceipt(Transaction transaction, InvoiceLayout layout) {
        // Unlike printTestPage, this does not try to reconnect; the receipt is simply dropped with
        // a warning.
        if (!isConnected()) {
            log.warn("Printer not connected.");
            return;
        }
        
        try {
            // Refresh the transaction to ensure we have all details (sell lines, payments, etc.)
            Transaction sale = transactionRepository.findById(transaction.getId()).orElse(transaction);
            
            // sale is the stored row when the id is found, and otherwise the caller's own object.
            log.info("Printing sale receipt for invoice: {}", sale.getInvoiceNo());
            
            // Define styles
            Style titleStyle = new Style().setFontSize(Style.FontSize._1, Style.FontSize._2)
                                          .setJustification(EscPosConst.Justification.Center);
            Style headerStyle = new Style().setBold(true)
                                           .setJustification(EscPosConst.Justification.Center);
            Style leftStyle = new Style().setJustification(EscPosConst.Justification.Left_Default);
            Style rightStyle = new Style().setJustification(EscPosConst.Justification.Right);
            Style boldStyle = new Style().setBold(true);
            Style underlineStyle = new Style().setUnderline(Style.Underline.OneDotThick);
            Style centerStyle = new Style().setJustification(EscPosConst.Justification.Center);
            
            // Business Name
            if (Boolean.TRUE.equals(layout.getShowBusinessName())) {
                // The name comes from the current session, not from the sale.
                escpos.writeLF(titleStyle, getBusinessName(sale));
            }
            
            // Header Text
            if (layout.getHeaderText() != null && !layout.getHeaderText().isEmpty()) {
                // Header text may hold HTML, which is flattened to one line of plain text before
                // printing.
                escpos.writeLF(getPlainTextFromLayout(layout.getHeaderText()));
            }
            
            // Location Name
            if (Boolean.TRUE.equals(layout.getShowLocationName())) {
                BusinessLocation location = getBusinessLocation(sale);
                if (location != null) {
                    escpos.writeLF(titleStyle, location.getName());
                }
            }
            
            // Sub headings
            if (layout.getSubHeadingLine1() != null) 
                escpos.writeLF(headerStyle, layout.getSubHeadingLine1());
            if (layout.getSubHeadingLine2() != null) 
                escpos.writeLF(headerStyle, layout.getSubHeadingLine2());
            if (layout.getSubHeadingLine3() != null) 
                escpos.writeLF(headerStyle, layout.getSubHeadingLine3());
            if (layout.getSubHeadingLine4() != null) 
                escpos.writeLF(headerStyle, layout.getSubHeadingLine4());
            if (layout.getSubHeadingLine5() != null) 
                escpos.writeLF(headerStyle, layout.getSubHeadingLine5());
            
            // Location Details
            BusinessLocation location = getBusinessLocation(sale);
            if (location != null) {
                // The location builds the address from the layout's own flags.
                String address = location.getAddress(layout);
                if (address != null && !address.isEmpty()) {
                    escpos.writeLF(centerStyle, address);
                }
                if (Boolean.TRUE.equals(layout.getShowMobileNumber()) && location.getMobile() != null) {
                    escpos.writeLF(centerStyle, "Tel: " + location.getMobile());
                }
                if (Boolean.TRUE.equals(layout.getShowEmail()) && location.getEmail() != null) {
                    escpos.writeLF(centerStyle, "Email: " + location.getEmail());
                }
            }
            
            escpos.feed(2);
            
            // Invoice Header
            escpos.writeLF(headerStyle, layout.getFullInvoiceHeading(sale.isPaid()));
            escpos.feed(1);
            
            // Invoice Number
            String invoicePrefix = layout.getInvoiceNoPrefix() != null ? layout.getInvoiceNoPrefix() : "Invoice #";
            escpos.writeLF(leftStyle, invoicePrefix + ": " + sale.getInvoiceNo());
            
            // Date
            String dateLabel = layout.getDateLabel() != null ? layout.getDateLabel() : "Date";
            String dateFormat = layout.getDateTimeFormat() != null ? layout.getDateTimeFormat() : "yyyy-MM-dd HH:mm:ss";
            // With the time turned off, only the part of the pattern before its first space is
            // used, so the default pattern prints just "yyyy-MM-dd".
            escpos.writeLF(dateLabel + ": " + formatDate(sale.getTransactionDate(), dateFormat, layout.getShowTime()));
            
            escpos.feed(1);
            
            // Customer Details
            if (layout.shouldShowCustomerDetails()) {
                Contact contact = sale.getContact();
                if (contact != null) {
                    String customerLabel = layout.getCustomerLabel() != null ? layout.getCustomerLabel() : "Customer";
                    escpos.writeLF(customerLabel + ": " + contact.getName());
                    // The client id needs both the show flag and a label, while the tax number
                    // below needs only a label and a value.
                    if (Boolean.TRUE.equals(layout.getShowClientId()) && layout.getClientIdLabel() != null) {
                        escpos.writeLF(layout.getClientIdLabel() + ": " + contact.getId());
                    }
                    if (layout.getClientTaxLabel() != null && (contact.getTaxNumber() != null)) {
                        escpos.writeLF(layout.getClientTaxLabel() + ": " + contact.getTaxNumber());
                    }
                    escpos.feed(1);
                }
            }
            
            // Sales Person
            if (layout.getShowSalesPerson() != null && layout.getShowSalesPerson() && sale.getCreatedByUser() != null) {
                String salesPersonLabel = layout.getSalesPersonLabel() != null ? layout.getSalesPersonLabel() : "Sales Person";
                escpos.writeLF(salesPersonLabel + ": " + sale.getCreatedByUser().getFullName());
                escpos.feed(1);
            }
            
            // Table Header
            String productLabel = layout.getTableProductLabel() != null ? layout.getTableProductLabel() : "Item";
            String qtyLabel = layout.getTableQtyLabel() != null ? layout.getTableQtyLabel() : "Qty";
            String priceLabel = layout.getTableUnitPriceLabel() != null ? layout.getTableUnitPriceLabel() : "Price";
            String totalLabel = layout.getTableSubtotalLabel() != null ? layout.getTableSubtotalLabel() : "Total";
            
            // The wide header is 24+1+5+1+8+1+8 = 48 characters and the narrow one is
            // 16+1+3+1+5+1+5 = 32, matching the separator width.
            escpos.writeLF(boldStyle, formatTableHeader(productLabel, qtyLabel, priceLabel, totalLabel));
            escpos.writeLF(createSeparator());
            
            // Sales Items
            List<TransactionSellLine> sellLines = sale.getSellLines();
            if (sellLines != null) {
                for (TransactionSellLine line : sellLines) {
                    // Deleted lines stay in the list but are skipped here.
                    if (line.isDeleted()) continue;
                    
                    String productName = getProductName(line);
                    BigDecimal quantity = line.getQuantity();
                    // A missing unit price prints as 0, while a missing line total is left to
                    // formatMoney, which prints "0.".
                    BigDecimal unitPrice = line.getUnitPrice() != null ? line.getUnitPrice() : BigDecimal.ZERO;
                    BigDecimal lineTotal = line.getLineTotalIncludingTax();
                    
                    // Format line
                    if (maxColumns <= COLUMNS_58MM) {
                        // Names longer than 14 characters wrap rather than cut: a 30-character
                        // name becomes three lines of 14, 14 and 2 characters, each padded to 14.
                        escpos.writeLF(truncate(productName, 14, false));
                        escpos.writeLF(String.format("  %3s x %6s = %7s", 
                            formatQuantity(quantity), 
                            formatMoney(unitPrice),
                            formatMoney(lineTotal)));
                    } else {
                        // A long name wraps at 24 characters, and the quantity and amounts follow
                        // its last piece. A 30-character name prints 24 characters, then the
                        // remaining 6 padded to 24 with the figures on that second line.
                        escpos.writeLF(String.format("%-24s %5s %8s %8s",
                            truncate(productName, 24, false),
                            formatQuantity(quantity),
                            formatMoney(unitPrice),
                            formatMoney(lineTotal)));
                    }
                    
                    // Show SKU if enabled
                    if (Boolean.TRUE.equals(layout.getShowSku())) {
                        String sku = getProductSku(line);
                        if (sku != null) {
                            // The two-argument truncate adds an ellipsis, so a 25-character SKU
                            // prints as its first 17 characters plus "...".
                            escpos.writeLF("  SKU: " + truncate(sku, 20));
                        }
                    }
                    
                    // Show notes
                    if (line.getSellLineNote() != null && !line.getSellLineNote().isEmpty()) {
                        // Notes are cut to 25 characters with an ellipsis, so a long note does not
                        // wrap.
                        escpos.writeLF("  Note: " + truncate(line.getSellLineNote(), 25));
                    }
                    
                    // Show line discount if any
                    if (line.hasDiscount()) {
                        // The discount is printed as a minus in front of the rounded amount.
                        escpos.writeLF("  Disc: -" + formatMoney(line.getLineDiscountAmount()));
                    }
                }
            }
            
            escpos.feed(1);
            
            // Summary Section
            String subTotalLabel = layout.getSubTotalLabel() != null ? layout.getSubTotalLabel() : "Subtotal";
            // Each summary row is "%-15s %10s", 26 characters, right-justified on paper; a label
            // of 15 or more characters with its colon pushes the amount further right.
            escpos.writeLF(rightStyle, String.format("%-15s %10s", subTotalLabel + ":", formatMoney(sale.getTotalBeforeTax())));
            
            // Discount (if any)
            if (sale.getDiscountAmount() != null && sale.getDiscountAmount().compareTo(BigDecimal.ZERO) > 0) {
                // Only a positive discount prints; zero or null leaves the row out.
                String discountLabel = layout.getDiscountLabel() != null ? layout.getDiscountLabel() : "Discount";
                escpos.writeLF(rightStyle, String.format("%-15s %10s", discountLabel + ":", "-" + formatMoney(sale.getDiscountAmount())));
            }
            
            // Tax (if any)
            if (sale.getTaxAmount() != null && sale.getTaxAmount().compareTo(BigDecimal.ZERO) > 0) {
                String taxLabel = layout.getTaxLabel() != null ? layout.getTaxLabel() : "Tax";
                escpos.writeLF(rightStyle, String.format("%-15s %10s", taxLabel + ":", formatMoney(sale.getTaxAmount())));
            }
            
            // Round Off (if any)
            if (sale.getRoundOffAmount() != null && sale.getRoundOffAmount().compareTo(BigDecimal.ZERO) != 0) {
                // Any nonzero round-off prints with its own sign, so negative adjustments show as
                // negative.
                String roundOffLabel = layout.getRoundOffLabel() != null ? layout.getRoundOffLabel() : "Round Off";
                escpos.writeLF(rightStyle, String.format("%-15s %10s", roundOffLabel + ":", formatMoney(sale.getRoundOffAmount())));
            }
            
            escpos.writeLF(createSeparator());
            
            // Total
            String totalLabelText = layout.getTotalLabel() != null ? layout.getTotalLabel() : "TOTAL";
            // The grand total uses the same 26-character row, in bold.
            escpos.writeLF(boldStyle, String.format("%-15s %10s", totalLabelText + ":", formatMoney(sale.getFinalTotal())));
            
            escpos.feed(1);
            
            // Payments
            if (Boolean.TRUE.equals(layout.getShowPayments()) && sale.getPayments() != null && !sale.getPayments().isEmpty()) {
                escpos.writeLF(boldStyle, "PAYMENT DETAILS");
                escpos.writeLF(createSeparator());
                
                for (TransactionPayment payment : sale.getPayments()) {
                    // Deleted payments are skipped but still count toward the check above that the
                    // list is not empty.
                    if (payment.isDeleted()) continue;
                    
                    String method = payment.getDisplayMethod();
                    String amount = formatMoney(payment.getAmount());
                    
                    if (maxColumns <= COLUMNS_58MM) {
                        // The narrow row is 12+1+8 = 21 characters; longer method names get an
                        // ellipsis.
                        escpos.writeLF(String.format("%-12s %8s",
                            truncate(method, 12),
                            amount));
                    } else {
                        // The wide row is 20+1+10 = 31 characters.
                        escpos.writeLF(String.format("%-20s %10s",
                            truncate(method, 20),
                            amount));
                    }
                }
                
                escpos.writeLF(createSeparator());
                
                // Amount Paid
                String paidLabel = layout.getPaidLabel() != null ? layout.getPaidLabel() : "Paid";
                escpos.writeLF(String.format("%-15s %10s", paidLabel + ":", formatMoney(sale.getTotalPaid())));
                
                // Balance / Change
                if (sale.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
                    // A positive balance prints as money still due.
                    String dueLabel = layout.getTotalDueLabel() != null ? layout.getTotalDueLabel() : "Balance Due";
                    escpos.writeLF(boldStyle, String.format("%-15s %10s", dueLabel + ":", formatMoney(sale.getBalanceDue())));
                } else if (sale.getBalanceDue().compareTo(BigDecimal.ZERO) < 0) {
                    // A negative balance is shown as change with its sign flipped, so a balance of
                    // -200 prints as Change 200; a zero balance prints neither row.
                    String changeLabel = layout.getChangeReturnLabel() != null ? layout.getChangeReturnLabel() : "Change";
                    escpos.writeLF(String.format("%-15s %10s", changeLabel + ":", formatMoney(sale.getBalanceDue().negate())));
                }
                
                escpos.feed(1);
            }
            
            // Footer
            if (layout.getFooterText() != null && !layout.getFooterText().isEmpty()) {
                // Layout footer text wins over the configured default and is flattened from HTML
                // the same way as the header.
                escpos.writeLF(centerStyle, getPlainTextFromLayout(layout.getFooterText()));
            } else {
                escpos.writeLF(centerStyle, receiptFooter);
            }
            
            escpos.feed(1);
            
            // Return Policy
            escpos.writeLF(centerStyle, "For returns, present receipt within 5 days");
            
            escpos.feed(1);
            
            // e-TIMS QR Code
            if (sale.getEtimsQrCode() != null && !sale.getEtimsQrCode().isEmpty()) {
                // The QR code is drawn centred, and the verification lines below it are printed
                // only when QR data exists.
                printQRCode(sale.getEtimsQrCode());
                escpos.writeLF(centerStyle, "e-TIMS Verified");
                escpos.writeLF("Receipt No: " + sale.getEtimsReceiptNumber());
                escpos.feed(1);
            }
            
            // Cut and close
            escpos.writeLF(createSeparator());
            // These two fixed lines print on every sale receipt, whatever the layout says.
            escpos.writeLF(centerStyle, "Powered by Acme Retail");
            escpos.writeLF(centerStyle, "support@acme-retail.example");
            // Four blank lines are fed before the full cut.
            escpos.feed(4);
            escpos.cut(EscPos.CutMode.FULL);
            // Closing ends this job's stream; the finally block builds the next one, so the close
            // must come after the cut.
            escpos.close();
            
            log.info("Sale receipt printed successfully");
            
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell whether the receipt came out.
            log.error("Error printing sale receipt", e);
        } finally {
            // Reconnect
            connectToPrinter();
        }
    }
    
    /**
     * Format table header row
     */
    private String formatTableHeader(String product, String qty, String price, String total) {
        if (maxColumns <= COLUMNS_58MM) {
            return String.format("%-16s %3s %5s %5s", 
                truncate(product, 16), qty, price, total);
        } else {
            return String.format("%-24s %5s %8s %8s", 
                truncate(product, 24), qty, price, total);
        }
    }
    
    private String createSeparator() {
        // Gives 32 or 48 dashes, one full line of paper at the configured width.
        return String.join("", Collections.nCopies(maxColumns, "-"));
    }
    
    /**
     * Print QR code
     */
    public void printQRCode(String data) throws IOException {
        if (data == null || data.isEmpty()) {
            return;
        }

        QRCode qrcode = new QRCode();
        qrcode.setSize(QRCodeConstants.MODULE_SIZE_MEDIUM);
        qrcode.setJustification(EscPosConst.Justification.Center);
        escpos.write(qrcode, data);
        escpos.feed(2);
    }
    
    /**
     * Print test page
     */
    public void printTestPage() {
        if (!isConnected()) {
            autoDetectPrinter();
            connectToPrinter();
        }
        
        if (!isConnected()) {
            log.warn("Printer not connected");
            return;
        }
        
        try {
            // Define styles
            Style titleStyle = new Style().setFontSize(Style.FontSize._3, Style.FontSize._3)
                                          .setJustification(EscPosConst.Justification.Center)
                                          .setBold(true);
            Style subtitleStyle = new Style().setFontSize(Style.FontSize._2, Style.FontSize._2)
                                             .setJustification(EscPosConst.Justification.Center);
            Style leftStyle = new Style().setJustification(EscPosConst.Justification.Left_Default);
            Style centerStyle = new Style().setJustification(EscPosConst.Justification.Center);
            Style rightStyle = new Style().setJustification(EscPosConst.Justification.Right);
            Style boldStyle = new Style().setBold(true);
            Style underlineStyle = new Style().setUnderline(Style.Underline.OneDotThick);
            
            // Title
            escpos.writeLF(titleStyle, "PRINTER TEST");
            escpos.feed(2);
            
            // Printer info
            escpos.writeLF(subtitleStyle, "Printer Information");
            // Shows the configured name and port values, not the name of the device that was
            // actually selected.
            escpos.writeLF(leftStyle, "Printer: " + printerName);
            escpos.writeLF("Port: " + printerPort);
            // Reports the column count derived in init, 32 or 48, so the chosen paper width can be
            // checked on paper.
            escpos.writeLF("Width: " + maxColumns + " chars");
            escpos.feed(2);
            
            // Character set test
            escpos.writeLF(subtitleStyle, "Character Sets");
            escpos.writeLF("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            escpos.writeLF("abcdefghijklmnopqrstuvwxyz");
            escpos.writeLF("0123456789");
            escpos.writeLF("!@#$%^&*()_+-=[]{}|;:,.<>?");
            escpos.feed(2);
            
            // Alignment test
            escpos.writeLF(subtitleStyle, "Alignment Test");
            escpos.writeLF(leftStyle, "LEFT ALIGNED");
            escpos.writeLF(centerStyle, "CENTER ALIGNED");
            escpos.writeLF(rightStyle, "RIGHT ALIGNED");
            escpos.feed(2);
            
            // Style test
            escpos.writeLF(subtitleStyle, "Text Styles");
            escpos.writeLF(boldStyle, "BOLD TEXT");
            escpos.writeLF(underlineStyle, "UNDERLINED TEXT");
            escpos.writeLF("NORMAL TEXT");
            escpos.feed(2);
            
            // Size test
            escpos.writeLF(subtitleStyle, "Double Size");
            Style doubleSize = new Style().setFontSize(Style.FontSize._2, Style.FontSize._2)
                                           .setJustification(EscPosConst.Justification.Center);
            escpos.writeLF(doubleSize, "DOUBLE SIZE TEXT");
            escpos.feed(2);
            
            // Footer
            escpos.writeLF(centerStyle, "Test completed successfully");
            escpos.feed(3);
            
            // Cut paper
            escpos.cut(EscPos.CutMode.FULL);
            // Closing ends this job's stream; the finally block reconnects for the next job.
            escpos.close();
            
            log.info("Test page printed successfully");
            
        } catch (Exception e) {
            log.error("Error printing test page", e);
        } finally {
            connectToPrinter();
        }
    }
    
    /**
     * Print kitchen receipt (simplified)
     */
    public void printKitchenReceipt(Transaction sale) {
        if (!isConnected()) {
            log.warn("Printer not connected.");
            return;
        }
        
        try {
            Style titleStyle = new Style().setFontSize(Style.FontSize._2, Style.FontSize._2)
                                          .setJustification(EscPosConst.Justification.Center)
                                          .setBold(true);
            Style centerStyle = new Style().setJustification(EscPosConst.Justification.Center);
            Style leftStyle = new Style().setJustification(EscPosConst.Justification.Left_Default);
            
            escpos.writeLF(titleStyle, "KITCHEN ORDER");
            escpos.writeLF(centerStyle, "----------------");
            escpos.writeLF("Order #: " + sale.getInvoiceNo());
            // The time printed is the moment of printing, not the transaction time.
            escpos.writeLF("Time: " + formatDate(LocalDateTime.now(), "HH:mm:ss", true));
            escpos.writeLF("----------------");
            escpos.feed(1);
            
            for (TransactionSellLine line : sale.getSellLines()) {
                if (line.isDeleted()) continue;
                
                String productName = getProductName(line);
                BigDecimal quantity = line.getQuantity();
                // The quantity is right-aligned in three characters before the full product name,
                // which is not cut.
                escpos.writeLF(leftStyle, String.format("%3s x %s", formatQuantity(quantity), productName));
                
                if (line.getSellLineNote() != null && !line.getSellLineNote().isEmpty()) {
                    // Notes print in full here, unlike on the sale receipt.
                    escpos.writeLF("  *** " + line.getSellLineNote() + " ***");
                }
            }
            
            escpos.feed(1);
            escpos.writeLF(centerStyle, "----------------");
            escpos.writeLF("Thank you!");
            escpos.feed(2);
            escpos.cut(EscPos.CutMode.FULL);
            escpos.close();
            
            log.info("Kitchen receipt printed");
            
        } catch (Exception e) {
            log.error("Error printing kitchen receipt", e);
        } finally {
            connectToPrinter();
        }
    }
    
    /**
     * Utility methods
     */
    private String truncate(String str, int maxLength, boolean addEllipsis) {
        if (str == null) return "";
        if (str.length() <= maxLength) return str;
        
        if (addEllipsis && maxLength > 3) {
            return str.substring(0, maxLength - 3) + "...";
        } else {
            // Wrap into padded lines of maxLength characters
            String result = "";
            for (int i = 0; i < str.length(); i += maxLength) {
                String line = str.substring(i, Math.min(i + maxLength, str.length()));
                // Every piece, the last one included, is padded to full width so the columns that
                // follow stay aligned.
                result += String.format("%-" + maxLength + "s", line) + "\n";
            }
            // Drops the newline added after the final piece.
            return result.substring(0, result.length() - 1);
        }
    }
    
    private String truncate(String str, int maxLength) {
        // The ellipsis form keeps the result on one line, as the SKU, note and payment rows need.
        return truncate(str, maxLength, true);
    }
    
    private String formatMoney(BigDecimal amount) {
        if (amount == null) return "0.";
        // Formatter rounds BigDecimal half up with no decimals, so 12.50 prints as "13" and 12.49
        // as "12".
        return String.format("%.0f", amount);
    }
    
    private String formatQuantity(BigDecimal quantity) {
        if (quantity == null) return "0";
        // Whole quantities print without decimals even in scaled form: 2.000 strips to 2 and 100
        // strips to 1E+2, whose scale is -2, and both print plainly. A value such as 1.5 prints as
        // "1.50".
        if (quantity.stripTrailingZeros().scale() <= 0) {
            return String.format("%.0f", quantity);
        }
        return String.format("%.2f", quantity);
    }
    
    private String formatDate(LocalDateTime date, String pattern, boolean showTime) {
        if (date == null) return "";
        // Dropping the time keeps everything before the first space, so a pattern without spaces
        // is used whole.
        String actualPattern = showTime ? pattern : pattern.split(" ")[0];
        SimpleDateFormat sdf = new SimpleDateFormat(actualPattern);
        // SimpleDateFormat needs a Date, so the local time is pinned to the system default zone
        // first.
        return sdf.format(Date.from(date.atZone(ZoneId.systemDefault()).toInstant()));
    }
    
    private String getBusinessName(Transaction sale) {
        // Comes from the current session, so the sale argument does not affect it.
        return this.sessionService.getCurrentBusinessName();
    }
    
    private BusinessLocation getBusinessLocation(Transaction sale) {
        // Looks up the location by the sale's location id; the receipt code treats a null result
        // as no location.
        return this.businessLocationService.getById(sale.getLocationId());
    }
    
    /**
     * Tries the product name first, then the variation name, then a label built from the product
     * id, so a row always has some name to print.
     */
    private String getProductName(TransactionSellLine line) {
        Product product = line.getProduct();
        if (product != null) {
            return product.getName();
        }
        Variation variation = line.getVariation();
        if (variation != null) {
            return variation.getName();
        }
        return "Product #" + line.getProductId();
    }
    
    private String getProductSku(TransactionSellLine line) {
        // Only the product's SKU is used; a line with only a variation prints no SKU.
        Product product = line.getProduct();
        if (product != null && product.getSku() != null) {
            return product.getSku();
        }
        return null;
    }

    /**
     * Extract plain text from layout field (handles both HTML and plain text)
     */
    private String getPlainTextFromLayout(String htmlContent) {
        // Null and empty both give an empty string, which still prints as a blank line.
        if (htmlContent == null || htmlContent.isEmpty()) {
            return "";
        }
        
        // If it doesn't look like HTML, return as-is
        if (!htmlContent.contains("<") && !htmlContent.contains(">")) {
            return htmlContent;
        }
        
        // Parse HTML and extract plain text
        try {
            Document doc = Jsoup.parse(htmlContent);
            // Jsoup's text() joins all elements into one line with collapsed whitespace, so line
            // breaks in the HTML are lost on paper.
            return doc.text();
        } catch (Exception e) {
            // If parsing fails, return cleaned version
            return htmlContent.replaceAll("<[^>]*>", "");
        }
    }

    private String getTerminalId() {
        // Returns the id of the default terminal from the terminal service.
        return this.terminalService.getDefaultTerminal().getTerminalId();
    }
    
    @PreDestroy
    public void cleanup() {
        log.info("Cleaning up printer service...");
        if (escpos != null) {
            try {
                escpos.close();
            } catch (IOException e) {
                log.error("Error closing printer", e);
            }
        }
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
        }
    }
}
