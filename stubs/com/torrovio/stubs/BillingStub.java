// Stand-in for the billing (M-Pesa) server that PosWebApiClient.stkPush and getMpesaPayments call
// (setting pos.billing.base-url). Payments stay pending until a test calls complete(id, name).
package com.torrovio.stubs;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * partner/checkout and partner/mpesa record an STK push as a pending payment;
 * partner/payments/recent/{min} lists the payments of the last min minutes.
 */
public class BillingStub extends StubServer {

    public static final String PENDING = "pending";
    public static final String COMPLETED = "completed";

    private final List<ObjectNode> payments = new ArrayList<>();

    public BillingStub(int port) throws IOException {
        super(port);
        route("/api/v1/partner/", ex -> {
            String path = ex.getRequestURI().getPath().substring("/api/v1/partner/".length());
            if (ex.getRequestMethod().equals("POST") && (path.equals("checkout") || path.equals("mpesa"))) {
                Map<String, String> f = form(new String(body(ex), StandardCharsets.UTF_8));
                String phone = f.get("phone");
                String amount = f.get("amount");
                if (phone == null || phone.isBlank() || amount == null || amount.isBlank()) {
                    send(ex, 400, obj().put("msg", "phone and amount are required"));
                    return;
                }
                send(ex, 200, obj().put("id", record(f)).put("msg", "STK push sent to " + phone));
            } else if (ex.getRequestMethod().equals("GET") && path.startsWith("payments/recent/")) {
                long minutes = Long.parseLong(path.substring("payments/recent/".length()));
                send(ex, 200, recent(minutes));
            } else {
                send(ex, 404, obj().put("msg", "Not found"));
            }
        });
        begin();
    }

    @Override
    public String baseUrl() {
        return hostUrl() + "/api/v1/";
    }

    private synchronized long record(Map<String, String> f) {
        long id = payments.size() + 1;
        ObjectNode p = obj().put("id", id)
                .put("username", f.getOrDefault("username", ""))
                .put("callback", f.getOrDefault("callback", ""))
                .put("mobile", f.get("phone"))
                .put("net_amount", f.get("amount"))
                .put("state", PENDING)
                .put("name", "")
                .putNull("mpesa_reference");
        p.putObject("Body").put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        payments.add(p);
        return id;
    }

    private synchronized ArrayNode recent(long minutes) {
        Instant from = Instant.now().minus(minutes, ChronoUnit.MINUTES);
        ArrayNode out = JSON.createArrayNode();
        for (ObjectNode p : payments) {
            if (!Instant.parse(p.path("Body").path("created_at").asText()).isBefore(from)) {
                out.add(p.deepCopy());
            }
        }
        return out;
    }

    /**
     * Marks a payment as paid by the named payer (the only way a payment completes); its time
     * becomes now. Returns the M-Pesa reference it was given.
     */
    public synchronized String complete(long id, String payerName) {
        ObjectNode p = payments.get((int) id - 1);
        String ref = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
        p.put("state", COMPLETED).put("name", payerName).put("mpesa_reference", ref);
        ((ObjectNode) p.get("Body")).put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        return ref;
    }

    /** Copies of all recorded payments, oldest first. */
    public synchronized List<ObjectNode> payments() {
        List<ObjectNode> copy = new ArrayList<>();
        payments.forEach(p -> copy.add(p.deepCopy()));
        return copy;
    }
}
