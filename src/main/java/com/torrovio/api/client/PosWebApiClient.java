/*
 * An HTTP client for a point-of-sale backend at baseUrl and a billing service at billingApiUrl.
 * Most calls build bearer-token headers through createAuthHeaders, send a GET or POST, and turn
 * failures into a logged null, false, empty or partial result instead of throwing. authenticate
 * stores tokens and credentials in TokenManager, and every later authorized request reads its
 * token back from there. validateToken re-runs authenticate with those stored credentials when the
 * server answers 401. M-Pesa work goes to the billing service: getMpesaPayments keeps completed
 * recent payments, and stkPush picks a partner from MpesaService before posting a form.
 */
package com.torrovio.api.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrovio.api.dto.request.AssignTerminalDto;
import com.torrovio.api.dto.request.LocalChangesDto;
import com.torrovio.api.dto.request.LoginRequest;
import com.torrovio.api.dto.response.AppVersionResponse;
import com.torrovio.api.dto.response.AssignTerminalResponse;
import com.torrovio.api.dto.response.AuthResponse;
import com.torrovio.api.dto.response.LocalDataSyncResponse;
import com.torrovio.api.dto.response.StkPushResponse;
import com.torrovio.model.MpesaClient;
import com.torrovio.model.dto.MpesaPayment;
import com.torrovio.model.dto.api.AppVersionDto;
import com.torrovio.model.dto.api.BrandResponseDto;
import com.torrovio.model.dto.api.BusinessDataDto;
import com.torrovio.model.dto.api.CategoryResponseDto;
import com.torrovio.model.dto.api.ContactResponseDto;
import com.torrovio.model.dto.api.DiscountResponseDto;
import com.torrovio.model.dto.api.ProductDto;
import com.torrovio.model.dto.api.ProductResponseWrapper;
import com.torrovio.model.dto.api.TransactionResponseWrapper;
import com.torrovio.model.dto.api.UnitResponseDto;
import com.torrovio.service.auth.TokenManager;
import com.torrovio.service.business.MpesaService;
import com.torrovio.util.DateUtil;

import java.io.File;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

@Component
public class PosWebApiClient {

    private static final Logger log = LoggerFactory.getLogger(PosWebApiClient.class);

    /**
     * The default ends in "connector/api"; authenticate rewrites that segment to reach the login
     * endpoint, and most other calls append a path that starts with "/".
     */
    @Value("${pos.api.base-url:https://pos.vendor.example/connector/api}")
    private String baseUrl;

    /**
     * Length of the window, in minutes, appended as the last path segment of the recent-payments
     * URL; the default 3 gives ".../partner/payments/recent/3".
     */
    @Value("${pos.mpesa.recent.minutes:3}")
    private int mpesaRecentMinutes;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private TokenManager tokenManager;

    /**
     * Assigned once through the constructor and used only by ping and getMpesaPayments; every
     * other call goes through restTemplate.
     */
    @Autowired
    private final RestClient restClient;

    @Autowired
    private MpesaService mpesaService;

    private DateUtil dateUtil = new DateUtil();

    /**
     * The default ends with "/", so the billing paths appended below start without one, as in
     * "partner/checkout".
     */
    @Value("${pos.billing.base-url:https://billing.vendor.example/api/v1/}")
    private String billingApiUrl;

    /**
     * Parses the raw String bodies returned by the M-Pesa endpoints; the other calls let
     * RestTemplate bind JSON straight to DTO classes.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public PosWebApiClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Create authorization headers
     */
    private HttpHeaders createAuthHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The token is read from TokenManager on every call, so a token stored by authenticate or
        // by the re-login in validateToken is used by the next request without rebuilding
        // anything.
        headers.setBearerAuth(tokenManager.getToken());
        return headers;
    }

    /**
     * Retrieve version
     */
    public AppVersionDto ping() {

        // Maps the JVM's OS name to a platform value: "Windows 11" contains "win" and gives
        // "?os=windows", "Linux" contains "nux" and gives "?os=linux", and an unmatched name is
        // sent as its lower-cased self.
        String os = System.getProperty("os.name").toLowerCase();
        String queString = "?os=";
        if (os.contains("win")) {
            queString += "windows";
        } else if (os.contains("mac")) {
            queString += "mac";
        } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
            queString += "linux";
        } else {
            queString += os;
        }

        // The query is appended to the base URL itself with no path, so the version check hits the
        // connector root.
        String url = baseUrl + queString;

        log.info("Ping: {}", url);

        try {
            // Sent without auth headers, so it works before any login has stored a token.
            AppVersionResponse response = restClient.get()
                    .uri(url)
                    .retrieve()
                    .body(AppVersionResponse.class);

            log.info("Ping response: {}", response);

            // Only the first app version is returned; an empty list gives null, and a null list
            // throws inside the try and also ends as null through the generic catch.
            return response != null && !response.getAppVersions().isEmpty() ? response.getAppVersions().get(0) : null;
        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Ping failed: {}", e);
            return null;
        }
    }

    /**
     * Authenticate with username and password
     */
    public boolean authenticate(String username, String password) {
        // Returned false means any failure: a rejected login, an HTTP error or an exception; no
        // exception reaches the caller.
        LoginRequest request = LoginRequest.withCredentials(username, password);

        // Login endpoint: .../api/v1/auth/login
        String loginUrl = baseUrl.replace("connector/api", "api/v1/auth/login");

        try {
            // No bearer header is sent here; the LoginRequest is serialized as the JSON body.
            ResponseEntity<AuthResponse> response = restTemplate.postForEntity(
                    loginUrl,
                    request,
                    AuthResponse.class
            );

            AuthResponse body = response.getBody();

            // Check the "success" flag of the response
            if (response.getStatusCode() == HttpStatus.OK && body != null && body.isSuccess()) {
                // Saves the credentials together with the tokens because validateToken reads them
                // back to log in again after a 401.
                tokenManager.setTokens(body, username, password);
                return true;
            } else {
                // Log the specific failure if available
                log.error("Authentication failed logic check. Status: {}, Message: {}",
                        response.getStatusCode(),
                        (body != null ? body.getMessage() : "No message"));
                return false;
            }

        } catch (HttpStatusCodeException e) {
            log.error("Authentication HTTP Error: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return false;
        } catch (Exception e) {
            log.error("Unexpected error during authentication", e);
            return false;
        }
    }

    /**
     * Validate token
     */
    public boolean validateToken(int attempts) {

        String url = baseUrl + "/user/loggedin";
        // Stays 0 when an exception other than HttpStatusCodeException occurs, though that path
        // already returns false before the 401 check.
        int statusCode = 0;

        try {
            ResponseEntity<Object> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    Object.class
            );

            // A null body throws here and goes to the generic catch, which returns false without
            // any re-login.
            log.debug("Validation: {} ", response.getBody().toString());

            statusCode = response.getStatusCode().value();

            if (response.getStatusCode() == HttpStatus.OK) {
                return true;
            }

        } catch (HttpStatusCodeException e) {
            log.error("validateToken HTTP Error: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            // Keeps the error status so the check below can tell an expired token (401) from other
            // failures, which all end in false.
            statusCode = e.getStatusCode().value();
        } catch (Exception e) {
            log.error("Unexpected error during validateToken:{}", e.getMessage());
            return false;
        }

        // Only a 401 triggers a single re-login attempt; any other non-200 status returns false
        // without touching the stored tokens.
        if (statusCode == 401) {
            log.info("validateToken:: error 401, re-authenticating...");

            boolean isAuthenticated = authenticate(tokenManager.getUsername(), tokenManager.getPassword());

            if (!isAuthenticated) {
                // A failed re-login wipes the stored tokens so later calls do not keep sending the
                // rejected one.
                tokenManager.clearTokens();
            }

            return isAuthenticated;
        }

        return false;
    }

    /**
     * Get recent Mpesa payments
     */
    public ArrayList<MpesaPayment> getMpesaPayments() {

        // Returned as is on any failure, so callers get an empty list rather than null when the
        // request or parsing fails.
        ArrayList<MpesaPayment> mpesaPayments = new ArrayList<>();

        try {
            // With the defaults the URL is the billing base plus "partner/payments/recent/3", sent
            // with the same bearer headers as the POS calls.
            String response = restClient.get()
                    .uri(billingApiUrl + "partner/payments/recent/" + mpesaRecentMinutes)
                    .headers(h -> h.addAll(createAuthHeaders()))
                    .retrieve()
                    .body(String.class);

            log.info("Mpesa Payments: {}", response);

            JsonNode rootNode = objectMapper.readTree(response);

            // A body whose root is not a JSON array, such as an error object, adds nothing and
            // leaves the list empty.
            if (rootNode.isArray()) {
                for (JsonNode paymentNode : rootNode) {
                    MpesaPayment payment = mapJsonToMpesaPayment(paymentNode);
                    // A null payment means mapping failed; non-null payments are kept only when
                    // their state equals MpesaPayment.STATE_COMPLETED, and the rest are logged and
                    // dropped.
                    if (payment != null && payment.getState().equals(MpesaPayment.STATE_COMPLETED)) {
                        mpesaPayments.add(payment);
                    } else {
                        log.warn("Payment is not completed:" + (payment != null ? payment.getState() : null));
                    }
                }
            }

        } catch (Exception e) {
            log.error("Error fetching MPESA payments", e);
        }

        return mpesaPayments;
    }

    /**
     * STK push a payment request
     */
    public StkPushResponse stkPush(String phone, BigDecimal amount) {

        // The presence of a configured client decides both the partner name sent and which billing
        // endpoint is called.
        MpesaClient mpesaClient = mpesaService.getCurrentMpesaClient();
        boolean isTorrovio = false;
        String partner = "";
        // With no current M-Pesa client configured, the request goes to the default "torrovio"
        // partner through the checkout endpoint. Otherwise the client's username is used as the
        // partner, through the mpesa endpoint.
        if (mpesaClient == null) {
            partner = "torrovio";
            isTorrovio = true;
        } else {
            partner = mpesaClient.getUsername();
        }

        // The flag is passed on as initiateMpesaPayment's isSoftaeria parameter, which selects
        // between the checkout and mpesa paths.
        return initiateMpesaPayment(phone, amount, partner, isTorrovio);
    }

    /**
     * Internal method to initiate an MPESA payment
     *
     * @param phone       Customer's phone number
     * @param amount      Payment amount
     * @param partner     Partner username (or the default partner)
     * @param isSoftaeria True for the default partner account, false for MpesaClient
     * @return STK push response
     */
    private StkPushResponse initiateMpesaPayment(String phone, BigDecimal amount, String partner, boolean isSoftaeria) {

        // A relative callback path carrying the current business id as the bid query value, so the
        // callback can be tied back to the business.
        String callback = "connector/mpesa/callback?bid=" + mpesaService.getSessionService().getCurrentBusinessId();

        try {
            // Build form data
            MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
            // A MultiValueMap of Strings makes RestTemplate send the body as URL-encoded form
            // fields; no bearer header is attached to this request.
            formData.add("callback", callback);
            formData.add("username", partner);
            formData.add("phone", phone);
            // intValue drops the fractional part, so an amount of 150.75 is sent as "150".
            formData.add("amount", amount.intValue() + "");

            // The default partner posts to "partner/checkout"; a configured M-Pesa client posts to
            // "partner/mpesa".
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(
                    billingApiUrl + (isSoftaeria ? "partner/checkout" : "partner/mpesa"),
                    formData,
                    String.class
            );

            log.info("STK Push response: {}", responseEntity.getBody());

            if (responseEntity.getStatusCode() == HttpStatus.OK) {
                JsonNode responseNode = objectMapper.readTree(responseEntity.getBody());
                // asInt turns a missing "id" into 0, and asText turns a missing "msg" into an
                // empty string, while success is still reported as true.
                return StkPushResponse.builder()
                        .id(responseNode.path("id").asInt())
                        .message(responseNode.path("msg").asText())
                        .success(true)
                        .build();
            } else if (responseEntity.getStatusCode() == HttpStatus.BAD_REQUEST) {
                JsonNode errorNode = objectMapper.readTree(responseEntity.getBody());
                // The "msg" field becomes the failure message, with "Error processing STK Push"
                // used when it is absent.
                return StkPushResponse.builder()
                        .success(false)
                        .message(errorNode.path("msg").asText("Error processing STK Push"))
                        .build();
            } else {
                // Any other status becomes a failure whose message carries the status code.
                return StkPushResponse.builder()
                        .success(false)
                        .message("Unexpected response: " + responseEntity.getStatusCode())
                        .build();
            }
        } catch (Exception e) {
            log.error("Error initiating STK Push", e);
            // Exceptions, including bad JSON in the body, are returned as a failed response
            // carrying the exception message instead of being thrown.
            return StkPushResponse.builder()
                    .success(false)
                    .message("Exception: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Convert JSON to MpesaPayment
     */
    private MpesaPayment mapJsonToMpesaPayment(JsonNode paymentNode) {
        try {
            // Parse UTC time and convert to Local time
            String utcString = paymentNode.path("Body").path("created_at").asText();
            ZonedDateTime utcTimestamp = ZonedDateTime.parse(utcString);
            // Converts to the machine's zone before formatting: 10:00:00Z shown in a zone at
            // +03:00 becomes 13:00:00 on the same day.
            ZonedDateTime localTimestamp = utcTimestamp.withZoneSameInstant(ZoneId.systemDefault());

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

            return MpesaPayment.builder()
                    .phoneNumber(paymentNode.path("mobile").asText())
                    .amount(new BigDecimal(paymentNode.path("net_amount").asText()))
                    .reference(paymentNode.path("mpesa_reference").asText())
                    .transactionDate(localTimestamp.format(formatter))
                    .state(paymentNode.path("state").asText())
                    .name(paymentNode.path("name").asText())
                    .build();
        } catch (Exception e) {
            // Any parse failure, whether of the date or the amount, skips just this payment
            // instead of failing the whole list.
            log.error("Error mapping JSON to MpesaPayment", e);
            return null;
        }
    }

    /**
     * Download basic business information
     *
     * @return BusinessDataDto
     */
    public BusinessDataDto getBusinessData() {
        try {
            String url = baseUrl + "/business-details";

            ResponseEntity<BusinessDataDto> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    BusinessDataDto.class
            );

            // A 200 with an empty body counts as a failure and returns null, the same as an HTTP
            // error.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                log.info("Successfully fetched business data");
                return response.getBody();
            } else {
                log.error("Failed to fetch business data. Status: {}", response.getStatusCode());
                return null;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching business data: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error fetching business data", e);
            return null;
        }
    }

    /**
     * Download all Categories from the server
     */
    public CategoryResponseDto downloadCategories() {
        try {
            // The type query limits the taxonomy to product categories.
            String url = baseUrl + "/taxonomy?type=product";

            ResponseEntity<CategoryResponseDto> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    CategoryResponseDto.class
            );

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                log.info("Successfully fetched Categories");
                return response.getBody();
            } else {
                log.error("Failed to fetch Categories. Status: {}", response.getStatusCode());
                return null;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching Categories: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error fetching Categories", e);
            return null;
        }
    }

    /**
     * Download all Brands from the server
     */
    public BrandResponseDto downloadBrands() {
        try {
            // Same GET pattern as the other download methods: bearer headers, the body bound
            // straight to a DTO, and null on any failure.
            String url = baseUrl + "/brand";

            ResponseEntity<BrandResponseDto> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    BrandResponseDto.class
            );

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                log.info("Successfully fetched Brands");
                return response.getBody();
            } else {
                log.error("Failed to fetch Brands. Status: {}", response.getStatusCode());
                return null;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching Brands: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error fetching Brands", e);
            return null;
        }
    }

    /**
     * Download all Units from the server
     */
    public UnitResponseDto downloadUnits() {
        try {
            String url = baseUrl + "/unit";

            ResponseEntity<UnitResponseDto> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    UnitResponseDto.class
            );

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                log.info("Successfully fetched Units");
                return response.getBody();
            } else {
                log.error("Failed to fetch Units. Status: {}", response.getStatusCode());
                return null;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching Units: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error fetching Units", e);
            return null;
        }
    }

    /**
     * Download all Contacts from the server
     */
    public ContactResponseDto downloadContacts() {
        try {
            // Same pattern as downloadBrands; only the path and the DTO class differ.
            String url = baseUrl + "/contactapi";

            ResponseEntity<ContactResponseDto> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    ContactResponseDto.class
            );

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                log.info("Successfully fetched Contacts");
                return response.getBody();
            } else {
                log.error("Failed to fetch Contacts. Status: {}", response.getStatusCode());
                return null;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching Contacts: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error fetching Contacts", e);
            return null;
        }
    }

    /**
     * Download all Discounts from the server
     */
    public DiscountResponseDto downloadDiscounts() {
        try {
            // Same pattern as downloadBrands; the null result means either a failed request or an
            // empty body.
            String url = baseUrl + "/discount";

            ResponseEntity<DiscountResponseDto> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    DiscountResponseDto.class
            );

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                log.info("Successfully fetched Discounts");
                return response.getBody();
            } else {
                log.error("Failed to fetch Discounts. Status: {}", response.getStatusCode());
                return null;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching Discounts: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error fetching Discounts", e);
            return null;
        }
    }

    /**
     * Download all products from the server with pagination support
     *
     * @return List of all ProductDto from all pages
     */
    public List<ProductDto> downloadAllProducts() {
        List<ProductDto> allProducts = new ArrayList<>();
        int currentPage = 1;
        // Starting at 1 makes the loop fetch page 1 even if no meta arrives; without meta,
        // lastPage stays 1 and the loop ends after one page.
        int lastPage = 1;

        try {
            do {
                // Requests 100 products per page, so 250 products with lastPage 3 take three
                // requests for pages 1, 2 and 3.
                String url = baseUrl + "/product?per_page=100&page=" + currentPage;

                log.info("Fetching products page {}: {}", currentPage, url);

                ResponseEntity<ProductResponseWrapper> response = restTemplate.exchange(
                        url,
                        HttpMethod.GET,
                        new HttpEntity<>(createAuthHeaders()),
                        ProductResponseWrapper.class
                );

                if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                    ProductResponseWrapper wrapper = response.getBody();

                    if (wrapper.getData() != null && !wrapper.getData().isEmpty()) {
                        allProducts.addAll(wrapper.getData());
                        log.info("Added {} products from page {}. Total so far: {}",
                                wrapper.getData().size(), currentPage, allProducts.size());
                    }

                    // Update pagination info
                    if (wrapper.getMeta() != null) {
                        // lastPage is refreshed from each response, so the loop follows the page
                        // count the server reports on the latest page.
                        lastPage = wrapper.getMeta().getLastPage();
                        log.info("Page {}/{} - Total products available: {}",
                                currentPage, lastPage, wrapper.getMeta().getTotal());
                    }

                } else {
                    log.error("Failed to fetch products. Status: {}", response.getStatusCode());
                    // A non-200 response or an empty body stops paging, and the products gathered
                    // so far are still returned after the loop.
                    break;
                }

                currentPage++;

            } while (currentPage <= lastPage);

            log.info("Successfully downloaded all {} products", allProducts.size());
            return allProducts;

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching products: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            // On an error partway through, the caller gets the pages already collected, so a
            // partial list cannot be told apart from a complete one by its type.
            return allProducts; // Return what we have so far
        } catch (Exception e) {
            log.error("Unexpected error fetching products", e);
            return allProducts; // Return what we have so far
        }
    }

    /**
     * Download Transactions from the server
     *
     * @return TransactionResponseWrapper containing the transactions
     */
    public TransactionResponseWrapper downloadTransactions() {
        try {
            // Fetches a single page of 10 sales with no paging loop, unlike downloadAllProducts.
            String url = baseUrl + "/sell?per_page=10";

            ResponseEntity<TransactionResponseWrapper> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(createAuthHeaders()),
                    TransactionResponseWrapper.class
            );

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                log.info("Successfully fetched Transactions");
                return response.getBody();
            } else {
                log.error("Failed to fetch Transactions. Status: {}", response.getStatusCode());
                return null;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error fetching Transactions: {} - Body: {}", e.getStatusCode(), e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("Unexpected error fetching Transactions", e);
            return null;
        }
    }

    /**
     * Upload local changes
     *
     * @return API response
     */
    public LocalDataSyncResponse uploadLocalChanges(LocalChangesDto dto) {
        log.info("Uploading local changes");

        try {
            String url = baseUrl + "/desktop/pos/local-changes";
            HttpHeaders headers = createAuthHeaders();
            HttpEntity<LocalChangesDto> requestEntity = new HttpEntity<>(dto, headers);

            ResponseEntity<LocalDataSyncResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, requestEntity, LocalDataSyncResponse.class);
            LocalDataSyncResponse body = response.getBody();

            // The body is returned even when success is false, so the caller can read the server's
            // reply; null comes back only after an exception or when the body is empty.
            if (response.getStatusCode() == HttpStatus.OK && body != null && body.isSuccess()) {
                log.info("Local changes uploaded successfully");
                return body;
            } else {
                log.error("Failed to upload local changes. Status: {}", response.getStatusCode());
                return body;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error uploading local changes: {} - Body: {}",
                    e.getStatusCode(), e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error("Error uploading local changes", e);
        }
        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * Posts a single file as the multipart part "log_file" and reports true for a 200, 201 or 202
     * response, and false for any other status or exception.
     */
    public boolean uploadZipFile(File zipFile) {
        log.info("Uploading zip file: {}", zipFile.getName());

        try {
            String url = baseUrl + "/desktop/pos/logs";

            HttpHeaders headers = new HttpHeaders();
            // Headers are built here instead of through createAuthHeaders, because that helper
            // sets a JSON content type and this request is multipart.
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            headers.setBearerAuth(tokenManager.getToken());

            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

            // Create FileSystemResource with proper filename
            FileSystemResource fileResource = new FileSystemResource(zipFile) {
                @Override
                public String getFilename() {
                    return zipFile.getName();
                }

                @Override
                public String getDescription() {
                    return "log_file";
                }
            };

            body.add("log_file", fileResource);

            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            ResponseEntity<Object> response = restTemplate.exchange(
                    url, HttpMethod.POST, requestEntity, Object.class);

            // Any of the three success statuses counts as a successful upload.
            if (response.getStatusCode() == HttpStatus.OK || response.getStatusCode() == HttpStatus.CREATED
                    || response.getStatusCode() == HttpStatus.ACCEPTED) {
                log.info("Successfully uploaded zip file: {}", zipFile.getName());
                return true;
            } else {
                log.error("Failed to upload zip file. Status: {}, Response: {}",
                        response.getStatusCode(), response.getBody());
                return false;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error uploading zip file: {} - Body: {}",
                    e.getStatusCode(), e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error("Error uploading zip file", e);
        }
        return false;
    }

    /**
     * Assign or unassign terminal
     *
     * @return AssignTerminalResponse
     */
    public AssignTerminalResponse terminalAssignment(AssignTerminalDto dto, boolean isAssignment) {
        log.info("Assigning terminal");

        try {
            // isAssignment picks the path: true posts to "/terminal/assign", false to
            // "/terminal/unassign", with the same DTO body in both cases.
            String url = baseUrl + "/terminal/" + (isAssignment ? "assign" : "unassign");
            HttpHeaders headers = createAuthHeaders();
            HttpEntity<AssignTerminalDto> requestEntity = new HttpEntity<>(dto, headers);

            ResponseEntity<AssignTerminalResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, requestEntity, AssignTerminalResponse.class);

            AssignTerminalResponse body = response.getBody();

            log.info("Terminal assignment response: {}", body);

            // As in uploadLocalChanges, an unsuccessful body is still returned so the caller can
            // read it; only exceptions or an empty body lead to null.
            if (response.getStatusCode() == HttpStatus.OK && body != null && body.isSuccess()) {
                log.info("Terminal updated successfully");
                return body;
            } else {
                log.error("Failed to assign terminal. Status: {}", response.getStatusCode());
                return body;
            }

        } catch (HttpStatusCodeException e) {
            log.error("HTTP Error assigning terminal: {} - Body: {}",
                    e.getStatusCode(), e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error("Error assigning terminal", e);
        }

        // Reached only after a caught exception.
        return null;
    }
}
