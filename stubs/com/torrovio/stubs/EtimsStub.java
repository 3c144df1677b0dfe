// Stand-in for the KRA eTIMS server that ItaxService calls (setting etims.api.base-url, with
// etims.api.client-id, client-secret and tin matching the ones given here).
package com.torrovio.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /auth/token issues tokens for the one client id and secret it knows; /invoices and
 * /goods-declaration accept requests for its one TIN with a live token.
 */
public class EtimsStub extends StubServer {

    private static final int TOKEN_SECONDS = 3600;

    private final String tin;
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final List<JsonNode> invoices = new ArrayList<>();
    private int counter;

    public EtimsStub(int port, String clientId, String clientSecret, String tin) throws IOException {
        super(port);
        this.tin = tin;
        route("/api/v1/auth/token", ex -> {
            JsonNode req = readJson(ex);
            if (!clientId.equals(req.path("clientId").asText()) || !clientSecret.equals(req.path("clientSecret").asText())) {
                send(ex, 401, error("INVALID_CLIENT", "Unknown client id or secret"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, Instant.now().plusSeconds(TOKEN_SECONDS));
            send(ex, 200, obj().put("accessToken", token).put("tokenType", "Bearer").put("expiresIn", TOKEN_SECONDS));
        });
        route("/api/v1/invoices", ex -> {
            if (!validToken(bearer(ex))) {
                send(ex, 401, error("INVALID_TOKEN", "Missing, unknown or expired access token"));
                return;
            }
            JsonNode req = readJson(ex);
            send(ex, 200, invoice(req));
        });
        route("/api/v1/goods-declaration", ex -> {
            if (!validToken(bearer(ex))) {
                send(ex, 401, error("INVALID_TOKEN", "Missing, unknown or expired access token"));
                return;
            }
            JsonNode req = readJson(ex);
            if (!tin.equals(req.path("tin").asText())) {
                send(ex, 200, error("INVALID_TIN", "Unknown TIN: " + req.path("tin").asText()));
                return;
            }
            ObjectNode ok = obj().put("status", "success").put("message", "Goods declaration accepted");
            ok.putObject("data").put("declarationId", String.format("GD-%s-%06d", tin, next()));
            send(ex, 200, ok);
        });
        begin();
    }

    @Override
    public String baseUrl() {
        return hostUrl() + "/api/v1";
    }

    private boolean validToken(String token) {
        Instant until = token == null ? null : tokens.get(token);
        return until != null && Instant.now().isBefore(until);
    }

    /**
     * The counter is in memory and starts at zero for each stub instance, so receipt and
     * declaration numbers restart at 000001 with every new stub, unlike a server that keeps its
     * records.
     */
    private synchronized int next() {
        return ++counter;
    }

    private ObjectNode invoice(JsonNode req) throws Exception {
        JsonNode header = req.path("header");
        String reqTin = header.path("tin").asText();
        String invoiceNo = header.path("invoiceNumber").asText();
        if (!tin.equals(reqTin)) {
            return error("INVALID_TIN", "Unknown TIN: " + reqTin);
        }
        if (invoiceNo.isEmpty() || !req.path("items").isArray() || req.path("items").isEmpty()) {
            return error("INVALID_INVOICE", "Invoice number and items are required");
        }
        int n = next();
        String receipt = String.format("%s-%06d", tin, n);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((tin + "|" + invoiceNo + "|"
                + req.path("summary").path("totalAmount").asText() + "|" + n).getBytes(StandardCharsets.UTF_8));
        String validation = HexFormat.of().withUpperCase().formatHex(digest, 0, 8);
        synchronized (invoices) {
            invoices.add(req);
        }
        ObjectNode ok = obj().put("status", "success").put("code", "200").put("message", "Invoice accepted");
        ok.putObject("data")
                .put("receiptNumber", receipt)
                .put("invoiceNumber", invoiceNo)
                .put("validationCode", validation)
                .put("qrCode", String.format("KRA|%s|%s|%s", tin, receipt, validation));
        return ok;
    }

    private static ObjectNode error(String code, String message) {
        return obj().put("status", "error").put("code", code).put("message", message);
    }

    /** The accepted invoice requests, oldest first. */
    public List<JsonNode> invoices() {
        synchronized (invoices) {
            return new ArrayList<>(invoices);
        }
    }
}
