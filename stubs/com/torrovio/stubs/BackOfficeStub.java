// Stand-in for the back-office server that PosWebApiClient calls (setting pos.api.base-url): login,
// token check, business data, catalogue, sales, upload of local changes and log files, terminals.
package com.torrovio.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Serves the data of one JSON file (stubs/backoffice-data.json; "${host}" in it becomes this
 * server's http://localhost:PORT) and merges uploads into it in memory. Login issues a random
 * token; every call but the version ping, the login and /uploads needs one.
 */
public class BackOfficeStub extends StubServer {

    public static final Path DEFAULT_DATA = Path.of("stubs", "backoffice-data.json");
    private static final String API = "/connector/api";

    private final ObjectNode data;
    private final Map<String, JsonNode> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> logs = new LinkedHashMap<>();
    /** Per record kind, the server id stored for each local id uploaded, so a record sent again updates it. */
    private final Map<String, Map<Long, Long>> ids = new HashMap<>();
    private final BCryptPasswordEncoder bcrypt = new BCryptPasswordEncoder();
    private final byte[] png;
    private int failingUploads;

    public BackOfficeStub(int port) throws IOException {
        this(port, DEFAULT_DATA);
    }

    public BackOfficeStub(int port, Path dataFile) throws IOException {
        super(port);
        data = (ObjectNode) JSON.readTree(Files.readString(dataFile).replace("${host}", hostUrl()));
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            img.setRGB(i % 16, i / 16, 0x2E7D32);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();

        route("/api/v1/auth/login", this::login);
        // Every path under /uploads/ answers with the same 16x16 single-colour PNG built in the
        // constructor, whatever image the path names, unlike a server that returns the stored
        // file.
        route("/uploads/", ex -> send(ex, 200, "image/png", png));
        route(API, ex -> {
            String path = ex.getRequestURI().getPath().substring(API.length());
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (path.isEmpty() || path.equals("/")) {
                send(ex, 200, envelope(filter(data.path("app_versions"), "flavor", q.get("os"))));
                return;
            }
            JsonNode user = tokens.get(String.valueOf(bearer(ex)));
            if (user == null) {
                send(ex, 401, obj().put("message", "Unauthenticated."));
                return;
            }
            synchronized (data) {
                handle(ex, path, q, user);
            }
        });
        begin();
    }

    @Override
    public String baseUrl() {
        return hostUrl() + API;
    }

    /** Makes every issued token invalid (the next call answers 401). */
    public void revokeTokens() {
        tokens.clear();
    }

    /** The next n uploads of local changes answer 500, as a failing server would. */
    public synchronized void failUploads(int n) {
        failingUploads = n;
    }

    private synchronized boolean takeUploadFailure() {
        if (failingUploads == 0) {
            return false;
        }
        failingUploads--;
        return true;
    }

    /** The uploaded log files by file name, in upload order. */
    public synchronized Map<String, byte[]> uploadedLogs() {
        return new LinkedHashMap<>(logs);
    }

    /** A copy of the current data, uploads merged in. */
    public JsonNode data() {
        synchronized (data) {
            return data.deepCopy();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        JsonNode req = readJson(ex);
        String name = req.path("username").asText();
        for (JsonNode u : data.path("business").path("users")) {
            if ((name.equalsIgnoreCase(u.path("username").asText()) || name.equalsIgnoreCase(u.path("email").asText()))
                    && bcrypt.matches(req.path("password").asText(), u.path("password").asText())) {
                String token = UUID.randomUUID().toString().replace("-", "");
                ObjectNode user = obj().put("id", u.path("id").asLong())
                        .put("name", (u.path("first_name").asText() + " " + u.path("last_name").asText()).trim())
                        .put("email", u.path("email").asText())
                        .put("token", token);
                tokens.put(token, user);
                ObjectNode ok = obj().put("success", true).put("message", "Login successful");
                ok.set("user", user);
                send(ex, 200, ok);
                return;
            }
        }
        send(ex, 200, obj().put("success", false).put("message", "Invalid username or password"));
    }

    private void handle(HttpExchange ex, String path, Map<String, String> q, JsonNode user) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        switch (post ? "POST " + path : path) {
            case "/user/loggedin" -> send(ex, 200, envelope(user));
            case "/business-details" -> send(ex, 200, obj().set("data", data.get("business")));
            case "/taxonomy" -> send(ex, 200, envelope(filter(data.get("categories"), "category_type", q.get("type"))));
            case "/brand" -> send(ex, 200, envelope(data.get("brands")));
            case "/unit" -> send(ex, 200, envelope(data.get("units")));
            case "/contactapi" -> send(ex, 200, envelope(data.get("contacts")));
            case "/discount" -> send(ex, 200, envelope(data.get("discounts")));
            case "/product" -> send(ex, 200, page((ArrayNode) data.get("products"), q, false));
            case "/sell" -> send(ex, 200, page((ArrayNode) data.get("sales"), q, true));
            case "POST /desktop/pos/local-changes" -> {
                if (takeUploadFailure()) {
                    send(ex, 500, obj().put("message", "Server Error"));
                } else {
                    send(ex, 200, localChanges(readJson(ex)));
                }
            }
            case "POST /desktop/pos/logs" -> uploadLog(ex);
            case "POST /terminal/assign" -> terminal(ex, true);
            case "POST /terminal/unassign" -> terminal(ex, false);
            default -> send(ex, 404, obj().put("success", false).put("message", "Not found: " + path));
        }
    }

    private static ObjectNode envelope(JsonNode payload) {
        ObjectNode o = obj().put("success", true).put("message", "");
        o.set("data", payload);
        return o;
    }

    /** The items whose field is value or unset (all of them when value is null). */
    private static ArrayNode filter(JsonNode items, String field, String value) {
        ArrayNode out = JSON.createArrayNode();
        items.forEach(n -> {
            if (value == null || !n.hasNonNull(field) || value.equalsIgnoreCase(n.get(field).asText())) {
                out.add(n);
            }
        });
        return out;
    }

    /** One page ("per_page", 1-based "page") with Laravel-style meta; newest first if asked. */
    private static ObjectNode page(ArrayNode all, Map<String, String> q, boolean newestFirst) {
        List<JsonNode> items = new ArrayList<>();
        all.forEach(items::add);
        if (newestFirst) {
            items.sort((a, b) -> Long.compare(b.path("id").asLong(), a.path("id").asLong()));
        }
        int per = Math.max(1, Integer.parseInt(q.getOrDefault("per_page", "15")));
        int pageNo = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int last = Math.max(1, (items.size() + per - 1) / per);
        ArrayNode page = JSON.createArrayNode();
        items.stream().skip((long) (pageNo - 1) * per).limit(per).forEach(page::add);
        ObjectNode o = obj();
        o.set("data", page);
        o.putObject("meta").put("current_page", pageNo).put("last_page", last).put("per_page", per).put("total", items.size());
        return o;
    }

    // ---- uploads -------------------------------------------------------------------------------

    /** Merges a LocalChangesDto; new records (unknown id, local id and key) get the next server id. */
    private ObjectNode localChanges(JsonNode in) {
        ObjectNode res = obj().put("success", true);
        ObjectNode business = (ObjectNode) data.get("business");
        res.set("brands", mergeAll(in.path("brands"), arr(data, "brands"), "name", ids("brand")));
        res.set("categories", mergeAll(in.path("categories"), arr(data, "categories"), "name", ids("category")));
        res.set("contacts", mergeAll(in.path("contacts"), arr(data, "contacts"), "contact_id", ids("contact")));
        res.set("terminals", mergeAll(in.path("terminals"), arr(business, "terminals"), "terminal_id", ids("terminal")));
        res.set("restaurantTables", mergeAll(in.path("restaurantTables"), arr(business, "restaurant_tables"), "name", ids("table")));
        ArrayNode products = JSON.createArrayNode();
        for (JsonNode p : in.path("products")) {
            products.add(result(p, mergeProduct((ObjectNode) p)));
        }
        res.set("products", products);
        for (JsonNode v : in.path("vld")) {
            mergeStock((ObjectNode) v);
        }
        ArrayNode sales = JSON.createArrayNode();
        for (JsonNode t : in.path("transactions")) {
            sales.add(result(t, mergeSale((ObjectNode) t)));
        }
        res.set("transactions", sales);
        int total = 0;
        for (String k : List.of("brands", "categories", "contacts", "terminals", "restaurantTables", "products", "transactions")) {
            total += res.get(k).size();
        }
        return res.put("msg", total + " records synced");
    }

    private ArrayNode mergeAll(JsonNode records, ArrayNode into, String key, Map<Long, Long> sent) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode r : records) {
            ObjectNode stored = merge(into, (ObjectNode) r, key, maxId(into) + 1, sent);
            out.add(result(r, stored));
        }
        return out;
    }

    private static ObjectNode result(JsonNode local, JsonNode stored) {
        return obj().put("local_id", local.path("id").asLong()).put("remote_id", stored.get("id").asLong());
    }

    private Map<Long, Long> ids(String kind) {
        return ids.computeIfAbsent(kind, k -> new HashMap<>());
    }

    /**
     * Updates the record with the same id, the one stored for this local id by an earlier upload,
     * or (failing that) the one with the same key; or adds it as newId. Notes the id it was stored under.
     */
    private static ObjectNode merge(ArrayNode list, ObjectNode rec, String key, long newId, Map<Long, Long> sent) {
        ObjectNode found = null;
        long id = sent.getOrDefault(rec.path("id").asLong(), rec.path("id").asLong());
        for (JsonNode n : list) {
            if (rec.hasNonNull("id") && n.path("id").asLong() == id) {
                found = (ObjectNode) n;
                break;
            }
        }
        for (int i = 0; found == null && key != null && rec.hasNonNull(key) && i < list.size(); i++) {
            if (list.get(i).path(key).asText().equalsIgnoreCase(rec.get(key).asText())) {
                found = (ObjectNode) list.get(i);
            }
        }
        if (found == null) {
            found = rec.deepCopy().put("id", newId);
            list.add(found);
        } else {
            ObjectNode target = found;
            rec.properties().forEach(e -> {
                if (!e.getKey().equals("id") && !e.getValue().isNull()) {
                    target.set(e.getKey(), e.getValue());
                }
            });
        }
        if (rec.hasNonNull("id")) {
            sent.put(rec.get("id").asLong(), found.get("id").asLong());
        }
        return found;
    }

    private ObjectNode mergeProduct(ObjectNode p) {
        JsonNode pvs = p.remove("product_variations");
        JsonNode vars = p.remove("variations");
        remap(p, "brand_id", ids("brand"));
        remap(p, "category_id", ids("category"));
        remap(p, "sub_category_id", ids("category"));
        ArrayNode products = arr(data, "products");
        ObjectNode stored = merge(products, p, "sku", maxId(products) + 1, ids("product"));
        long pid = stored.get("id").asLong();
        for (JsonNode pv : pvs == null ? JSON.createArrayNode() : pvs) {
            ((ObjectNode) pv).put("product_id", pid);
            merge(arr(stored, "product_variations"), (ObjectNode) pv, "name", maxNested("product_variations") + 1,
                    ids("product_variation"));
        }
        for (JsonNode v : vars == null ? JSON.createArrayNode() : vars) {
            ObjectNode var = (ObjectNode) v;
            JsonNode stock = var.remove("variation_location_details");
            var.put("product_id", pid);
            remap(var, "product_variation_id", ids("product_variation"));
            ObjectNode s = merge(arr(stored, "variations"), var, "sub_sku", maxNested("variations") + 1, ids("variation"));
            ArrayNode rows = arr(s, "variation_location_details");
            for (JsonNode d : stock == null ? JSON.createArrayNode() : stock) {
                ((ObjectNode) d).put("product_id", pid).put("variation_id", s.get("id").asLong());
                merge(rows, (ObjectNode) d, "location_id", maxNested("variation_location_details") + 1, ids("stock"));
            }
        }
        arr(stored, "product_variations");
        arr(stored, "variations");
        return stored;
    }

    /** Sets the stock row of a variation at a location (matched by id, then by location). */
    private void mergeStock(ObjectNode d) {
        remap(d, "product_id", ids("product"));
        remap(d, "variation_id", ids("variation"));
        for (JsonNode p : data.get("products")) {
            for (JsonNode v : p.path("variations")) {
                if (v.path("id").asLong() == d.path("variation_id").asLong()) {
                    merge(arr((ObjectNode) v, "variation_location_details"), d, "location_id",
                            maxNested("variation_location_details") + 1, ids("stock"));
                    return;
                }
            }
        }
    }

    private ObjectNode mergeSale(ObjectNode t) {
        JsonNode lines = t.remove("sell_lines");
        JsonNode payments = t.remove("payment_lines");
        remap(t, "contact_id", ids("contact"));
        ArrayNode sales = arr(data, "sales");
        ObjectNode stored = merge(sales, t, "invoice_no", maxId(sales) + 1, ids("sale"));
        long tid = stored.get("id").asLong();
        for (JsonNode l : lines == null ? JSON.createArrayNode() : lines) {
            ObjectNode line = (ObjectNode) l;
            line.put("transaction_id", tid);
            remap(line, "product_id", ids("product"));
            remap(line, "variation_id", ids("variation"));
            merge(arr(stored, "sell_lines"), line, null, maxSaleNested("sell_lines") + 1, ids("sell_line"));
        }
        for (JsonNode p : payments == null ? JSON.createArrayNode() : payments) {
            ((ObjectNode) p).put("transaction_id", tid);
            merge(arr(stored, "payment_lines"), (ObjectNode) p, "payment_ref_no", maxSaleNested("payment_lines") + 1,
                    ids("payment"));
        }
        arr(stored, "sell_lines");
        arr(stored, "payment_lines");
        return stored;
    }

    private static void remap(ObjectNode n, String field, Map<Long, Long> ids) {
        if (n.hasNonNull(field) && ids.containsKey(n.get(field).asLong())) {
            n.put(field, ids.get(n.get(field).asLong()));
        }
    }

    /** The array under field, created empty when missing or null. */
    private static ArrayNode arr(ObjectNode o, String field) {
        return o.get(field) instanceof ArrayNode a ? a : o.putArray(field);
    }

    private static long maxId(JsonNode list) {
        long max = 0;
        for (JsonNode n : list) {
            max = Math.max(max, n.path("id").asLong());
        }
        return max;
    }

    private long maxNested(String field) {
        long max = 0;
        for (JsonNode p : data.get("products")) {
            max = Math.max(max, maxId(p.path(field)));
            for (JsonNode v : p.path("variations")) {
                max = Math.max(max, maxId(v.path(field)));
            }
        }
        return max;
    }

    private long maxSaleNested(String field) {
        long max = 0;
        for (JsonNode t : data.get("sales")) {
            max = Math.max(max, maxId(t.path(field)));
        }
        return max;
    }

    /** Keeps the part "log_file" of a multipart upload. */
    private void uploadLog(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String body = new String(body(ex), StandardCharsets.ISO_8859_1);
        String delim = "--" + (m.find() ? m.group(1) : "\0");
        for (int i = body.indexOf(delim), next; i >= 0; i = next) {
            next = body.indexOf(delim, i + delim.length());
            if (next < 0) {
                break;
            }
            String part = body.substring(i + delim.length() + 2, next - 2);
            int sep = part.indexOf("\r\n\r\n");
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, Math.max(sep, 0)));
            if (sep > 0 && part.substring(0, sep).contains("name=\"log_file\"")) {
                synchronized (this) {
                    logs.put(fn.find() ? fn.group(1) : "log_file", part.substring(sep + 4).getBytes(StandardCharsets.ISO_8859_1));
                }
                send(ex, 200, obj().put("success", true).put("message", "Log file uploaded"));
                return;
            }
        }
        send(ex, 422, obj().put("success", false).put("message", "log_file is required"));
    }

    /** Binds a terminal to a device serial, or frees it. */
    private void terminal(HttpExchange ex, boolean assign) throws IOException {
        JsonNode req = readJson(ex);
        for (JsonNode n : data.path("business").path("terminals")) {
            ObjectNode t = (ObjectNode) n;
            if (t.path("terminal_id").asText().equals(req.path("terminal_id").asText())) {
                String serial = req.path("device_serial").asText();
                if (t.path("assigned").asBoolean() && !serial.equals(t.path("device_serial").asText())) {
                    send(ex, 200, obj().put("success", false).put("message", "Terminal is bound to another device"));
                    return;
                }
                t.put("assigned", assign);
                if (assign) {
                    t.put("device_serial", serial);
                } else {
                    t.putNull("device_serial");
                }
                ObjectNode ok = obj().put("success", true).put("message", assign ? "Terminal assigned" : "Terminal unassigned");
                ok.set("data", t);
                send(ex, 200, ok);
                return;
            }
        }
        send(ex, 404, obj().put("success", false).put("message", "Unknown terminal"));
    }
}
