/*
 * Sends point-of-sale transactions to the KRA eTIMS REST API as JSON invoices and goods
 * declarations, and returns the outcome as response objects instead of throwing. Each submission
 * first gets a bearer token from getAccessToken, which caches it in instance fields. A build
 * method then turns the transaction and its sell lines into an ObjectNode, and a send method posts
 * it with RestTemplate and hands the body to a parse method. Successful invoice responses are kept
 * in memory by local invoice number: submitInvoice uses them to skip repeats, and the goods
 * declaration reads them to reuse the eTIMS invoice number.
 */
package com.torrovio.service.etims;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrovio.model.Business;
import com.torrovio.model.BusinessLocation;
import com.torrovio.model.Contact;
import com.torrovio.model.TaxRate;
import com.torrovio.model.Transaction;
import com.torrovio.model.TransactionSellLine;
import com.torrovio.model.dto.ShoppingCart;
import com.torrovio.repository.TransactionRepository;
import com.torrovio.service.auth.SessionService;
import com.torrovio.service.business.ActivityLogService;
import com.torrovio.service.business.BusinessLocationService;
import com.torrovio.util.IdGenerator;
import com.torrovio.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * A Spring bean with the default singleton scope, so the token cache and the map of submitted
 * invoices are shared by every caller.
 */
@Service
public class ItaxService {

    private static final Logger log = LoggerFactory.getLogger(ItaxService.class);

    /**
     * Each endpoint path below is appended with its own leading slash, so a configured value
     * ending in a slash gives a double slash in the URL.
     */
    @Value("${etims.api.base-url:https://etims.kra.go.ke/api/v1}")
    private String etimsBaseUrl;

    /**
     * Sent in the token request body and, only on invoice calls, as the X-Client-ID header.
     */
    @Value("${etims.api.client-id:}")
    private String clientId;

    @Value("${etims.api.client-secret:}")
    private String clientSecret;

    /**
     * Seller TIN, used in the invoice header and seller block, in the goods declaration and in the
     * QR text; submitInvoice returns an error before any network call when it is empty.
     */
    @Value("${etims.api.tin:}")
    private String businessTin;

    @Value("${etims.api.branch-id:}")
    private String branchId;

    /**
     * Off by default; when false, the submit methods return a disabled response and
     * checkConnection returns false, with no network call.
     */
    @Value("${etims.enabled:false}")
    private boolean etimsEnabled;

    /**
     * Forms the prefix of each generated eTIMS invoice number and is also sent as its own header
     * field.
     */
    @Value("${etims.invoice.series:POS}")
    private String invoiceSeries;

    @Value("${etims.invoice.device-id:POS001}")
    private String deviceId;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private SessionService sessionService;

    @Autowired
    private TransactionRepository transactionRepository;

    @Autowired
    private BusinessLocationService businessLocationService;

    @Autowired
    private ActivityLogService activityLogService;

    /**
     * The token and its expiry are written together inside the synchronized getAccessToken and are
     * read only there.
     */
    private String cachedAccessToken;
    private LocalDateTime tokenExpiryTime;
    /**
     * Keyed by the transaction's local invoice number, holding only successful responses for the
     * life of this bean; it is a concurrent map because buildGoodsDeclarationRequest reads it
     * outside the submitInvoice lock.
     */
    private final Map<String, ItaxInvoiceResponse> submittedInvoices = new ConcurrentHashMap<>();

    /**
     * Check if eTIMS integration is enabled
     */
    public boolean isEnabled() {
        return etimsEnabled;
    }

    /**
     * Submit invoice to KRA eTIMS
     */
    public synchronized ItaxInvoiceResponse submitInvoice(Transaction transaction) {
        // Synchronized on this instance, so submissions run one at a time, HTTP calls included;
        // getAccessToken locks the same monitor and re-enters it freely. The checks run in order:
        // enabled flag, dedupe map, TIN, token, then build and send.
        if (!etimsEnabled) {
            log.info("eTIMS is disabled, skipping invoice submission");
            return ItaxInvoiceResponse.disabled();
        }

        // Check if already submitted
        if (submittedInvoices.containsKey(transaction.getInvoiceNo())) {
            // A hit returns the stored success as is, with no token request, no network call and
            // no audit entry.
            log.info("Invoice {} already submitted to eTIMS", transaction.getInvoiceNo());
            return submittedInvoices.get(transaction.getInvoiceNo());
        }

        try {
            // Validate business configuration
            if (StringUtils.isNullOrEmpty(businessTin)) {
                log.error("Business TIN not configured for eTIMS");
                return ItaxInvoiceResponse.error("Business TIN not configured");
            }

            // Get access token
            String accessToken = getAccessToken();
            // getAccessToken returns null on any failure instead of throwing, so this null test is
            // the token error path.
            if (accessToken == null) {
                return ItaxInvoiceResponse.error("Failed to obtain eTIMS access token");
            }

            // Build invoice request for eTIMS
            ObjectNode invoiceRequest = buildInvoiceRequest(transaction);

            // Submit to eTIMS
            ItaxInvoiceResponse response = sendInvoiceToEtims(invoiceRequest, accessToken);

            // Store successful responses only, so failed invoices can be resubmitted
            if (response.isSuccess()) {
                submittedInvoices.put(transaction.getInvoiceNo(), response);
            }

            // Log activity
            if (response.isSuccess()) {
                // Both outcomes that reached the API are audited against the transaction id; the
                // early returns above and the exception path below write no audit entry.
                activityLogService.logAuditActivity("ETIMS_INVOICE_SUBMITTED",
                                                    transaction.getId(),
                                                    "Invoice " + transaction.getInvoiceNo() + " submitted to KRA eTIMS. Receipt: " + response.getReceiptNumber());
            } else {
                activityLogService.logAuditActivity("ETIMS_INVOICE_FAILED",
                                                    transaction.getId(),
                                                    "Failed to submit invoice " + transaction.getInvoiceNo() + " to eTIMS: " + response.getMessage());
            }

            return response;

        } catch (Exception e) {
            // Any exception while building or sending becomes an error response, so callers never
            // see it thrown.
            log.error("Error submitting invoice to eTIMS", e);
            return ItaxInvoiceResponse.error("Submission error: " + e.getMessage());
        }
    }

    /**
     * Submit invoice for a transaction; the cart is not used
     */
    public ItaxInvoiceResponse submitInvoiceFromCart(ShoppingCart cart, Transaction transaction) {
        // Goes through submitInvoice, so it shares that method's lock, dedupe and audit behaviour.
        return submitInvoice(transaction);
    }

    /**
     * Submit goods declaration to eTIMS
     */
    public ItaxGoodsResponse submitGoodsDeclaration(List<TransactionSellLine> sellLines, Transaction transaction) {
        // Unlike submitInvoice, this path is not synchronized, does not check the TIN and writes
        // no audit entry; only the token fetch is serialized, through getAccessToken.
        if (!etimsEnabled) {
            return ItaxGoodsResponse.disabled();
        }

        try {
            String accessToken = getAccessToken();
            if (accessToken == null) {
                return ItaxGoodsResponse.error("Failed to obtain access token");
            }

            // The declared goods are exactly the lines passed in, which need not be the
            // transaction's own list.
            ObjectNode goodsRequest = buildGoodsDeclarationRequest(sellLines, transaction);
            return sendGoodsDeclarationToEtims(goodsRequest, accessToken);

        } catch (Exception e) {
            log.error("Error submitting goods declaration", e);
            return ItaxGoodsResponse.error(e.getMessage());
        }
    }

    /**
     * Build invoice request JSON for eTIMS
     */
    private ObjectNode buildInvoiceRequest(Transaction transaction) {
        // Built as five blocks on one object node: header, seller, buyer, items and summary.
        // Jackson keeps their insertion order when it serializes the node.
        ObjectNode request = objectMapper.createObjectNode();

        // The seller branch is the location stored on the transaction.
        BusinessLocation location = businessLocationService.getById(transaction.getLocationId());

        // 1. Invoice header information
        ObjectNode header = objectMapper.createObjectNode();
        header.put("tin", businessTin);
        header.put("branchId", branchId);
        header.put("deviceId", deviceId);
        header.put("invoiceSeries", invoiceSeries);
        // A new number is generated, and a sequence value consumed, each time a request is built,
        // including builds whose submission later fails.
        header.put("invoiceNumber", generateItaxInvoiceNumber(transaction));
        // issueDate uses the full date-and-time pattern, for example 2024-03-05 14:30:00, while
        // issueTime carries only 14:30:00; both come from the transaction date.
        header.put("issueDate", formatDateTime(transaction.getTransactionDate()));
        header.put("issueTime", formatTime(transaction.getTransactionDate()));
        header.put("invoiceType", getInvoiceType(transaction));
        request.set("header", header);

        // 2. Seller information
        Business business = getCurrentBusiness();

        ObjectNode seller = objectMapper.createObjectNode();
        seller.put("tin", businessTin);
        seller.put("name", business != null ? business.getName() : "Business Name");
        // A missing location leaves all four branch contact fields as empty strings.
        seller.put("branchName", location != null ? location.getName() : "");
        seller.put("address", location != null ? location.getFullAddress() : "");
        seller.put("phone", location != null ? location.getMobile() : "");
        seller.put("email", location != null ? location.getEmail() : "");
        request.set("seller", seller);

        // 3. Buyer information
        ObjectNode buyer = objectMapper.createObjectNode();
        Contact customer = transaction.getContact();

        // Individuals get a tin key only when a tax number exists, companies always get one (empty
        // if absent), and walk-in buyers get a fixed name and an empty tin with no email or phone
        // keys.
        if (customer != null && !customer.getIsCompany()) {
            buyer.put("type", "individual");
            buyer.put("name", customer.getName());
            if (customer.getTaxNumber() != null) {
                buyer.put("tin", customer.getTaxNumber());
            }
            buyer.put("email", customer.getEmail() != null ? customer.getEmail() : "");
            buyer.put("phone", customer.getMobile() != null ? customer.getMobile() : "");
        } else if (customer != null && customer.getIsCompany()) {
            buyer.put("type", "business");
            buyer.put("name", customer.getName());
            buyer.put("tin", customer.getTaxNumber() != null ? customer.getTaxNumber() : "");
            buyer.put("email", customer.getEmail() != null ? customer.getEmail() : "");
            buyer.put("phone", customer.getMobile() != null ? customer.getMobile() : "");
        } else {
            // Walk-in customer
            buyer.put("type", "individual");
            buyer.put("name", "Walk-in Customer");
            buyer.put("tin", "");
        }
        request.set("buyer", buyer);

        // 4. Invoice items
        ArrayNode items = objectMapper.createArrayNode();
        for (TransactionSellLine line : transaction.getSellLines()) {
            ObjectNode item = objectMapper.createObjectNode();
            // The line number is the line's position in the invoice, from 1.
            item.put("lineNo", items.size() + 1);
            item.put("itemCode", getProductCode(line));
            item.put("itemName", getProductName(line));
            // Quantity and price are rounded half-up to two places, but totalBeforeTax multiplies
            // the unrounded values and rounds once: 0.333 units at 3.00 gives 0.999, sent as 1.00,
            // where the rounded quantity 0.33 would give 0.99.
            item.put("quantity", line.getQuantity().setScale(2, RoundingMode.HALF_UP));
            item.put("unitPrice", line.getUnitPrice().setScale(2, RoundingMode.HALF_UP));
            item.put("totalBeforeTax", line.getUnitPrice().multiply(line.getQuantity()).setScale(2, RoundingMode.HALF_UP));

            // Tax calculation
            item.put("taxRate", getTaxRate(line));
            // The line's item tax is used as stored, once per line, both here and in
            // calculateTotalAfterTax.
            item.put("taxAmount", line.getItemTax().setScale(2, RoundingMode.HALF_UP));
            item.put("totalAfterTax", calculateTotalAfterTax(line));

            // Discounts
            item.put("discountAmount", line.getLineDiscountAmount() != null ?
                             line.getLineDiscountAmount().setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);

            items.add(item);
        }
        request.set("items", items);

        // 5. Totals
        ObjectNode summary = objectMapper.createObjectNode();
        // Summary totals are copied from the transaction's own fields, not summed from the items
        // above, so they follow whatever the transaction recorded.
        summary.put("totalBeforeTax", transaction.getTotalBeforeTax().setScale(2, RoundingMode.HALF_UP));
        summary.put("totalTax", transaction.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
        summary.put("totalDiscount", transaction.getDiscountAmount().setScale(2, RoundingMode.HALF_UP));
        summary.put("shippingCharges", transaction.getShippingCharges().setScale(2, RoundingMode.HALF_UP));
        summary.put("roundOffAmount", transaction.getRoundOffAmount().setScale(2, RoundingMode.HALF_UP));
        summary.put("totalAmount", transaction.getFinalTotal().setScale(2, RoundingMode.HALF_UP));
        summary.put("paymentMethod", getPaymentMethod(transaction));
        summary.put("paymentReference", transaction.getRefNo());
        request.set("summary", summary);

        return request;
    }

    /**
     * Build goods declaration request
     */
    private ObjectNode buildGoodsDeclarationRequest(List<TransactionSellLine> sellLines, Transaction transaction) {
        ObjectNode request = objectMapper.createObjectNode();

        request.put("tin", businessTin);
        request.put("branchId", branchId);
        // Dates here are date-only (yyyy-MM-dd), unlike the date-time in the invoice header.
        request.put("declarationDate", formatDate(transaction.getTransactionDate()));
        // The invoice number sent to eTIMS for this invoice, when this process submitted it.
        ItaxInvoiceResponse submitted = submittedInvoices.get(transaction.getInvoiceNo());
        // Falls back to the local invoice number when no success is cached, for example after a
        // restart or when another instance made the submission.
        request.put("invoiceNumber", submitted != null ? submitted.getInvoiceNumber() : transaction.getInvoiceNo());
        request.put("invoiceDate", formatDate(transaction.getTransactionDate()));

        ArrayNode goods = objectMapper.createArrayNode();
        for (TransactionSellLine line : sellLines) {
            ObjectNode good = objectMapper.createObjectNode();
            good.put("itemCode", getProductCode(line));
            good.put("itemName", getProductName(line));
            // Quantity goes out unrounded here, unlike the two-decimal value on the invoice.
            good.put("quantity", line.getQuantity());
            good.put("unit", getUnitOfMeasure(line));
            goods.add(good);
        }
        request.set("goods", goods);

        return request;
    }

    /**
     * Send invoice to eTIMS API
     */
    private ItaxInvoiceResponse sendInvoiceToEtims(ObjectNode invoiceRequest, String accessToken) {
        String url = etimsBaseUrl + "/invoices";

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(accessToken);
            // Only the invoice call sends the client id header; the goods call sends the bearer
            // token alone.
            headers.set("X-Client-ID", clientId);

            HttpEntity<String> requestEntity = new HttpEntity<>(invoiceRequest.toString(), headers);

            log.debug("Sending invoice to eTIMS: {}", invoiceRequest);

            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.POST, requestEntity, String.class
            );

            // Only 200 and 201 count here. Any other status that RestTemplate does not throw for,
            // such as 202, becomes an HTTP error response.
            if (response.getStatusCode() == HttpStatus.OK ||
                response.getStatusCode() == HttpStatus.CREATED) {
                JsonNode responseJson = objectMapper.readTree(response.getBody());
                // A good status alone is not success; parseItaxResponse decides from the body.
                return parseItaxResponse(responseJson);
            } else {
                log.error("eTIMS submission failed with status: {}", response.getStatusCode());
                return ItaxInvoiceResponse.error("HTTP Error: " + response.getStatusCode());
            }

        } catch (HttpStatusCodeException e) {
            // RestTemplate's default error handler throws this for 4xx and 5xx statuses; the
            // response body goes to the log, but only the status reaches the caller.
            log.error("HTTP error submitting to eTIMS: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            return ItaxInvoiceResponse.error("eTIMS API error: " + e.getStatusCode());
        } catch (Exception e) {
            log.error("Error submitting to eTIMS", e);
            // Also catches an unreadable response body from readTree.
            return ItaxInvoiceResponse.error("Submission error: " + e.getMessage());
        }
    }

    /**
     * Send goods declaration to eTIMS
     */
    private ItaxGoodsResponse sendGoodsDeclarationToEtims(ObjectNode goodsRequest, String accessToken) {
        String url = etimsBaseUrl + "/goods-declaration";

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(accessToken);

            HttpEntity<String> requestEntity = new HttpEntity<>(goodsRequest.toString(), headers);

            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.POST, requestEntity, String.class
            );

            // Any 2xx status is accepted here, a wider test than the invoice path's 200 or 201.
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode responseJson = objectMapper.readTree(response.getBody());
                return parseGoodsResponse(responseJson);
            } else {
                return ItaxGoodsResponse.error("HTTP Error: " + response.getStatusCode());
            }

        } catch (Exception e) {
            log.error("Error submitting goods declaration", e);
            return ItaxGoodsResponse.error(e.getMessage());
        }
    }

    /**
     * Get access token from eTIMS (with caching)
     */
    private synchronized String getAccessToken() {
        // Check if cached token is valid
        if (cachedAccessToken != null && tokenExpiryTime != null &&
            LocalDateTime.now().isBefore(tokenExpiryTime.minusMinutes(5))) {
            // The cached token is reused until five minutes before its expiry, so a token lasting
            // 3600 seconds is reused for 55 minutes and then replaced; the margin keeps a token
            // from running out during a request.
            return cachedAccessToken;
        }

        String url = etimsBaseUrl + "/auth/token";

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            ObjectNode requestBody = objectMapper.createObjectNode();
            requestBody.put("clientId", clientId);
            requestBody.put("clientSecret", clientSecret);
            // Client-credentials grant, with the id and secret in a JSON body rather than a form
            // or a basic-auth header.
            requestBody.put("grantType", "client_credentials");

            HttpEntity<String> requestEntity = new HttpEntity<>(requestBody.toString(), headers);

            ResponseEntity<String> response = restTemplate.exchange(
                    url, HttpMethod.POST, requestEntity, String.class
            );

            // Only 200 is accepted. Any other status, a thrown error or an unreadable body returns
            // null and leaves the cache as it was; callers turn that null into their own error
            // response.
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode responseJson = objectMapper.readTree(response.getBody());
                cachedAccessToken = responseJson.get("accessToken").asText();
                // expiresIn is in seconds, counted from the moment the response is read; asInt
                // falls back to 3600 when the value is not numeric.
                int expiresIn = responseJson.get("expiresIn").asInt(3600);
                tokenExpiryTime = LocalDateTime.now().plusSeconds(expiresIn);

                return cachedAccessToken;
            } else {
                log.error("Failed to get eTIMS token: {}", response.getStatusCode());
                return null;
            }

        } catch (Exception e) {
            log.error("Error getting eTIMS access token", e);
            return null;
        }
    }

    /**
     * Parse eTIMS response
     */
    private ItaxInvoiceResponse parseItaxResponse(JsonNode responseJson) {
        ItaxInvoiceResponse response = new ItaxInvoiceResponse();

        // path returns a missing node instead of null, so absent fields read as empty text.
        // Success needs a status of success in any letter case, or a code whose text is 200, so a
        // body with code 200 and no status still counts.
        response.setSuccess(responseJson.path("status").asText().equalsIgnoreCase("success") ||
                                    responseJson.path("code").asText().equals("200"));

        if (response.isSuccess()) {
            // Every data field is read even when absent, which gives an empty string rather than
            // null.
            response.setReceiptNumber(responseJson.path("data").path("receiptNumber").asText());
            response.setInvoiceNumber(responseJson.path("data").path("invoiceNumber").asText());
            response.setQrCode(responseJson.path("data").path("qrCode").asText());
            response.setValidationCode(responseJson.path("data").path("validationCode").asText());
            response.setMessage("Invoice submitted successfully");
        } else {
            // A missing message gives the default text, and the error code is empty when the body
            // has none.
            response.setMessage(responseJson.path("message").asText("Submission failed"));
            response.setErrorCode(responseJson.path("code").asText());
        }

        return response;
    }

    /**
     * Parse goods declaration response
     */
    private ItaxGoodsResponse parseGoodsResponse(JsonNode responseJson) {
        ItaxGoodsResponse response = new ItaxGoodsResponse();

        // Only a status of success counts here, with no code fallback; declarationId and message
        // are read whatever the outcome.
        response.setSuccess(responseJson.path("status").asText().equalsIgnoreCase("success"));
        response.setDeclarationId(responseJson.path("data").path("declarationId").asText());
        response.setMessage(responseJson.path("message").asText("Declaration processed"));

        return response;
    }

    /**
     * Generate eTIMS invoice number
     */
    private String generateItaxInvoiceNumber(Transaction transaction) {
        String datePart = formatDateCompact(transaction.getTransactionDate());
        // The count comes from a database sequence, so it goes on across restarts; it wraps at
        // 10000. Example: series "POS", date 2024-03-05 and count 12 give "POS202403050012". The
        // date comes from the transaction, not the clock.
        int seqNumber = (int) (IdGenerator.getNextEtimsInvoiceNumber() % 10000);
        return String.format("%s%s%04d", invoiceSeries, datePart, seqNumber);
    }

    /**
     * Get invoice type based on transaction
     */
    private String getInvoiceType(Transaction transaction) {
        // Checks run in this order, so a quotation for a company is still a quotation; walk-in and
        // individual buyers get receipt.
        if (transaction.isQuotation()) {
            return "quotation";
        }
        if (transaction.getContact() != null && transaction.getContact().getIsCompany()) {
            return "tax_invoice";
        }
        return "receipt";
    }

    /**
     * Get product code for eTIMS
     */
    private String getProductCode(TransactionSellLine line) {
        if (line.getProduct() != null && line.getProduct().getSku() != null) {
            return line.getProduct().getSku();
        }
        // Example: a line with no SKU and product id 42 gives PROD-42; with no product id it gives
        // PROD-000.
        return "PROD-" + (line.getProductId() != null ? line.getProductId() : "000");
    }

    /**
     * Get product name for eTIMS
     */
    private String getProductName(TransactionSellLine line) {
        if (line.getProduct() != null) {
            return line.getProduct().getName();
        }
        // Without a loaded product, the name is built from the id, for example Product 42.
        return "Product " + line.getProductId();
    }

    /**
     * Get tax rate for line item
     */
    private BigDecimal getTaxRate(TransactionSellLine line) {
        // Needs both a tax id on the line and a loaded product. The rate then comes from the
        // product's own tax rate, and the line's tax id only gates it, not the lookup; otherwise
        // zero is sent.
        if (line.getTaxId() != null && line.getProduct() != null) {
            TaxRate rate = line.getProduct().getTaxRate();
            if (rate != null)
                return rate.getAmount();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Calculate total after tax
     */
    private BigDecimal calculateTotalAfterTax(TransactionSellLine line) {
        // Example: unit price 100, quantity 2, item tax 32 and discount 10 give 200 + 32 - 10 =
        // 222.00; rounding happens once, at the end.
        BigDecimal subtotal = line.getUnitPrice().multiply(line.getQuantity());
        BigDecimal total = subtotal.add(line.getItemTax());
        if (line.getLineDiscountAmount() != null) {
            total = total.subtract(line.getLineDiscountAmount());
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Get unit of measure
     */
    private String getUnitOfMeasure(TransactionSellLine line) {
        if (line.getProduct() != null && line.getProduct().getUnit() != null) {
            return line.getProduct().getUnit().getShortName();
        }
        // Pcs is sent when there is no product or no unit.
        return "Pcs";
    }

    /**
     * Get payment method from transaction
     */
    private String getPaymentMethod(Transaction transaction) {
        if (transaction.getPayments() != null && !transaction.getPayments().isEmpty()) {
            // Only the first payment decides, so a split payment reports one method. Names must
            // match exactly in lower case; anything else becomes OTHER, and a transaction with no
            // payments reports CASH.
            String method = transaction.getPayments().get(0).getMethod();
            switch (method) {
                case "cash": return "CASH";
                case "mpesa": return "MPESA";
                case "card": return "CARD";
                case "cheque": return "CHEQUE";
                case "bank_transfer": return "BANK_TRANSFER";
                default: return "OTHER";
            }
        }
        return "CASH";
    }

    /**
     * Get current business
     */
    private Business getCurrentBusiness() {
        try {
            // Any exception from the session lookup yields null, and buildInvoiceRequest then
            // sends a placeholder seller name.
            return sessionService.getCurrentUser().getBusiness();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Format date for eTIMS
     */
    private String formatDate(LocalDateTime dateTime) {
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * Format date compact
     */
    private String formatDateCompact(LocalDateTime dateTime) {
        // For 5 March 2024 this gives 20240305, the middle part of the generated invoice number.
        return dateTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * Format time
     */
    private String formatTime(LocalDateTime dateTime) {
        return dateTime.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /**
     * Format datetime for eTIMS
     */
    private String formatDateTime(LocalDateTime dateTime) {
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Check eTIMS connection status
     */
    public boolean checkConnection() {
        if (!etimsEnabled) {
            return false;
        }

        try {
            // A cached token that is still valid counts as connected with no network call.
            // getAccessToken catches its own errors, so false here means the token fetch failed.
            String token = getAccessToken();
            return token != null;
        } catch (Exception e) {
            log.error("eTIMS connection check failed", e);
            return false;
        }
    }

    /**
     * Resubmit failed invoices
     */
    public List<ItaxInvoiceResponse> resubmitFailedInvoices() {
        List<ItaxInvoiceResponse> results = new ArrayList<>();

        // Get paid transactions still pending eTIMS submission
        List<Transaction> pendingTransactions = transactionRepository
                .findByPaymentStatusAndEtimsStatus("paid", "pending");

        // Each transaction goes through submitInvoice, taking its lock per call and returning the
        // cached success for invoices already accepted in this process; one result is added per
        // transaction, in repository order.
        for (Transaction transaction : pendingTransactions) {
            ItaxInvoiceResponse response = submitInvoice(transaction);
            results.add(response);
        }

        return results;
    }

    /**
     * Generate QR code data for receipt
     */
    public String generateQrCode(String receiptNumber, String validationCode) {
        // Format: KRA|TIN|ReceiptNo|ValidationCode
        return String.format("KRA|%s|%s|%s",
                             businessTin, receiptNumber, validationCode);
    }
}
