/*
 * Builds A4 PDF documents for sales transactions with iText and returns them as bytes or writes
 * them to a file. generateTransactionPdf first resolves an InvoiceLayout for the document type. It
 * then opens one Document bound to one PdfWriter and appends sections top to bottom: business
 * header, number and date, customer box, column headers, line items, totals, payments, barcode and
 * QR code, and footer. Every section helper writes into that shared open document, and the
 * layout's flags and labels decide which parts appear and how they are labelled. Parts of the
 * header and the logo lookup read the current session user and its business.
 */
package com.torrovio.service.hardware;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode39;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.torrovio.model.BusinessLocation;
import com.torrovio.model.Contact;
import com.torrovio.model.InvoiceLayout;
import com.torrovio.model.Product;
import com.torrovio.model.Transaction;
import com.torrovio.model.TransactionPayment;
import com.torrovio.model.TransactionSellLine;
import com.torrovio.model.Variation;
import com.torrovio.model.enums.DocumentType;
import com.torrovio.repository.InvoiceLayoutRepository;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.business.BusinessLocationService;
import com.torrovio.service.business.UtilService;
import com.torrovio.util.ImageUtil;
import com.torrovio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PdfDocumentService {

    private static final Logger log = LoggerFactory.getLogger(PdfDocumentService.class);

    /**
     * Footer text used when the layout has no footer of its own, and also the plain-text fallback
     * when footer HTML cannot be parsed.
     */
    @Value("${pos.receipt.footer:Thank you for shopping!}")
    private String receiptFooter;

    @Value("${company.logo.path:classpath:logo.png}")
    private String companyLogoPath;
    @Autowired
    private SessionService sessionService;
    @Autowired
    private InvoiceLayoutRepository invoiceLayoutRepository;
    @Autowired
    private BusinessLocationService businessLocationService;
    @Autowired
    private UtilService utilityService;
    @Autowired
    private InvoiceLayoutRepository layoutRepository;

    // Constants for styling
    private static final float MARGIN = 36f;

    /**
     * Generate a PDF for a transaction (invoice, quote, etc.)
     */
    public byte[] generateTransactionPdf(Transaction transaction, DocumentType documentType) {
        // Any failure while building the document is logged with the transaction id and rethrown
        // as an unchecked RuntimeException, so callers never receive DocumentException or
        // IOException directly.
        try {

            // Resolved once here and passed to every section helper, so all sections of one
            // document use the same layout's labels and flags.
            InvoiceLayout layout = getInvoiceLayout(documentType);
            // The PDF is only complete in this buffer after document.close() has run.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Create document (A4 size)
            Document document = new Document(PageSize.A4, MARGIN, MARGIN, MARGIN, MARGIN);
            // Binding the writer before open() is required: everything added to the document is
            // written through this writer into baos.
            PdfWriter writer = PdfWriter.getInstance(document, baos);

            document.open();

            // Add document metadata
            addDocumentMetadata(document, transaction, documentType);

            // Add content sections
            addBusinessHeader(document, transaction, layout, documentType,writer);
            // These calls run in page order and each appends below the previous one, so reordering
            // them reorders the printed sections; the barcode and QR code therefore print above
            // the notes and footer.
            addReceiptHeader(document, transaction, layout, documentType);
            addCustomerInfo(document, transaction, layout);
            addTableHeaders(document, layout);
            addSellLines(document, transaction, layout);
            addTotals(document, transaction, layout);
            addPaymentDetails(document, transaction, layout);
            addQrAndBarCodes(document, transaction, writer, layout);
            addFooter(document, transaction, layout, writer);

            // Closing flushes the trailing PDF structures into baos; reading the bytes before this
            // would give an unusable file.
            document.close();
            return baos.toByteArray();

        } catch (Exception e) {
            log.error("Error generating PDF for transaction {}: {}", transaction.getId(), e.getMessage(), e);
            throw new RuntimeException("Failed to generate PDF", e);
        }
    }

    /**
     * Generate a PDF and save to file
     */
    public String generateAndSavePdf(Transaction transaction, DocumentType documentType, String outputPath) {
        try {
            // Generation errors arrive here already wrapped as RuntimeException and pass through
            // unchanged, since only IOException is caught below.
            byte[] pdfBytes = generateTransactionPdf(transaction, documentType);

            // Creates or overwrites the file at outputPath; try-with-resources closes the stream
            // even when the write fails.
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                fos.write(pdfBytes);
            }

            log.info("PDF saved to: {}", outputPath);
            // Returns the same path it was given, so callers can chain on the location they chose.
            return outputPath;

        } catch (IOException e) {
            log.error("Error saving PDF: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to save PDF", e);
        }
    }

    /**
     * Add document metadata
     */
    private void addDocumentMetadata(Document document, Transaction transaction, DocumentType documentType) {
        // Title and subject combine the document type's string form with the transaction's invoice
        // number.
        document.addTitle(documentType + " " + transaction.getInvoiceNo());
        document.addSubject(documentType + " for " + transaction.getInvoiceNo());
        document.addKeywords(documentType + ", Receipt, POS");
        document.addCreator("Quillon POS System");
        // The author field carries the business name from the current session, not anything stored
        // on the transaction.
        document.addAuthor(sessionService.getCurrentBusinessName());
    }

    /**
     * Add business header (logo + business name + address)
     */
    private void addBusinessHeader(Document document, Transaction transaction, InvoiceLayout layout, DocumentType documentType, PdfWriter writer) throws DocumentException {
        Font titleFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD);
        Font normalFont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);
        String htmlHeader = layout.getHeaderText();
        // The HTML header is rendered only when some visible text remains after stripping tags:
        // "<p></p>" strips to "" and is skipped, while "<b>Shop</b>" strips to "Shop" and is
        // parsed.
        if (htmlHeader != null && !htmlHeader.isEmpty() && htmlHeader.replaceAll("<[^>]*>", "").trim().length() > 0) {
            try {
                // The XML worker writes the parsed elements straight into the open document at the
                // current position, so this header appears above the logo and business table.
                XMLWorkerHelper.getInstance().parseXHtml(writer, document, new ByteArrayInputStream(htmlHeader.getBytes(StandardCharsets.UTF_8)));

            } catch (IOException | RuntimeException e) {
                log.error("Error parsing HTML to PDF: {}", e.getMessage(), e);
                // This fallback runs when parsing fails, for example on markup that is not
                // well-formed, and it renders the header as plain text with line breaks kept and all
                // other tags removed.
                String txt = htmlHeader.replace("<br>","\n").replace("<br/>","\n").replaceAll("<[^>]*>", "");
                document.add(new Paragraph(txt, titleFont));
            }
            // This spacer is added only when a header was printed, parsed or plain.
            document.add(new Paragraph(" "));
        }
        // Create header table for logo and business info
        PdfPTable headerTable = new PdfPTable(2);
        headerTable.setWidthPercentage(100);
        // Relative widths 1:2 give the logo column one third of the full page width and the
        // business details two thirds.
        headerTable.setWidths(new float[]{1f, 2f});

        // Left cell - Logo
        PdfPCell logoCell = new PdfPCell();
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        // A logo failure is only logged; the empty logo cell is still added below, so the
        // two-column row stays complete.
        try {
            Image logo = loadLogo(layout);

            if (logo != null) {
                // scaleToFit keeps the image's aspect ratio while fitting it inside 100 by 80
                // points.
                logo.scaleToFit(100, 80);
                logoCell.addElement(logo);
            }
        } catch (Exception e) {
            log.warn("Could not load logo: {}", e.getMessage());
        }
        headerTable.addCell(logoCell);

        // Right cell - Business info
        PdfPCell infoCell = new PdfPCell();
        infoCell.setBorder(Rectangle.NO_BORDER);
        infoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        infoCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        Paragraph businessInfo = new Paragraph();
        businessInfo.add(new Chunk(getBusinessName(transaction) + "\n", titleFont));
        businessInfo.add(new Chunk(getBusinessAddress(transaction) + "\n", normalFont));

        // Phone, email and tax lines appear only when the transaction's location is found.
        BusinessLocation location = getBusinessLocation(transaction);
        if (location != null) {
            if (location.getMobile() != null) {
                businessInfo.add(new Chunk("Phone Number: " + location.getMobile() + "\n", normalFont));
            }
            // The location's email wins; the session user's email is used only when the location
            // has none.
            if (location.getEmail() != null) {
                businessInfo.add(new Chunk("Email: " + location.getEmail() + "\n", normalFont));
            } else if (sessionService.getCurrentUser().getEmail() != null) {
                businessInfo.add(new Chunk("Email: " + sessionService.getCurrentUser().getEmail() + "\n", normalFont));
            }
            // The tax number comes from the session user's business, not from the location, and is
            // printed only when non-empty.
            if (StringUtils.isNotNullOrEmpty(sessionService.getCurrentUser().getBusiness().getTaxNumber1())) {
                businessInfo.add(new Chunk("Tax ID: " + sessionService.getCurrentUser().getBusiness().getTaxNumber1() + "\n", normalFont));
            }
        }
        infoCell.addElement(businessInfo);
        headerTable.addCell(infoCell);

        document.add(headerTable);
        document.add(new Paragraph(" ")); // Spacer

        // Document type header
        Font docTypeFont = new Font(Font.FontFamily.HELVETICA, 24, Font.BOLD);
        // Prints the enum constant name, so a QUOTE document shows "QUOTE" centred in 24-point
        // bold.
        Paragraph docTypePara = new Paragraph(documentType.name(), docTypeFont);
        docTypePara.setAlignment(Element.ALIGN_CENTER);
        document.add(docTypePara);
        document.add(new Paragraph(" ")); // Spacer
    }

    /**
     * Add receipt number and date
     */
    private void addReceiptHeader(Document document, Transaction transaction,InvoiceLayout layout, DocumentType documentType) throws DocumentException {
        PdfPTable infoTable = new PdfPTable(2);
        infoTable.setWidthPercentage(100);
        infoTable.setWidths(new float[]{1f, 1f});

        Font labelFont = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
        Font valueFont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);

        // Left - Invoice Number
        PdfPCell leftCell = new PdfPCell();
        leftCell.setBorder(Rectangle.NO_BORDER);

        // The layout's prefix for the document type, else the default "Quote #" or "Invoice #".
        String documentLabel = "";
        if (DocumentType.QUOTE.equals(documentType)) {
            documentLabel = layout.getQuotationNoPrefix();
        } else {
            documentLabel = layout.getInvoiceNoPrefix();
        }
        // A null or empty layout prefix falls back to the default; for an invoice numbered 1001
        // without a prefix the cell reads "Invoice #: 1001".
        if (documentLabel == null || documentLabel.isEmpty()) {
            documentLabel = DocumentType.QUOTE.equals(documentType) ? "Quote #" : "Invoice #";
        }
        leftCell.addElement(new Paragraph(documentLabel + ": " + transaction.getInvoiceNo(), labelFont));
        infoTable.addCell(leftCell);

        // Right - Date
        PdfPCell rightCell = new PdfPCell();
        rightCell.setBorder(Rectangle.NO_BORDER);
        rightCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

        // The pattern gives day, abbreviated month name, four-digit year and 24-hour time; month
        // names follow the JVM's default locale.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm");
        // The transaction date must be set, because format is called on it directly.
        rightCell.addElement(new Paragraph("Date: " + transaction.getTransactionDate().format(formatter), valueFont));
        infoTable.addCell(rightCell);

        document.add(infoTable);
        document.add(new Paragraph(" "));
    }

    /**
     * Add customer information
     */
    private void addCustomerInfo(Document document, Transaction transaction, InvoiceLayout layout) throws DocumentException {
        Contact contact = transaction.getContact();
        // The whole "BILL TO" box is skipped when there is no contact or the layout turns customer
        // details off.
        if(contact == null || !layout.getShowCustomer()){
            log.warn("Not adding Contact Info: {}, Contact: {}, show: {}", transaction.getInvoiceNo(), contact == null ? "null" :  contact.getName(), layout.getShowCustomer() ? "true":"false");
            return;
        }

        PdfPTable customerTable = new PdfPTable(1);
        customerTable.setWidthPercentage(100);

        Font sectionFont = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);
        Font normalFont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);

        PdfPCell customerCell = new PdfPCell();
        // The single cell carries a full box border with 8 points of padding, framing all customer
        // lines together.
        customerCell.setBorder(Rectangle.BOX);
        customerCell.setPadding(8);

        customerCell.addElement(new Paragraph("BILL TO:", sectionFont));
        customerCell.addElement(new Paragraph(" "));
        // The name is always printed; each later line appears only when its field is non-null, and
        // the address line also must be non-empty.
        customerCell.addElement(new Paragraph(contact.getName(), normalFont));

        if (contact.getAddressLine1() != null && !contact.getAddressLine1().isEmpty()) {
            customerCell.addElement(new Paragraph(contact.getAddressLine1(), normalFont));
        }

        if (contact.getMobile() != null) {
            customerCell.addElement(new Paragraph("Phone: " + contact.getMobile(), normalFont));
        }

        if (contact.getEmail() != null) {
            customerCell.addElement(new Paragraph("Email: " + contact.getEmail(), normalFont));
        }

        if (contact.getTaxNumber() != null) {
            customerCell.addElement(new Paragraph("Tax ID: " + contact.getTaxNumber(), normalFont));
        }

        customerTable.addCell(customerCell);
        document.add(customerTable);
        document.add(new Paragraph(" "));
    }

    /**
     * Add table headers for sell lines
     */
    private void addTableHeaders(Document document, InvoiceLayout layout) throws DocumentException {
        // This header table is added separately from the lines table, with the same column widths
        // (4/1/1.5/1.5/2), so the header and data columns line up.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{4f, 1f, 1.5f, 1.5f, 2f});

        Font headerFont = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.WHITE);

        String[] headers = {"Product", "Qty", "Unit Price", "Discount", "Total"};
        // Each default label is replaced only by a non-empty layout label; a null or empty one
        // keeps the default such as "Qty".
        if (layout.getTableProductLabel() != null && !layout.getTableProductLabel().isEmpty()){
            headers[0] = layout.getTableProductLabel();
        }
        if (layout.getTableQtyLabel() != null && !layout.getTableQtyLabel().isEmpty()){
            headers[1] = layout.getTableQtyLabel();
        }
        if (layout.getTableUnitPriceLabel() != null && !layout.getTableUnitPriceLabel().isEmpty()){
            headers[2] = layout.getTableUnitPriceLabel();
        }
        if (layout.getDiscountLabel() != null && !layout.getDiscountLabel().isEmpty()){
            headers[3] = layout.getDiscountLabel();
        }
        if (layout.getTableSubtotalLabel() != null && !layout.getTableSubtotalLabel().isEmpty()){
            headers[4] = layout.getTableSubtotalLabel();
        }
        for (int i = 0; i < headers.length; i++) {
            String header = headers[i];
            PdfPCell cell = new PdfPCell(new Paragraph(header, headerFont));
            // RGB background behind the white bold header text.
            cell.setBackgroundColor(new BaseColor(52, 73, 94));
            cell.setPadding(8);
            // Only the first (product) column is left aligned; the numeric column headings are
            // centred.
            if (i == 0) {
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            } else {
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            }
            table.addCell(cell);
        }

        document.add(table);
    }

    /**
     * Add sell lines (product items)
     */
    private void addSellLines(Document document, Transaction transaction, InvoiceLayout layout) throws DocumentException {
        List<TransactionSellLine> sellLines = transaction.getSellLines();

        // With no lines nothing is added here, but the column header row from addTableHeaders has
        // already been printed above.
        if (sellLines == null || sellLines.isEmpty()) {
            return;
        }

        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        // These widths must stay identical to those in addTableHeaders, or the data columns drift
        // out of line with their headings.
        table.setWidths(new float[]{4f, 1f, 1.5f, 1.5f, 2f});

        Font normalFont = new Font(Font.FontFamily.HELVETICA, 9, Font.NORMAL);
        Font noteFont = new Font(Font.FontFamily.HELVETICA, 8, Font.ITALIC, BaseColor.GRAY);

        for (TransactionSellLine line : sellLines) {
            // Soft-deleted lines are left out of the table, but the totals below come from the
            // transaction itself.
            if (line.isDeleted()) {
                continue;
            }

            String productName = getProductName(line);
            BigDecimal quantity = line.getQuantity();
            // A missing unit price prints as 0.00; null quantity, discount and total are handled
            // by formatNumber and formatMoney, which print "0" and "0.00".
            BigDecimal unitPrice = line.getUnitPrice() != null ? line.getUnitPrice() : BigDecimal.ZERO;
            BigDecimal discount = line.getLineDiscountAmount();
            // The Total column shows the line total including tax, whereas the Subtotal row in
            // addTotals uses the transaction's total before tax.
            BigDecimal total = line.getLineTotalIncludingTax();

            // Product name (with note if exists)
            PdfPCell nameCell = new PdfPCell();
            // The name cell is built with addElement, so the cell's own alignment settings do not
            // apply to it; the other cells take their Paragraph in the constructor, where
            // setHorizontalAlignment does apply.
            nameCell.addElement(new Paragraph(productName, normalFont));
            if (line.getSellLineNote() != null && !line.getSellLineNote().isEmpty()) {
                nameCell.addElement(new Paragraph("Note: " + line.getSellLineNote(), noteFont));
            }
            table.addCell(nameCell);

            // Quantity
            PdfPCell qtyCell = new PdfPCell(new Paragraph(formatNumber(quantity), normalFont));
            qtyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Each loop pass adds exactly five cells, one full row, which keeps later rows in
            // their columns.
            table.addCell(qtyCell);

            // Unit Price
            PdfPCell priceCell = new PdfPCell(new Paragraph(formatMoney(unitPrice), normalFont));
            priceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(priceCell);

            // Discount
            PdfPCell discCell = new PdfPCell(new Paragraph(formatMoney(discount), normalFont));
            discCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(discCell);

            // Total
            PdfPCell totalCell = new PdfPCell(new Paragraph(formatMoney(total), normalFont));
            totalCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(totalCell);
        }

        document.add(table);
        document.add(new Paragraph(" "));
    }

    /**
     * Add totals section
     */
    private void addTotals(Document document, Transaction transaction, InvoiceLayout layout) throws DocumentException {
        PdfPTable totalTable = new PdfPTable(2);
        // The totals table takes 40 percent of the width and sits against the right margin.
        totalTable.setWidthPercentage(40);
        totalTable.setHorizontalAlignment(Element.ALIGN_RIGHT);
        totalTable.setWidths(new float[]{1f, 1f});

        Font labelFont = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
        Font valueFont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);
        Font totalFont = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);

        // Subtotal
        addTotalRow(totalTable, "Subtotal:", formatMoney(transaction.getTotalBeforeTax()), labelFont, valueFont);

        // Discount
        if (transaction.getDiscountAmount() != null && transaction.getDiscountAmount().compareTo(BigDecimal.ZERO) > 0) {
            // Only a positive discount is shown, with a minus sign prefixed to the formatted
            // amount: 5 becomes "-5.00".
            addTotalRow(totalTable, "Discount:", "-" + formatMoney(transaction.getDiscountAmount()), labelFont, valueFont);
        }

        // Tax
        if (transaction.getTaxAmount() != null && transaction.getTaxAmount().compareTo(BigDecimal.ZERO) > 0) {
            addTotalRow(totalTable, "Tax:", formatMoney(transaction.getTaxAmount()), labelFont, valueFont);
        }

        // Shipping
        if (transaction.getShippingCharges() != null && transaction.getShippingCharges().compareTo(BigDecimal.ZERO) > 0) {
            addTotalRow(totalTable, "Shipping:", formatMoney(transaction.getShippingCharges()), labelFont, valueFont);
        }

        // Round off
        if (transaction.getRoundOffAmount() != null && transaction.getRoundOffAmount().compareTo(BigDecimal.ZERO) != 0) {
            addTotalRow(totalTable, "Round Off:", formatMoney(transaction.getRoundOffAmount()), labelFont, valueFont);
        }

        // Final Total
        PdfPCell separatorCell = new PdfPCell(new Paragraph(" "));
        // A borderless blank cell spanning both columns separates the itemised rows from the grand
        // total.
        separatorCell.setColspan(2);
        separatorCell.setBorder(Rectangle.NO_BORDER);
        totalTable.addCell(separatorCell);

        PdfPCell totalLabelCell = new PdfPCell(new Paragraph("TOTAL:", totalFont));
        totalLabelCell.setBorder(Rectangle.NO_BORDER);
        totalLabelCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        totalTable.addCell(totalLabelCell);

        // The grand total uses the transaction's stored final total rather than adding up the rows
        // above.
        PdfPCell totalValueCell = new PdfPCell(new Paragraph(formatMoney(transaction.getFinalTotal()), totalFont));
        totalValueCell.setBorder(Rectangle.NO_BORDER);
        totalValueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        totalTable.addCell(totalValueCell);

        document.add(totalTable);
        document.add(new Paragraph(" "));
    }

    /**
     * Helper method to add a total row
     */
    private void addTotalRow(PdfPTable table, String label, String value, Font labelFont, Font valueFont) {
        // Each call adds two borderless cells, a left-aligned label and a right-aligned value,
        // which fill one row of a two-column table.
        PdfPCell labelCell = new PdfPCell(new Paragraph(label, labelFont));
        labelCell.setBorder(Rectangle.NO_BORDER);
        labelCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(labelCell);

        PdfPCell valueCell = new PdfPCell(new Paragraph(value, valueFont));
        valueCell.setBorder(Rectangle.NO_BORDER);
        valueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(valueCell);
    }

    /**
     * Add payment details
     */
    private void addPaymentDetails(Document document, Transaction transaction, InvoiceLayout layout) throws DocumentException {
        List<TransactionPayment> payments = transaction.getPayments();

        // Without payments the whole section is skipped, including the Total Paid and Balance Due
        // rows.
        if (payments == null || payments.isEmpty()) {
            return;
        }

        Font sectionFont = new Font(Font.FontFamily.HELVETICA, 11, Font.BOLD);
        Font normalFont = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL);

        document.add(new Paragraph("PAYMENT DETAILS", sectionFont));
        document.add(new Paragraph(" "));

        PdfPTable paymentTable = new PdfPTable(3);
        // No horizontal alignment is set, so this 60 percent wide table uses the table's default
        // alignment.
        paymentTable.setWidthPercentage(60);
        paymentTable.setWidths(new float[]{2f, 1f, 1.5f});

        // Headers
        String[] paymentHeaders = {"Method", "Date", "Amount"};
        for (String header : paymentHeaders) {
            // Header cells use the bold section font on a light RGB background.
            PdfPCell cell = new PdfPCell(new Paragraph(header, sectionFont));
            cell.setBackgroundColor(new BaseColor(240, 240, 240));
            cell.setPadding(6);
            paymentTable.addCell(cell);
        }

        // Payment rows
        for (TransactionPayment payment : payments) {
            // Soft-deleted payments get no row, but Total Paid below still comes from the
            // transaction's own figure.
            if (payment.isDeleted()) continue;

            // addCell with a Paragraph uses the table's default cell, so these data cells keep
            // default borders, unlike the borderless totals.
            paymentTable.addCell(new Paragraph(payment.getDisplayMethod(), normalFont));

            // Dates print as day/month/two-digit year; a payment without a paid-on time gets an
            // empty cell so the row still has three cells.
            String date = payment.getPaidOn() != null
                ? payment.getPaidOn().format(DateTimeFormatter.ofPattern("dd/MM/yy"))
                : "";
            paymentTable.addCell(new Paragraph(date, normalFont));

            paymentTable.addCell(new Paragraph(formatMoney(payment.getAmount()), normalFont));
        }

        document.add(paymentTable);
        document.add(new Paragraph(" "));

        // Balance due
        PdfPTable balanceTable = new PdfPTable(2);
        balanceTable.setWidthPercentage(40);
        // No widths are set, so the two columns share the 40 percent width equally.
        balanceTable.setHorizontalAlignment(Element.ALIGN_RIGHT);

        // Total Paid is always printed whenever at least one payment exists.
        addTotalRow(balanceTable, "Total Paid:", formatMoney(transaction.getTotalPaid()), sectionFont, normalFont);

        // The red Balance Due row appears only for a positive balance; the balance must be
        // non-null because compareTo is called on it directly.
        if (transaction.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
            Font dueFont = new Font(Font.FontFamily.HELVETICA, 11, Font.BOLD, BaseColor.RED);

            PdfPCell dueLabelCell = new PdfPCell(new Paragraph("Balance Due:", dueFont));
            dueLabelCell.setBorder(Rectangle.NO_BORDER);
            dueLabelCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            balanceTable.addCell(dueLabelCell);

            PdfPCell dueValueCell = new PdfPCell(new Paragraph(formatMoney(transaction.getBalanceDue()), dueFont));
            dueValueCell.setBorder(Rectangle.NO_BORDER);
            dueValueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            balanceTable.addCell(dueValueCell);
        }

        document.add(balanceTable);
        document.add(new Paragraph(" "));
    }

    /**
     * Add footer with notes and thank you message
     */
    private void addFooter(Document document, Transaction transaction, InvoiceLayout layout, PdfWriter writer) throws DocumentException {
        Font footerFont = new Font(Font.FontFamily.HELVETICA, 9, Font.ITALIC);

        // Additional notes
        if (transaction.getAdditionalNotes() != null && !transaction.getAdditionalNotes().isEmpty()) {
            document.add(new Paragraph("NOTES:", new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD)));
            document.add(new Paragraph(transaction.getAdditionalNotes(), footerFont));
            document.add(new Paragraph(" "));
        }

        //Footer
        String invoiceFooter = layout.getFooterText();
        // A layout footer gets "<hr>" in front so a horizontal rule separates it from the content
        // above; otherwise the configured receiptFooter is parsed as the footer HTML.
        if(invoiceFooter != null && !invoiceFooter.isEmpty()){
            invoiceFooter = "<hr>" + invoiceFooter;
        } else {
            invoiceFooter = receiptFooter;
        }
        try {
            XMLWorkerHelper.getInstance().parseXHtml(writer, document,
                    new ByteArrayInputStream(invoiceFooter.getBytes(StandardCharsets.UTF_8)));

        } catch (IOException | RuntimeException e) {
            log.error("Error parsing HTML to PDF: {}", e.getMessage(), e);
            // On a parse failure the configured receiptFooter is written as plain text, even when
            // the failing markup came from the layout.
            document.add(new Paragraph(receiptFooter, footerFont));
        }
        document.add(new Paragraph(" "));

        // Add footer text
        Font advert = new Font(Font.FontFamily.TIMES_ROMAN, 8 , Font.ITALIC, BaseColor.BLUE);
        // This fixed attribution line, in small blue italic type, always closes the document after
        // the footer.
        Paragraph poweredBy = new Paragraph("Powered by QuillonPOS. pos.quillon.example\ninfo@quillon.example", advert);
        poweredBy.setAlignment(Element.ALIGN_CENTER);
        document.add(poweredBy);
    }

    /**
     * Add the invoice barcode and the e-TIMS QR code.
     */
    private void addQrAndBarCodes(Document document, Transaction transaction, PdfWriter writer, InvoiceLayout layout) {
        // Any failure in this section is logged at warn level and skips the rest of it, but
        // document generation carries on.
        try {
            //Bar code at the bottom
            if(layout.getShowBarcode()){
                // The invoice number is encoded as Code 39; characters outside that symbol set
                // make iText throw, which the catch below absorbs.
                Barcode39 barcode = new Barcode39();
                barcode.setCode(transaction.getInvoiceNo());
                // Drawing the barcode uses the writer's direct content, so it must run while the
                // document is still open; null colours mean the default black.
                Image bcImage = barcode.createImageWithBarcode(writer.getDirectContent(), null, null);
                bcImage.setAlignment(Element.ALIGN_CENTER);
                document.add(bcImage);
            }

            // The QR code needs both the system property switch and a non-empty QR string on the
            // transaction.
            if (shouldPrintQrCode() && transaction.getEtimsQrCode() != null && !transaction.getEtimsQrCode().isEmpty()) {
                document.add(new Paragraph(" "));

                Paragraph qrLabel = new Paragraph("Verify with e-TIMS:",
                    new Font(Font.FontFamily.HELVETICA, 9, Font.BOLD));

                qrLabel.setAlignment(Element.ALIGN_CENTER);
                document.add(qrLabel);

                // Generate QR code using BarcodeQRCode
                BarcodeQRCode qrCode = new BarcodeQRCode(transaction.getEtimsQrCode(), 100, 100, null);
                Image qrImage = qrCode.getImage();
                qrImage.setAlignment(Element.ALIGN_CENTER);
                document.add(qrImage);

                // The receipt number line under the QR code is optional and printed only when
                // present.
                if (transaction.getEtimsReceiptNumber() != null) {
                    Paragraph receiptNo = new Paragraph(
                        "Receipt No: " + transaction.getEtimsReceiptNumber(),
                        new Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL));

                    receiptNo.setAlignment(Element.ALIGN_CENTER);
                    document.add(receiptNo);
                }
            }
        } catch (Exception e) {
            log.warn("Could not add QR code to PDF: {}", e.getMessage());
        }
    }

    /**
     * Load company logo
     */
    private Image loadLogo(InvoiceLayout layout) throws Exception {
        log.info("Adding Logo to the PDF");
        // No logo is loaded unless the layout enables at least one of showImage or showLogo.
        if(!layout.getShowImage() && !layout.getShowLogo()) {
            log.warn("Logo not active");
            return null;
        }

        // The layout's own logo, under "invoice_logos", is preferred; without one the business
        // logo under "business_logos" is used, so a layout logo "a.png" becomes
        // "uploads/invoice_logos/a.png".
        String path = layout.getLogo();
        String folder = "invoice_logos";
        if(path == null || path.isEmpty()){
            path =  sessionService.getCurrentUser().getBusiness().getLogo();
            folder = "business_logos";
        }
        if(path != null && !path.isEmpty())
        {
            log.info("Logo path: {}/{}",folder, path);
            try {
                // The relative upload path is turned into a full URL by the utility service before
                // the image helper resolves it.
                String remote = utilityService.makeUrlFromBase("uploads/" + folder +"/"+ path);
                log.info("Remote Logo path: {}",remote);
                URL logoUrl =  new URL(ImageUtil.getInstance().getProductImage(remote).getUrl());
                if (logoUrl == null)
                    return null;
                // Image.getInstance reads the image from that URL; any failure on the way is
                // logged and yields null, so the header is drawn without a logo.
                return Image.getInstance(logoUrl);
            } catch (Exception e) {
                log.error("Logo not found at default location", e);
                return null;
            }
        }
        log.warn("Logo not found");
        return null;
    }

    /**
     * Resolve the layout to use for the given document type.
     * @param documentType Receipt/Invoice/Quote etc
     * @return preferred layout
     */
    private InvoiceLayout getInvoiceLayout(DocumentType documentType){
        InvoiceLayout layout = null;
        // Only INVOICE and QUOTE consult a configured template id, and only a positive id is
        // looked up; a missing row leaves layout null.
        if(documentType.equals(DocumentType.INVOICE)) {
            Long lytId = utilityService.getInvoiceTemplate();
            if(lytId > 0){
                layout = invoiceLayoutRepository.findById(lytId).orElse(null);
            }
        }
        if(documentType.equals(DocumentType.QUOTE)){
            Long lytId = utilityService.getQuoteTemplate();
            if(lytId > 0){
                layout = invoiceLayoutRepository.findById(lytId).orElse(null);
            }
        }

        // Other document types, and types whose template lookup found nothing, fall back to
        // matching layouts by name.
        if(layout == null){
            layout = autoSelectLayout(documentType);
        }

        if(layout == null) {
            // The last fallback is the first layout marked default for the current business; if
            // none exists, null is returned.
            layout = invoiceLayoutRepository.findByBusinessIdAndIsDefaultTrue(sessionService.getCurrentBusinessId()).stream().findFirst().orElse(null);
        }
        return layout;
    }

    private InvoiceLayout autoSelectLayout(DocumentType type){
        // This searches the current business's layouts and returns the first one whose name
        // contains the type name, ignoring case; for INVOICE a layout named "Invoice A4" matches.
        List<InvoiceLayout> layouts = layoutRepository.findByBusinessId(sessionService.getCurrentBusinessId());
        // Matching follows the repository's list order, so when several names contain the type,
        // the first listed wins.
        for(InvoiceLayout layout : layouts){
            if(layout.getName().toLowerCase().contains(type.name().toLowerCase())){
                return layout;
            }
        }
        // Must be the only layout
        return layouts.size() == 1 ? layouts.get(0) : null;
    }

    // Helper methods

    private String getBusinessName(Transaction transaction) {
        return sessionService.getCurrentBusinessName();
    }

    private String getBusinessAddress(Transaction transaction) {
        BusinessLocation location = getBusinessLocation(transaction);
        // With no location the address is an empty string, and the header then prints only a blank
        // line in its place.
        if (location == null) return "";

        return location.getAddress(null);
    }

    private BusinessLocation getBusinessLocation(Transaction transaction) {

        // Looked up by the transaction's location id on every call; the header calls this twice,
        // once directly and once through getBusinessAddress.
        return businessLocationService.getById(transaction.getLocationId());
    }

    private String getProductName(TransactionSellLine line) {

        // Names resolve in order: product name, then variation name, then a fallback such as
        // "Product #42" for product id 42.
        Product product = line.getProduct();
        if (product != null && product.getName() != null)
            return product.getName();
        Variation variation = line.getVariation();
        if(variation != null && variation.getName() != null)
            return variation.getName();
        return "Product #" + line.getProductId();
    }

    private String formatMoney(BigDecimal amount) {
        // A null amount prints as "0.00" instead of failing.
        if (amount == null) return "0.00";
        // Two decimals with grouping separators from the default locale; BigDecimal formatting
        // rounds half up, so 1234.5 gives "1,234.50" and 2.125 gives "2.13".
        return String.format("%,.2f", amount);
    }

    private String formatNumber(BigDecimal number) {
        if (number == null) return "0";

        // Whole quantities print without decimals: 3.000 strips to scale 0 and gives "3", and 10
        // strips to 1E+1 with scale -1 and still gives "10"; 2.5 gives "2.50".
        if (number.stripTrailingZeros().scale() <= 0) {
            return String.format("%.0f", number);
        }
        return String.format("%.2f", number);
    }

    private boolean shouldPrintQrCode() {
        // This reads a JVM system property, not Spring configuration; it is off when unset, and
        // only the value "true" in any letter case turns it on.
        return Boolean.parseBoolean(System.getProperty("receipt.qrcode.enabled", "false"));
    }
}
